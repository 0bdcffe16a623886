package com.evratec.forestweather.data

import kotlin.math.pow

/**
 * Rainfall-threshold landslide screening.
 *
 * Method: peak rolling-window intensity ratios against rainfall
 * intensity-duration (ID) threshold curves. [evaluate] optionally escalates or
 * damps with antecedent 7-day rainfall and adjusts by terrain
 * [TerrainProfile] susceptibility.
 */
object LandslideRisk {

    data class Window(val durationHours: Int, val totalMm: Double, val startIso: String?) {
        /**
         * Example: 48 mm over 24 h is 2 mm/h. The Kashmir curve gives about 1.11 mm/h at 24 h, so
         * kashmirRatio is about 1.8. A ratio of 1 means the window sits on the curve.
         */
        val intensityMmPerHour: Double get() = totalMm / durationHours
        val kashmirRatio: Double get() = intensityMmPerHour / kashmirIntensity(durationHours.toDouble())
        val himalayaRatio: Double get() = intensityMmPerHour / himalayaIntensity(durationHours.toDouble())
        /** Caine ID reference (not used for flagging). */
        val caineRatio: Double get() = intensityMmPerHour / caineIntensity(durationHours.toDouble())
    }

    /**
     * Declaration order is the severity scale. The comparisons and ordinal steps in evaluate rely
     * on it.
     */
    enum class Level(val label: String) {
        LOW("Low"),
        WATCH("Watch"),
        ELEVATED("Elevated"),
        HIGH("High"),
        SEVERE("Severe")
    }

    /** ID threshold curves: intensity (mm/hr) for a duration in hours. */
    fun kashmirIntensity(d: Double): Double = 3.4106 * d.pow(-0.352)
    fun himalayaIntensity(d: Double): Double = 73.9 * d.pow(-0.790)
    fun caineIntensity(d: Double): Double = 14.82 * d.pow(-0.39)

    /** Screened window durations, in hours. */
    val WINDOWS = listOf(6, 12, 24, 48, 72)

    data class Assessment(
        val level: Level,
        val antecedent7dMm: Double?,
        val soilMoisture: Double?,
        val windows: List<Window>,
        val critical: Window?,
        val escalatedByAntecedent: Boolean,
        val terrain: TerrainProfile? = null,
        /** Level before the terrain adjustment. The gap between
         *  this and [level] is exactly what the terrain profile contributed. */
        val rainfallOnlyLevel: Level = Level.LOW
    ) {
        /** True when per-location terrain actually moved the level. */
        val terrainAdjusted: Boolean get() = terrain != null && level != rainfallOnlyLevel
    }

    /**
     * Maximum rolling total for every screened duration that fits in the series.
     * When [times] is supplied, each window also carries the timestamp of its
     * own starting hour.
     */
    fun windows(hourlyPrecipMm: List<Double>, times: List<String> = emptyList()): List<Window> {
        // Durations longer than the series are dropped, so an empty series or one under 6 hours
        // yields no windows.
        return WINDOWS.mapNotNull { d ->
            if (hourlyPrecipMm.size < d) return@mapNotNull null
            var sum = hourlyPrecipMm.take(d).sum()
            var bestSum = sum
            // Start hour of the BEST window, from its own sliding position.
            var bestStartIdx = 0
            for (i in d until hourlyPrecipMm.size) {
                // Slide by adding the new hour and dropping the oldest. The strict > keeps the
                // earliest start when totals tie.
                sum += hourlyPrecipMm[i] - hourlyPrecipMm[i - d]
                if (sum > bestSum) {
                    bestSum = sum
                    bestStartIdx = i - d + 1
                }
            }
            // Clamps a total that repeated add-and-subtract rounding can leave slightly below
            // zero.
            Window(d, bestSum.coerceAtLeast(0.0), times.getOrNull(bestStartIdx))
        }
    }

    // Daily rainfall (mm) below which the level stays LOW.
    const val MIN_TRIGGER_MM_PER_DAY = 9.4

    // Antecedent 7-day rainfall (mm) at or above which the level is escalated.
    const val WET_ANTECEDENT_MM = 55.0

    /**
     * Rainfall-threshold rule. The level comes from the worst window ratios
     * against the ID curves, gated by the peak daily total; antecedent rainfall
     * then moves it one step, and a terrain profile, when supplied, adjusts it
     * by susceptibility.
     */
    fun evaluate(
        hourlyPrecipMm: List<Double>,
        times: List<String> = emptyList(),
        antecedent7dMm: Double? = null,
        soilMoisture: Double? = null,
        terrain: TerrainProfile? = null
    ): Assessment {
        val ws = windows(hourlyPrecipMm, times)
        if (ws.isEmpty()) {
            return Assessment(Level.LOW, antecedent7dMm, soilMoisture, ws, null, false, terrain, Level.LOW)
        }
        val driver = ws.maxByOrNull { it.kashmirRatio }
        val worstHimalaya = ws.maxOfOrNull { it.himalayaRatio } ?: 0.0
        val worstKashmir = driver?.kashmirRatio ?: 0.0
        // 24 h total when available, otherwise the highest window total scaled to a day.
        val peakDaily = ws.firstOrNull { it.durationHours == 24 }?.totalMm
            ?: ws.maxOfOrNull { it.totalMm * 24.0 / it.durationHours } ?: 0.0

        // The daily gate is checked first, so below 9.4 mm/day even a Himalaya ratio of 1 or more
        // stays LOW.
        var level = when {
            peakDaily < MIN_TRIGGER_MM_PER_DAY -> Level.LOW
            worstHimalaya >= 1.0 -> Level.SEVERE
            worstKashmir >= 2.0 -> Level.HIGH
            worstKashmir >= 1.0 -> Level.ELEVATED
            worstKashmir >= 0.5 -> Level.WATCH
            else -> Level.LOW
        }
        var escalated = false

        // Wet antecedent rainfall raises WATCH or ELEVATED one step and never reaches SEVERE.
        // Below 27.5 mm it lowers ELEVATED or HIGH one step. Only the raise sets escalated.
        if (antecedent7dMm != null && level >= Level.WATCH) {
            if (antecedent7dMm >= WET_ANTECEDENT_MM && level < Level.HIGH) {
                level = Level.entries[level.ordinal + 1]
                escalated = true
            } else if (antecedent7dMm < WET_ANTECEDENT_MM / 2 && level > Level.WATCH && level < Level.SEVERE) {
                level = Level.entries[level.ordinal - 1]
            }
        }

        // Captured after the antecedent step, so rainfallOnlyLevel differs from level only through
        // terrain.
        val rainfallOnly = level
        if (terrain != null && level != Level.LOW) {
            val s = terrain.susceptibility
            // Example: HIGH with susceptibility 0.3 drops two steps to WATCH. Susceptibility from
            // 0.60 up to 0.95 leaves the level unchanged.
            level = when {
                s < 0.15 -> Level.LOW
                s < 0.35 -> Level.entries[(level.ordinal - 2).coerceAtLeast(0)]
                s < 0.60 -> Level.entries[(level.ordinal - 1).coerceAtLeast(0)]
                s >= 0.95 && level < Level.SEVERE -> Level.entries[level.ordinal + 1]
                else -> level
            }
        }

        return Assessment(level, antecedent7dMm, soilMoisture, ws, driver, escalated, terrain, rainfallOnly)
    }
}
