/*
 * Turns nullable integer weather codes into short English labels and sorts them into snow,
 * thunder, hail and freezing groups; each function is a standalone lookup with no shared state.
 */
package com.evratec.forestweather.data

/**
 * WMO weather interpretation codes.
 */
object WeatherCodes {
    /**
     * Null yields "--", and any unlisted code falls through to "Unknown (n)": for example, 4 gives
     * "Unknown (4)".
     */
    fun describe(code: Int?): String = when (code) {
        null -> "--"
        0 -> "Clear"
        1 -> "Mainly clear"
        2 -> "Partly cloudy"
        3 -> "Overcast"
        45, 48 -> "Fog"
        51 -> "Drizzle"
        53 -> "Drizzle"
        55 -> "Drizzle"
        56, 57 -> "Freezing drizzle"
        61 -> "Light rain"
        63 -> "Rain"
        65 -> "Heavy rain"
        66, 67 -> "Freezing rain"
        71 -> "Light snow"
        73 -> "Snow"
        75 -> "Heavy snow"
        77 -> "Snow grains"
        80 -> "Light showers"
        81 -> "Showers"
        82 -> "Violent showers"
        85 -> "Light snow showers"
        86 -> "Heavy snow showers"
        95 -> "Thunderstorm"
        96 -> "Thunderstorm with hail"
        99 -> "Severe thunderstorm with hail"
        else -> "Unknown ($code)"
    }

    /**
     * A null code is never in these lists, so every predicate returns false for null.
     */
    fun isSnow(code: Int?): Boolean = code in listOf(71, 73, 75, 77, 85, 86)
    fun isThunder(code: Int?): Boolean = code in listOf(95, 96, 99)
    fun isHail(code: Int?): Boolean = code in listOf(96, 99)
    fun isFreezing(code: Int?): Boolean = code in listOf(56, 57, 66, 67)
}
