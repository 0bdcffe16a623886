package com.evratec.forestweather.data

import kotlin.math.roundToInt
import kotlin.math.sqrt

object HeatStress {

    enum class HeatLevel(val label: String) {
        NONE("Normal"),
        CAUTION("Unusually warm"),
        HEAT_WAVE("Heat wave"),
        SEVERE_HEAT_WAVE("Severe heat wave")
    }

    enum class ColdLevel(val label: String) {
        NONE("Normal"),
        COLD("Cold"),
        COLD_WAVE("Cold wave"),
        SEVERE_COLD_WAVE("Severe cold wave"),
        FROST("Frost")
    }

    /**
     * Altitude-dependent base daily max (°C) below which no heat level is flagged.
     * Hill stations (≥1200m) have their own lower thresholds.
     */
    fun baseThresholdC(elevationM: Double): Double = when {
        // Branches run from the highest elevation down. Reordering them would send hill stations
        // to the 37°C branch.
        elevationM >= 1200.0 -> 30.0   // hill stations
        elevationM >= 700.0  -> 37.0
        else                 -> 40.0   // plains
    }

    /**
     * @param tMaxC    forecast daily max (°C)
     * @param normalMaxC climatological normal daily max for this date (°C) or null
     * @param elevationM site elevation (m)
     */
    fun classify(tMaxC: Double, normalMaxC: Double?, elevationM: Double): HeatLevel {
        // Absolute thresholds that don't need a local normal.
        if (tMaxC >= 47.0) return HeatLevel.SEVERE_HEAT_WAVE
        // Absolute thresholds run before the altitude base and the normal, so 45°C or more is
        // flagged at any elevation, even without a normal.
        if (tMaxC >= 45.0) return HeatLevel.HEAT_WAVE
        // Anything below the altitude base is not flagged.
        val base = baseThresholdC(elevationM)
        if (tMaxC < base) return HeatLevel.NONE
        // Departure from the local normal.
        if (normalMaxC == null) return HeatLevel.CAUTION   // base crossed, no normal to confirm
        // Reached only when tMaxC is at or above the base. Example: a max of 41°C against a normal
        // of 35.5°C gives 5.5, which is HEAT_WAVE.
        val dep = tMaxC - normalMaxC
        return when {
            dep >= 6.4 -> HeatLevel.SEVERE_HEAT_WAVE
            dep >= 4.5 -> HeatLevel.HEAT_WAVE
            dep >= 3.0 -> HeatLevel.CAUTION
            else       -> HeatLevel.NONE
        }
    }

    /**
     * Cold thresholds (°C):
     *   • FROST              — min ≤ 0°C
     * Without a normal, min ≤ 4°C counts as COLD. Otherwise, by departure below normal:
     *   • COLD               — ≥ 3.0°C below normal
     *   • COLD WAVE          — ≥ 4.5°C below normal
     *   • SEVERE COLD WAVE   — ≥ 6.4°C below normal
     */
    fun classifyCold(tMinC: Double, normalMinC: Double?): ColdLevel {
        // Frost is an absolute base threshold
        if (tMinC <= 0.0) return ColdLevel.FROST

        // Otherwise, determine deviation-based anomaly vs local normals
        if (normalMinC == null) {
            // If there's no normal, default to a non-alerting state unless
            // the temperature is exceptionally low
            return if (tMinC <= 4.0) ColdLevel.COLD else ColdLevel.NONE
        }

        // Positive when colder than normal. Example: a normal of 8°C and a min of 3°C give 5.0,
        // which is COLD_WAVE. Frost is handled above, so this only sees mins above 0°C.
        val dep = normalMinC - tMinC
        return when {
            dep >= 6.4 -> ColdLevel.SEVERE_COLD_WAVE
            dep >= 4.5 -> ColdLevel.COLD_WAVE
            dep >= 3.0 -> ColdLevel.COLD
            else       -> ColdLevel.NONE
        }
    }

    // ---- Heat index (feels-like) ----
    // Rothfusz regression (°F) — used when temperature and humidity are both known.

    fun heatIndexC(tempC: Double, humidityPct: Double): Double {
        // 26.7°C is 80°F. Below it the air temperature is returned unchanged.
        if (tempC < 26.7) return tempC  // heat index only meaningful near/above hot
        val t = tempC * 9.0 / 5.0 + 32.0
        val r = humidityPct.coerceIn(0.0, 100.0)
        val hiF = -42.379 + 2.04901523 * t + 10.14333127 * r -
                0.22475541 * t * r - 0.00683783 * t * t -
                0.05481717 * r * r + 0.00122874 * t * t * r +
                0.00085282 * t * r * r - 0.00000199 * t * t * r * r
        // Adjustments (NWS rules)
        val adj = when {
            // The 80–112°F range keeps |t − 95| at 17 or less, so the square-root argument never
            // goes negative.
            r < 13 && t in 80.0..112.0 -> -((13 - r) / 4) * sqrt(((17 - kotlin.math.abs(t - 95)) / 17.0))
            r > 85 && t in 80.0..87.0   ->  ((r - 85) / 10) * ((87 - t) / 5.0)
            else -> 0.0
        }
        return (hiF + adj - 32.0) * 5.0 / 9.0
    }

    fun heatIndexAdvice(hiC: Double): String = when {
        hiC >= 54.0 -> "Extreme danger: heat stroke imminent"
        hiC >= 41.0 -> "Danger: heat stroke likely with exertion"
        hiC >= 32.0 -> "Caution: cramps and exhaustion possible"
        else        -> "No significant heat stress"
    }

    /** Rounds to the nearest integer. */
    fun round(v: Double): Int = v.roundToInt()
}
