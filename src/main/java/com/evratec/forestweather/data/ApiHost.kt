package com.evratec.forestweather.data

/**
 * Single source of truth for the forecast host, with automatic fallback.
 *
 * A primary failure marks it "down" for a cooldown window, and requests
 * route to the public fallback instead.
 */
object ApiHost {
    /** Each host can be pointed elsewhere by a system property (forestweather.primary, …). */
    val PRIMARY: String get() = System.getProperty("forestweather.primary", "https://forecast-primary.example")
    val FALLBACK: String get() = System.getProperty("forestweather.fallback", "https://api.open-meteo.com")
    /** open-meteo's archive endpoint. */
    val ARCHIVE: String get() = System.getProperty("forestweather.archive", "https://archive-api.open-meteo.com")

    /** How long after a primary failure requests skip it before re-probing. */
    private const val COOLDOWN_MS = 5 * 60 * 1000L

    @Volatile private var primaryFailedAtMs = 0L

    /**
     * A failure at time T sends requests to FALLBACK until T + 300000 ms. After that PRIMARY is
     * simply tried again.
     */
    fun base(): String =
        if (System.currentTimeMillis() - primaryFailedAtMs < COOLDOWN_MS) FALLBACK else PRIMARY

    /** A primary request failed — shift subsequent traffic to the fallback. */
    fun notePrimaryFailure() {
        primaryFailedAtMs = System.currentTimeMillis()
    }

    fun usingFallback(): Boolean = base() == FALLBACK

    fun forecastUrl(): String = "${base()}/v1/forecast"
    fun elevationUrl(): String = "${base()}/v1/elevation"
}
