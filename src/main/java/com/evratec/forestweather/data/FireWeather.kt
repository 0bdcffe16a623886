package com.evratec.forestweather.data

import kotlin.math.exp

/**
 * Fire-weather utilities: a danger rating from the Angstrom index, raised by the
 * hot-dry-windy index and lowered by precipitation.
 */
object FireWeather {

    /**
     * Declaration order matters: danger steps by ordinal, so entries must stay sorted from lowest
     * to highest.
     */
    enum class FireDanger(val label: String) {
        LOW("Low"),
        MODERATE("Moderate"),
        HIGH("High"),
        VERY_HIGH("Very high"),
        EXTREME("Extreme"),
    }

    /** Saturation vapour pressure (hPa), Magnus formula. */
    fun saturationVapourPressure(tempC: Double): Double =
        6.112 * exp(17.67 * tempC / (tempC + 243.5))

    /** Vapour pressure deficit (hPa). */
    fun vapourPressureDeficit(tempC: Double, rhPercent: Double): Double {
        val es = saturationVapourPressure(tempC)
        val e = es * (rhPercent.coerceIn(0.0, 100.0) / 100.0)
        return (es - e).coerceAtLeast(0.0)
    }

    /**
     * Angstrom index: RH/20 + (27 - T)/10. Low values mean dry, warm air;
     * below 2 is very high fire danger.
     */
    fun angstromIndex(tempC: Double, rhPercent: Double): Double =
        rhPercent / 20.0 + (27.0 - tempC) / 10.0

    /**
     * "Hot, dry and windy": VPD × wind speed in m/s.
     */
    fun hotDryWindy(tempC: Double, rhPercent: Double, windKmh: Double): Double =
        vapourPressureDeficit(tempC, rhPercent) * (windKmh / 3.6)

    fun danger(tempC: Double, rhPercent: Double, windKmh: Double, precipMm: Double): FireDanger {
        val index = angstromIndex(tempC, rhPercent)
        val hdw = hotDryWindy(tempC, rhPercent, windKmh)
        var danger = when {
            index < 2.0 -> FireDanger.VERY_HIGH
            index < 2.5 -> FireDanger.HIGH
            index < 4.0 -> FireDanger.MODERATE
            else -> FireDanger.LOW
        }
        // Only this wind boost reaches EXTREME, since the index alone stops at VERY_HIGH. The
        // ordinal guard keeps the +1 inside entries.
        if (hdw >= 60.0 && danger.ordinal < FireDanger.EXTREME.ordinal) {
            danger = FireDanger.entries[danger.ordinal + 1]
        }
        // Real precipitation knocks danger down hard; light rain lowers it one step.
        if (precipMm >= 1.0) danger = FireDanger.LOW
        else if (precipMm >= 0.2 && danger.ordinal > FireDanger.MODERATE.ordinal) {
            // Rain is applied after the boost so it can cancel it. From 0.2 to under 1 mm, HIGH or
            // worse drops one step, never below MODERATE.
            danger = FireDanger.entries[danger.ordinal - 1]
        }
        return danger
    }

    fun dangerFor(hour: ForecastHour): FireDanger? {
        val t = hour.mean(WxVar.TEMPERATURE) ?: return null
        val rh = hour.mean(WxVar.HUMIDITY) ?: return null
        // Temperature and humidity are required. Missing wind or precipitation counts as zero.
        val wind = hour.mean(WxVar.WIND) ?: 0.0
        val precip = hour.mean(WxVar.PRECIPITATION) ?: 0.0
        return danger(t, rh, wind, precip)
    }
}
