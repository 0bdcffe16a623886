package com.evratec.forestweather.data

/** One hour aggregated across members, with an agreement score per variable. */
data class ForecastHour(
    val timeIso: String,
    val values: Map<WxVar, Consensus>,
) {
    fun mean(v: WxVar): Double? = values[v]?.mean
    fun agreement(v: WxVar): Double? = values[v]?.agreement

    /** Worst weather code across members for the hour (respects severity ranking). */
    fun severestCode(): Int? {
        // Members with no value are skipped.
        val codes = values[WxVar.WEATHER_CODE]?.members?.mapNotNull { it.value?.toInt() } ?: return null
        if (codes.isEmpty()) return null
        // Codes are compared by severity rank, not by number, so a lower code can win. On ties the
        // first member wins.
        return codes.maxByOrNull { WeatherSeverityRank.of(it) }
    }
}
