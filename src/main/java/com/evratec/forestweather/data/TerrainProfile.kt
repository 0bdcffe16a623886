package com.evratec.forestweather.data

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Elevation, slope and relief around a sampled point.
 *
 * @property elevationM   elevation at the sampled point, metres above sea level.
 * @property slopeDegrees terrain gradient at the point, degrees (0 = flat, 90 = vertical).
 * @property surroundingSlopeDegrees gradient estimated from the min-to-max span of the outer-ring
 *   elevations (the coarser 400 m sample ring). Null when no outer ring was sampled.
 * @property aspectDegrees compass direction the slope faces, clockwise from north (0 = N, 90 = E,
 *   180 = S, 270 = W); null on a perfectly flat surface — there is no well-defined aspect.
 * @property reliefM      max-minus-min elevation across the samples used, metres. A simple
 *   micro-terrain "roughness" measure.
 * @property sampleStepM  horizontal spacing between the 3×3 grid points, metres.
 */
data class TerrainProfile(
    val elevationM: Double,
    val slopeDegrees: Double,
    val surroundingSlopeDegrees: Double? = null,
    val aspectDegrees: Double?,
    val reliefM: Double,
    val sampleStepM: Int,
) {
    /** Coarse slope class of [slopeDegrees]. */
    val slopeClass: SlopeClass get() = SlopeClass.of(slopeDegrees)

    /**
     * **Terrain susceptibility 0..1**, on the steeper of [slopeDegrees] and [surroundingSlopeDegrees].
     *
     *  - **Incline**: base rises from 0.03 (<6°) to 1.0 (25–35°), then falls to 0.4 (≥55°).
     *  - **Altitude** 1000–1500 m → +0.10.
     *  - **South-facing** aspect (135–225°) → +0.08.
     *  - **Relief** → +reliefM/500, at most +0.12.
     * The base is multiplied by (1 + the sum of the gains) and clamped to 0..1.
     */
    val susceptibility: Double
        get() {
            // With no surrounding slope only the point slope counts, since 0 never wins over a
            // non-negative slope.
            val steeperSlope = max(slopeDegrees, surroundingSlopeDegrees ?: 0.0)
            val base =
                when {
                    steeperSlope < 6 -> 0.03
                    steeperSlope < 10 -> 0.10
                    steeperSlope < 15 -> 0.28
                    steeperSlope < 20 -> 0.50
                    steeperSlope < 25 -> 0.75
                    steeperSlope < 35 -> 1.00
                    steeperSlope < 45 -> 0.85
                    steeperSlope < 55 -> 0.60
                    else -> 0.40
                }
            // Inclusive at both 1000 and 1500 m.
            val altitudeBoost = if (elevationM in 1000.0..1500.0) 0.10 else 0.0
            // Normalises negative or wrapped aspects first. Example: -90 becomes 270.
            val southFacing = aspectDegrees?.let { ((it % 360.0) + 360.0) % 360.0 in 135.0..225.0 } == true
            val southGain = if (southFacing) 0.08 else 0.0
            // Example: 40 m of relief gives +0.08. 60 m or more is capped at +0.12.
            val reliefGain = (reliefM / 500.0).coerceIn(0.0, 0.12)
            // Example: 17° (0.50), 1200 m, aspect 180, relief 40 m gives 0.50 × 1.26 = 0.63.
            val raw = base * (1.0 + altitudeBoost + southGain + reliefGain)
            return raw.coerceIn(0.0, 1.0)
        }

    /** Eight-point compass label for [aspectDegrees], or null when the surface is flat. */
    val aspectLabel: String?
        get() {
            val a = aspectDegrees ?: return null
            val dirs = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
            // Example: 350° gives 7.78, rounded to 8, and % 8 wraps it to 0 (N). 22.5° rounds half
            // up to NE.
            val idx = ((((a % 360.0) + 360.0) % 360.0) / 45.0).roundToInt() % 8
            return dirs[idx]
        }

    enum class SlopeClass(val label: String) {
        FLAT("Flat"),
        GENTLE("Gentle"),
        MODERATE("Moderate"),
        STEEP("Steep"),
        VERY_STEEP("Very steep"),
        CLIFF("Cliff");

        companion object {
            /**
             * The same band edges appear among susceptibility's breakpoints. Each bound here is
             * exclusive.
             */
            fun of(deg: Double): SlopeClass = when {
                deg < 6 -> FLAT
                deg < 15 -> GENTLE
                deg < 25 -> MODERATE
                deg < 35 -> STEEP
                deg < 55 -> VERY_STEEP
                else -> CLIFF
            }
        }
    }
}
