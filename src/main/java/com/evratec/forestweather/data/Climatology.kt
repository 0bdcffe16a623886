package com.evratec.forestweather.data

import java.time.LocalDate

/**
 * Long-term daily climate normals for one location, keyed "MM-DD".
 */
data class Climatology(
    val lat: Double,
    val lon: Double,
    val maxByDayOfYear: Map<String, Double>,
    val minByDayOfYear: Map<String, Double>,
    val yearsCovered: Int,
    val builtAtEpochMs: Long,
) {
    /** Normal daily high (°C) for a "YYYY-MM-DD" date's climatological day. */
    fun normalMaxC(dateIso: String): Double? = lookup(maxByDayOfYear, dateIso)
    /**
     * Uses the same "MM-DD" key scheme as normalMaxC.
     */
    fun normalMinC(dateIso: String): Double? = lookup(minByDayOfYear, dateIso)

    private fun lookup(map: Map<String, Double>, dateIso: String): Double? {
        // A malformed date returns null instead of throwing. "2024-03-07" becomes the key "03-07".
        // Feb 29 finds a value only if the map holds "02-29".
        val md = runCatching {
            val d = LocalDate.parse(dateIso)
            "%02d-%02d".format(d.monthValue, d.dayOfMonth)
        }.getOrNull() ?: return null
        return map[md]
    }

    companion object {
        /** Minimum complete years before a normal is considered trustworthy. */
        const val MIN_YEARS = 10
    }
}
