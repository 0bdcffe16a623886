/*
 * Holds one hazard warning with a key for spotting repeats.
 */
package com.evratec.forestweather.data

data class HazardAlert(
    val type: HazardType,
    val severity: HazardSeverity,
    val leadTime: LeadTime,
    val startIso: String,
    val endIso: String? = null,
    val headline: String,
    val detail: String,
    val confidence: Double?,
    val hoursAhead: Int
) {
    /**
     * Alerts differing only in headline, detail, end time or confidence get the same key.
     */
    fun dedupeKey(place: Place): String = "${place.name}|${type.name}|$startIso|${severity.name}"
}
