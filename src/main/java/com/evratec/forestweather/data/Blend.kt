package com.evratec.forestweather.data

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * The "consensus" computation.
 *
 * For each variable and each forecast hour, we take the per-model values,
 * compute a mean (the blended forecast) and a spread (standard deviation,
 * min, max, range). From the spread we derive an "agreement" score in
 * [0,1]: 1.0 means all models agree exactly, 0.0 means total disagreement.
 *
 * Rather than relying on one number, we expose these raw quantities so the
 * UI can show both the value and how much to trust it.
 */
object Blend {

    /**
     * Build a [Consensus] for one variable at one hour. Members with no
     * value ([ModelValue.value] == null) are ignored in the stats but kept
     * in [Consensus.members].
     */
    fun consensus(variable: WxVar, members: List<ModelValue>): Consensus? {
        // Null values are skipped here, so n, the stats and the agreement count only reporting
        // models.
        val vals = members.mapNotNull { it.value }
        if (vals.isEmpty()) return null

        val n = vals.size
        val mean = vals.sum() / n
        val sorted = vals.sorted()
        // For an even count, the two middle values are averaged: [1, 2, 4, 10] gives 3.0.
        val median = if (n % 2 == 1) sorted[n / 2]
                     else (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0
        // Dividing by n, not n − 1, gives the population variance that Consensus.spread documents.
        val variance = vals.map { (it - mean) * (it - mean) }.sum() / n
        val spread = sqrt(variance)
        // Because n counts only non-null values, a single reporting model yields 0.5 however many
        // members were listed.
        val agreement = agreementScore(spread, variable.toleranceForAgreement, n)

        return Consensus(
            mean = mean,
            median = median,
            min = sorted.first(),
            max = sorted.last(),
            spread = spread,
            agreement = agreement,
            members = members,
        )
    }

    /**
     * Convert a standard deviation into a 0..1 agreement score.
     *
     * We use an exponential decay so the score is smooth and never hard
     * zero: agreement = exp(-spread / tolerance). With spread == tolerance
     * we get ~0.37; with spread == 0 we get 1.0; large spreads trail to a
     * very low but non-zero value.
     *
     * If only one model contributed we cannot measure agreement, so return
     * a neutral 0.5 rather than a misleading 1.0.
     */
    fun agreementScore(spread: Double, tolerance: Double, contributingModels: Int): Double {
        if (contributingModels <= 1) return 0.5
        // Example: spread 2 with tolerance 4 gives exp(−0.5) ≈ 0.61, which is "Moderate".
        return exp(-abs(spread) / tolerance).coerceIn(0.0, 1.0)
    }

    /**
     * Thresholds are checked from the top down and are inclusive, so exactly 0.80 counts as
     * "High".
     */
    fun confidenceLabel(agreement: Double): String = when {
        agreement >= 0.80 -> "High"
        agreement >= 0.55 -> "Moderate"
        agreement >= 0.30 -> "Low"
        else              -> "Very low"
    }

    /**
     * Blend agreement across a set of variables into one overall number for
     * the hour, weighting precipitation and wind a little more than
     * temperature/humidity.
     */
    fun overallAgreement(hour: ForecastHour): Double? {
        val weights = mapOf(
            WxVar.TEMPERATURE to 1.0,
            WxVar.PRECIPITATION to 2.0,
            WxVar.WIND to 1.5,
            WxVar.HUMIDITY to 1.0,
        )
        var sum = 0.0; var wsum = 0.0
        // A variable without agreement drops out of both sums, so the remaining weights
        // renormalise. Temperature 0.9 and precipitation 0.5 alone give (0.9 + 1.0) / 3 ≈ 0.63.
        for ((v, w) in weights) {
            val a = hour.agreement(v) ?: continue
            sum += a * w; wsum += w
        }
        return if (wsum == 0.0) null else sum / wsum
    }

    /**
     * Fraction of models that reported a weather-CODE matching [predicate]:
     * the share of the ensemble that forecasts the condition. Returns null
     * if no model reported a code.
     */
    fun codeVote(hour: ForecastHour, predicate: (Int) -> Boolean): Double? {
        val c = hour.values[WxVar.WEATHER_CODE] ?: return null
        // Codes are stored as doubles and truncated to Int. Models with a null code are left out
        // of the denominator.
        val codes = c.members.mapNotNull { it.value?.toInt() }
        if (codes.isEmpty()) return null
        return codes.count(predicate).toDouble() / codes.size
    }

    /**
     * Fraction of models forecasting meaningful precipitation (>= 0.1 mm)
     * in the hour.
     */
    fun precipitationVote(hour: ForecastHour): Double? {
        val c = hour.values[WxVar.PRECIPITATION] ?: return null
        val reporting = c.members.mapNotNull { it.value }
        if (reporting.isEmpty()) return null
        // The 0.1 mm threshold is inclusive, and only reporting models count toward the share.
        return reporting.count { it >= 0.1 }.toDouble() / reporting.size
    }
}
