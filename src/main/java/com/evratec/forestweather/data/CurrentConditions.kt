package com.evratec.forestweather.data

/**
 * At 900 s the stale limit is 15 × 2 + 5 = 35 minutes. Seconds are divided by 60 with truncation,
 * so 90 s counts as 1 minute.
 */
data class CurrentConditions(
    val observedAtIso: String,
    val refreshIntervalSec: Int,
    val temperatureC: Double?,
    val apparentC: Double?,
    val humidityPct: Double?,
    val precipitationMm: Double?,
    val weatherCode: Int?,
    val windKmh: Double?,
    val gustKmh: Double?,
    val pressureHpa: Double?,
    val isDay: Boolean,
    val fetchedAtEpochMs: Long,
) {
    /**
     * Minutes between [nowEpochMs] and this observation, whose local timestamp
     * is read in the Asia/Karachi zone. Returns 0 when the timestamp can't be parsed.
     */
    fun ageMinutes(nowEpochMs: Long = System.currentTimeMillis()): Long {
        // Any parse failure returns age 0, so an unparseable reading is never stale. Future
        // timestamps also clamp to 0.
        return runCatching {
            // A timestamp carrying an offset or zone fails to parse here.
            val obs = java.time.LocalDateTime.parse(observedAtIso)
            val zone = java.time.ZoneId.of("Asia/Karachi")
            val obsMs = obs.atZone(zone).toInstant().toEpochMilli()
            ((nowEpochMs - obsMs) / 60_000L).coerceAtLeast(0)
        }.getOrDefault(0)
    }

    /** A reading is "stale" when it's older than twice the refresh interval plus five minutes. */
    fun isStale(nowEpochMs: Long = System.currentTimeMillis()): Boolean =
        ageMinutes(nowEpochMs) > (refreshIntervalSec / 60L * 2 + 5)
}
