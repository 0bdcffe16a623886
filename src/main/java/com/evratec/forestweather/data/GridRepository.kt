/*
 * Fetches current and one-day weather for a lattice of points covering a latitude/longitude box,
 * and keeps the most recent result in a single-entry cache. grid() first tries the cache, then
 * sizes a rows-by-cols lattice and sends every coordinate in one JSON POST through httpPost. It
 * then pairs each returned object with its requested point by index. Work runs on Dispatchers.IO,
 * and each successful fetch replaces the cache.
 */
package com.evratec.forestweather.data

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.cos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class GridRepository {
    private var cache: WeatherGrid? = null

    suspend fun grid(layer: MapLayer, latMin: Double = LAT_MIN, latMax: Double = LAT_MAX, lonMin: Double = LON_MIN, lonMax: Double = LON_MAX, forceRefresh: Boolean = false): WeatherGrid = withContext(Dispatchers.IO) {
        // A cached grid is reused only when forceRefresh is false, all four bounds match within
        // 1e-6 degrees, and it was fetched under 30 minutes ago. The layer argument plays no part
        // in the match, so a reused grid keeps the layer it was built with.
        cache?.takeIf {
            !forceRefresh &&
                kotlin.math.abs(it.latMin - latMin) < 1e-6 &&
                kotlin.math.abs(it.latMax - latMax) < 1e-6 &&
                kotlin.math.abs(it.lonMin - lonMin) < 1e-6 &&
                kotlin.math.abs(it.lonMax - lonMax) < 1e-6 &&
                System.currentTimeMillis() - it.fetchedAtEpochMs < 30 * 60_000L
        }?.let { return@withContext it }
        // Size the grid to about 260 points, keeping cells roughly square in kilometres.
        val ky = (latMax - latMin) * 111.0
        // The east-west distance shrinks with the cosine of the mid-latitude, floored at 0.1. With
        // the defaults, ky = 2.4*111 = 266.4 and kx = 1.8*111*cos(34°) ≈ 165.6 km.
        val kx = (lonMax - lonMin) * 111.0 * cos(Math.toRadians((latMin + latMax) / 2)).coerceAtLeast(0.1)
        val budget = 260
        val ratio = ky / kx
        // Continuing the defaults, the ratio is about 1.609 and sqrt(260/1.609) ≈ 12.7, which
        // truncates to 12 columns. The 0.05 floor and the 4..60 clamp bound the result for extreme
        // box shapes.
        val cols = kotlin.math.sqrt(budget / ratio.coerceAtLeast(0.05)).toInt().coerceIn(4, 60)
        // Integer division gives 260/12 = 21 rows, so the defaults produce 252 points, not exactly
        // 260.
        val rows = (budget / cols).coerceIn(4, 60)
        val lats = ArrayList<Double>(rows * cols)
        val lons = ArrayList<Double>(rows * cols)
        for (r in 0 until rows) for (c in 0 until cols) {
            // Dividing by rows-1 and cols-1 includes both edges, and the clamp to at least 4 keeps
            // the divisor nonzero. Row-major order puts point (r, c) at index r*cols + c, which
            // the response pairing below relies on.
            lats.add(latMin + (latMax - latMin) * r / (rows - 1))
            lons.add(lonMin + (lonMax - lonMin) * c / (cols - 1))
        }
        // Locale.US forces a '.' decimal separator, so "%.4f" parses back to a double rounded to
        // four places.
        val body = JSONObject()
            .put("latitude", JSONArray(lats.map { String.format(Locale.US, "%.4f", it).toDouble() }))
            .put("longitude", JSONArray(lons.map { String.format(Locale.US, "%.4f", it).toDouble() }))
            .put("current", JSONArray(listOf("temperature_2m", "relative_humidity_2m", "precipitation", "snowfall", "wind_speed_10m", "weather_code")))
            .put("daily", JSONArray(listOf("precipitation_sum", "snowfall_sum", "wind_gusts_10m_max")))
            .put("forecast_days", 1)
            .put("timezone", JSONArray(listOf("Asia/Karachi")))
            .put("wind_speed_unit", "kmh")
            .toString()
        val raw = httpPost(BASE, body)
        // A single-location reply may be a bare object rather than an array, so it is wrapped.
        // Text that is neither throws from JSONObject.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: JSONArray().put(JSONObject(raw))
        var valid = ""
        val points = ArrayList<GridPoint>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Index i pairs each response entry with the i-th requested coordinate. Entries beyond
            // the request are skipped.
            val reqLat = lats.getOrNull(i) ?: continue
            val reqLon = lons.getOrNull(i) ?: continue
            val cur = o.optJSONObject("current")
            // The validity time is taken from the first entry whose current block has a time.
            if (valid.isEmpty()) valid = cur?.optString("time") ?: ""
            val daily = o.optJSONObject("daily")
            points.add(GridPoint(
                reqLat, reqLon,
                o.optDouble("latitude"),
                o.optDouble("longitude"),
                o.optDouble("elevation").takeIf { !it.isNaN() },
                cur.optDoubleOrNull("temperature_2m"),
                cur.optDoubleOrNull("precipitation"),
                cur.optDoubleOrNull("relative_humidity_2m"),
                cur.optDoubleOrNull("wind_speed_10m"),
                cur.optDoubleOrNull("snowfall"),
                cur?.optInt("weather_code", -1)?.takeIf { it >= 0 },
                daily.firstDoubleOrNull("precipitation_sum"),
                daily.firstDoubleOrNull("snowfall_sum"),
                daily.firstDoubleOrNull("wind_gusts_10m_max")
            ))
        }
        // Throwing here leaves the previous cache untouched.
        if (points.isEmpty()) throw WeatherException("Map data unavailable")
        WeatherGrid(points, valid, System.currentTimeMillis(), rows, cols, latMin, latMax, lonMin, lonMax, layer).also { cache = it }
    }

    private fun httpPost(url: String, json: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "AJK-Forest-Weather/1.0 (Android)")
        try {
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // The error body is still read on failure before the status code is checked.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A 429 status gets its own retry message, distinct from other non-2xx codes.
            if (code == 429) throw WeatherException("Map service is rate limited right now. Try again in a minute.")
            if (code !in 200..299) throw WeatherException("Map service returned HTTP $code")
            return text
        } finally { conn.disconnect() }
    }

    private fun httpGet(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "AJK-Forest-Weather/1.0 (Android)")
        try {
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw WeatherException("Map service returned HTTP $code")
            return text
        } finally { conn.disconnect() }
    }

    /**
     * Both a null object and a missing or non-numeric key, which yields NaN, become null.
     */
    private fun JSONObject?.optDoubleOrNull(k: String) = this?.optDouble(k)?.takeIf { !it.isNaN() }
    /**
     * This takes element 0 of the daily array, which is the only day because forecast_days is 1.
     */
    private fun JSONObject?.firstDoubleOrNull(k: String) = this?.optJSONArray(k)?.optDouble(0)?.takeIf { !it.isNaN() }

    companion object {
        const val COLS = 13
        const val ROWS = 20
        const val LAT_MIN = 32.8
        const val LAT_MAX = 35.2
        const val LON_MIN = 73.2
        const val LON_MAX = 75.0
        /**
         * A getter runs on every access, so the URL is re-read from ApiHost on each request.
         */
        private val BASE: String get() = ApiHost.forecastUrl()
        private const val TIMEOUT_MS = 45000
    }
}
