package com.evratec.forestweather.data

/**
 * Statistical summary for one variable at one hour across all models.
 */
data class Consensus(
    /** Arithmetic mean — the Blend's central estimate. */
    val mean: Double,
    /** Median, less sensitive to a single outlier model. */
    val median: Double,
    val min: Double,
    val max: Double,
    /** Population standard deviation across models. */
    val spread: Double,
    /**
     * Agreement score in [0, 1]. 1.0 = models agree exactly, lower = more
     * disagreement. Derived from spread relative to a per-variable tolerance.
     */
    val agreement: Double,
    /** Raw per-model values. */
    val members: List<ModelValue>,
) {
    /**
     * Example: min 12.0 and max 15.5 give 3.5. It is 0 when one model contributed.
     */
    val range: Double get() = max - min
    /**
     * Counts non-null members, matching the n used in Blend's stats. members.size can be larger.
     */
    val contributing: Int get() = members.count { it.value != null }
}
