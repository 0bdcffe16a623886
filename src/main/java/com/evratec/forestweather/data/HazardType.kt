/*
 * Kinds of hazard an alert can carry, each with a display label and an icon; the detector keeps at
 * most one alert of each kind.
 */
package com.evratec.forestweather.data

enum class HazardType(val label: String, val icon: String) {
    CLOUDBURST("Extreme rainfall", "\u26c8"),
    HAIL("Hail", "\u2744"),
    THUNDERSTORM("Thunderstorm", "\u26a1"),
    SNOW("Snow", "\u2744"),
    FREEZING_RAIN("Freezing rain", "\u2744"),
    HIGH_WIND("High wind", "\uD83C\uDF2C"),
    HEAT_WAVE("Heat wave", "\u2600"),
    COLD_WAVE("Cold / frost", "\u2744"),
    LANDSLIDE("Landslide", "\u26f0"),
    FIRE("Fire weather", "\uD83D\uDD25")
}
