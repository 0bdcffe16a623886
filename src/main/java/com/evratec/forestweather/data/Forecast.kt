package com.evratec.forestweather.data

data class Forecast(
    val place: Place,
    val elevationM: Double?,
    val timezone: String,
    val hours: List<ForecastHour>,
    val pastHours: List<ForecastHour>,
    val modelsPresent: List<NwpModel>,
    val fetchedAtEpochMs: Long,
    val stale: Boolean = false,
    val staleAgeMinutes: Long = 0,
    /** Terrain profile, or null. */
    val terrain: TerrainProfile? = null,
    /** Current conditions, or null. */
    val current: CurrentConditions? = null,
) {
    /** Sum of the mean precipitation over the past hours, or null if none is known. */
    fun antecedentRainMm(): Double? {
        // Hours without a precipitation value are skipped rather than counted as zero. The result
        // is null only when no past hour has one.
        val vals = pastHours.mapNotNull { it.mean(WxVar.PRECIPITATION) }
        return if (vals.isEmpty()) null else vals.sum()
    }
}
