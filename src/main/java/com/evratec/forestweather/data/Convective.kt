package com.evratec.forestweather.data

import kotlin.math.exp
import kotlin.math.max

/**
 * The convective-weather maths layer: vapour pressure / mixing ratio,
 * shear + lapse-rate proxies, a simplified severe hail index (SHIP),
 * hail decision logic, cloudburst scoring, and rain-intensity stages.
 *
 * Pure object of functions — no state, no Android APIs — so every
 * formula is unit-testable in isolation.
 */
object Convective {

    /** Saturation water-vapour pressure in hPa. */
    fun satVapourPressure(tempC: Double): Double =
        6.112 * exp(17.67 * tempC / (tempC + 243.5))

    /**
     * Mixing ratio in g/kg from dew-point and pressure.
     * Uses actual vapour pressure / (P − e), with the denominator floored at 1 hPa.
     */
    fun mixingRatio(dewPointC: Double, pressureHpa: Double): Double {
        // Passing the dew point into the saturation formula gives the actual vapour pressure: 20
        // °C gives about 23.4 hPa, so at 1000 hPa the ratio is 622 × 23.4 / 976.6 ≈ 14.9 g/kg.
        val eHpa = satVapourPressure(dewPointC)
        // The 1 hPa floor stops a zero or negative denominator when pressure is at or below the
        // vapour pressure.
        return (622.0 * eHpa / max(pressureHpa - eHpa, 1.0))
    }

    /**
     * 700–500 hPa lapse rate °C/km.
     * (T700 − T500) / 3 km.
     */
    fun lapseRate700to500(t700C: Double, t500C: Double): Double =
        (t700C - t500C) / 3.0

    /**
     * Deep-layer shear proxy in m/s from 500-hPa wind vs. 10 m wind (both km/h).
     * Negative differences are clamped to 0.
     */
    fun deepLayerShear(wind500Kmh: Double, wind10mKmh: Double): Double =
        ((wind500Kmh - wind10mKmh) / 3.6).coerceAtLeast(0.0)

    /**
     * SHIP — a simplified severe hail index. Combines CAPE, moisture, the
     * 700–500 lapse rate, the coldness at 500 hPa, and deep shear.
     * Higher = more hail potential; 0 when there is no CAPE.
     */
    fun ship(
        capeJkg: Double,
        mixingRatioGkg: Double,
        lapseRateCperKm: Double,
        temp500C: Double,
        shearMs: Double,
    ): Double {
        // Zero or negative CAPE short-circuits, so the index never goes negative from CAPE.
        if (capeJkg <= 0) return 0.0
        val q = mixingRatioGkg.coerceIn(0.0, 20.0)
        val lr = lapseRateCperKm.coerceIn(0.0, 10.0)
        val growthZoneProxy = (-temp500C).coerceAtLeast(0.0)  // only sub-zero 500 hPa temperatures count
        val sh = shearMs.coerceIn(0.0, 45.0)
        // For example, CAPE 2000, q 14, lapse 7, T500 −15 and shear 20 give 58,800,000 /
        // 42,000,000 = 1.4.
        return (capeJkg * q * lr * growthZoneProxy * sh) / 42_000_000.0
    }

    /**
     * Scales SHIP by the freezing level's height above the site.
     * Returns 1.0 when the freezing level is unknown or sits 1500–4500 m above the site.
     */
    fun freezingLevelFactor(freezingLevelM: Double?, siteElevationM: Double): Double {
        if (freezingLevelM == null) return 1.0
        val agl = freezingLevelM - siteElevationM
        return when {
            agl <= 0.0    -> 0.2
            agl < 1500.0  -> 0.5
            agl < 4500.0  -> 1.0
            agl < 5200.0  -> 0.6
            agl < 6000.0  -> 0.3
            else          -> 0.1
        }
    }

    /** Bucketed hail risk. */
    enum class HailRisk(val label: String) { NONE("None"), POSSIBLE("Possible"),
                                             LIKELY("Likely"), SIGNIFICANT("Significant") }

    /**
     * This relies on HailRisk being declared in ascending severity, because the higher ordinal
     * wins.
     */
    fun hailRisk(shipValue: Double, fzFactor: Double, wmoCode: Int?): HailRisk {
        // SHIP scaled by the freezing-level factor, bucketed by threshold.
        val adjusted = shipValue * fzFactor
        val fromIndex = when {
            adjusted >= 1.0 -> HailRisk.SIGNIFICANT
            adjusted >= 0.5 -> HailRisk.LIKELY
            adjusted >= 0.1 -> HailRisk.POSSIBLE
            else            -> HailRisk.NONE
        }
        // WMO code is an independent signal: 96 = thunderstorm with slight hail,
        // 99 = thunderstorm with heavy hail.
        val fromCode = when (wmoCode) {
            // The weather code alone never reaches SIGNIFICANT; only the adjusted index can.
            99   -> HailRisk.LIKELY
            96   -> HailRisk.POSSIBLE
            else -> HailRisk.NONE
        }
        // Return the more severe signal.
        return if (fromCode.ordinal > fromIndex.ordinal) fromCode else fromIndex
    }

    /**
     * Rain-intensity stages by hourly amount; [minMmPerHour] is each stage's
     * lower bound.
     */
    enum class RainIntensity(val label: String, val minMmPerHour: Double) {
        /**
         * Stages must stay in ascending order because of() takes the last one whose bound is met;
         * 25 mm/h gives INTENSE, and a negative rate throws.
         */
        LIGHT("Light", 0.0),
        MODERATE("Moderate", 10.0),
        INTENSE("Intense", 20.0),
        VERY_INTENSE("Very intense", 30.0),
        EXTREMELY_INTENSE("Extremely intense", 50.0),
        CLOUDBURST("Cloudburst", 100.0);

        companion object {
            /** Classify a single hour's rain rate; throws if it is below every stage. */
            fun of(mmPerHour: Double): RainIntensity =
                entries.last { mmPerHour >= it.minMmPerHour }
        }
    }

    /** True when the site elevation lies within 1000–2500 m, inclusive. */
    fun inCloudburstElevationBand(elevationM: Double): Boolean =
        elevationM in 1000.0..2500.0

    /**
     * Heuristic cloudburst-favourability (0..1), a proxy rather than a measured
     * quantity -- summed from whatever observables are present.
     *
     * @param peakHourlyMm   peak hourly rain amount (mm)
     * @param capeJkg        approximate CAPE (J/kg), or null when unknown
     * @param precipitableWaterMm precipitable water (mm), or null when unknown
     * @param elevationM     site elevation -- see [inCloudburstElevationBand]
     */
    fun cloudburstFavourability(
        peakHourlyMm: Double,
        capeJkg: Double?,
        precipitableWaterMm: Double?,
        elevationM: Double,
    ): Double {
        // The maximum weights sum to 1.0. A missing input adds nothing rather than being
        // reweighted, so 15 mm/h, CAPE 750, no PW and 1500 m gives 0.45 + 0.125 + 0.10 = 0.675.
        var score = 0.0
        // Intensity dominates; this term saturates at 15 mm/h.
        score += (peakHourlyMm / 15.0).coerceIn(0.0, 1.0) * 0.45

        // CAPE as an instability term, saturating at 1500 J/kg.
        if (capeJkg != null) score += (capeJkg / 1500.0).coerceIn(0.0, 1.0) * 0.25

        // Moisture: precipitable water above 25 mm, saturating at 50 mm.
        if (precipitableWaterMm != null) {
            // 40 mm of PW adds 0.6 × 0.20 = 0.12.
            score += ((precipitableWaterMm - 25.0) / 25.0).coerceIn(0.0, 1.0) * 0.20
        }

        // Elevation band term.
        if (inCloudburstElevationBand(elevationM)) score += 0.10

        return score.coerceIn(0.0, 1.0)
    }
}
