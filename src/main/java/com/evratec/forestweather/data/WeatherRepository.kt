package com.evratec.forestweather.data

import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches Open-Meteo model data (Pakistan time zone) for a location and blends
 * the models into a [Forecast]. Terrain and climatology give the physical context.
 */
class WeatherRepository {

    companion object {
        /**
         * Getters re-read the host on every use, so a switch to the fallback host applies to URLs
         * built afterwards.
         */
        private val BASE: String get() = ApiHost.forecastUrl()
        private val ELEVATION: String get() = ApiHost.elevationUrl()
        private val ARCHIVE: String get() = "${ApiHost.ARCHIVE}/v1/archive"

        /** Default forecast horizon in days. */
        const val EXTENDED_DAYS = 15
        /** Days of hazard-tier hourly data fetched. */
        const val HAZARD_DAYS = 3
        /** Recent past model days fetched ahead of the forecast. */
        const val PAST_DAYS = 15

        private const val CACHE_TTL_MS = 5 * 60_000L
        /**
         * Applied to both connect and read, in milliseconds (90 s).
         */
        private const val TIMEOUT_MS = 90000
    }

    // In-memory forecast cache, reused for CACHE_TTL_MS unless a refresh is forced
    private val cache = HashMap<String, Forecast>()
    // Disk cache of the last successful raw forecast, so the app can still show a
    // clearly-marked cached forecast when a fetch fails or there is no network.
    var diskCache: ForecastCache? = null
    private val terrainCache = HashMap<String, TerrainProfile>()
    private val climateCache = HashMap<String, Climatology>()

    /**
     * Fetches model hourly data for the location. If the network fails, falls
     * back to a timestamped on-device cache; the returned [Forecast] is then
     * marked `stale` with its age.
     * Throws only if there is neither a live fetch nor a cached forecast.
     */
    suspend fun forecast(place: Place, days: Int = EXTENDED_DAYS, forceRefresh: Boolean = false): Forecast =
        withContext(Dispatchers.IO) {
            val key = "${place.lat},${place.lon},$days"
            cache[key]?.let {
                // Entries are reused for five minutes unless forceRefresh is set. The key includes
                // days, so each horizon is cached separately.
                if (!forceRefresh && System.currentTimeMillis() - it.fetchedAtEpochMs < CACHE_TTL_MS) return@withContext it
            }
            val raw: JSONObject
            try {
                raw = fetchMerged(place, days)
                diskCache?.save(key, raw)
            } catch (e: Exception) {
                // A cancelled caller is no host failure.
                if (e is CancellationException) throw e
                // Record the primary host failure unless the fallback host is already in use.
                if (!ApiHost.usingFallback()) ApiHost.notePrimaryFailure()
                // With no disk entry, the original fetch error is rethrown. A forecast served from
                // disk is never stored in the memory cache, so the next call tries the network
                // again.
                val cached = diskCache?.load(key) ?: throw e
                val terrain = runCatching { terrain(place) }.getOrNull() // best-effort, may be cached/null
                return@withContext parse(place, cached.json).copy(
                    stale = true, staleAgeMinutes = cached.ageMinutes, terrain = terrain
                )
            }
            // parse() runs outside the try, so a live payload that fails to parse throws to the
            // caller instead of falling back to disk.
            val terrain = terrain(place)  // attach terrain context to the live forecast
            val out = parse(place, raw).copy(terrain = terrain)
            cache[key] = out
            out
        }

    /** Terrain profile around the location from sampled elevations. Cached; null on failure. */
    suspend fun terrain(place: Place): TerrainProfile? = withContext(Dispatchers.IO) {
        val key = "${place.lat},${place.lon}"
        terrainCache[key]?.let { return@withContext it }
        try {
            // Elevations at the sampling offsets around the location; at least 9 points are required.
            val offs = Terrain.samplingOffsets(place.lat)
            val lats = offs.joinToString(","){ (place.lat + it.first).toString() }
            val lons = offs.joinToString(","){ (place.lon + it.second).toString() }
            val arr = httpGetJson(
                "$ELEVATION?latitude=$lats&longitude=$lons"
            ).optJSONArray("elevation")
            // Partial or NaN samples give null without caching, so the profile is re-requested on
            // the next call.
            if (arr == null || arr.length() < 9) return@withContext null
            val sample = (0 until arr.length()).map { arr.optDouble(it) }
            if (sample.any { it.isNaN() }) return@withContext null
            val profile = Terrain.profile(place.lat, sample)
            terrainCache[key] = profile
            profile
        } catch (e: Exception) { null }  // terrain failures never fail the caller
    }

    /**
     * Site climatology: daily max/min over the trailing [years] of the archive for
     * this location, mapped to month-day and circularly smoothed. Cached; null on failure.
     */
    suspend fun climatology(place: Place, years: Int = 15): Climatology? =
        withContext(Dispatchers.IO) {
        val key = "${place.lat},${place.lon}"
        climateCache[key]?.let { return@withContext it }
        try {
            // The window ends five days before today's Pakistan date. With years = 15 it starts
            // fifteen years before that end date.
            val end = LocalDate.now(ZoneId.of("Asia/Karachi")).minusDays(5)
            val start = end.minusYears(years.toLong())
            val url = "$ARCHIVE?latitude=${place.lat}&longitude=${place.lon}" +
                "&start_date=$start&end_date=$end" +
                "&daily=temperature_2m_max,temperature_2m_min&timezone=Asia%2FKarachi"
            val daily = httpGetJson(url).optJSONObject("daily") ?: return@withContext null
            val dates = daily.optJSONArray("time") ?: return@withContext null
            val maxArr = daily.optJSONArray("temperature_2m_max")
            val minArr = daily.optJSONArray("temperature_2m_min")
            val rawMax = HashMap<String, MutableList<Double>>()
            val rawMin = HashMap<String, MutableList<Double>>()
            for (i in 0 until dates.length()) {
                // Assumes "yyyy-MM-dd". A shorter string throws here, and the catch turns that
                // into null.
                val mmdd = dates.optString(i).substring(5) // "yyyy-MM-dd" -> "MM-dd"
                maxArr?.optDouble(i)?.takeIf { !it.isNaN() }?.let { rawMax.getOrPut(mmdd){ mutableListOf() }.add(it) }
                minArr?.optDouble(i)?.takeIf { !it.isNaN() }?.let { rawMin.getOrPut(mmdd){ mutableListOf() }.add(it) }
            }
            // Fewer than 300 distinct month-days with a max value is treated as too sparse, and
            // nothing is cached, so a later call retries.
            if (rawMax.size < 300) return@withContext null  // need most of the calendar
            val clim = Climatology(place.lat, place.lon, smooth(rawMax), smooth(rawMin),
                years, System.currentTimeMillis())
            climateCache[key] = clim
            clim
        } catch (e: Exception) { null }
    }

    /** Per-mm-dd mean over a 15-day wrap window. */
    private fun smooth(raw: Map<String, List<Double>>): Map<String, Double> {
        val keys = raw.keys.sorted()          // MM-dd sorts chronologically
        val idx = HashMap<String, Int>(); keys.forEachIndexed { i, k -> idx[k] = i }
        return keys.associateWith { k ->
            val i = idx[k]!!
            (-7..7).flatMap { o ->
                val kk = keys[((i + o) % keys.size + keys.size) % keys.size]
                raw[kk] ?: emptyList()
            }.average()
        }
    }

    /**
     * The model hourly payloads: CORE and HAZARD variables for every model, fetched
     * in parallel and merged per matching timestamp. The past payload is optional
     * and prepended when available. Core and hazard errors propagate (the caller
     * falls back to cache).
     */
    internal suspend fun fetchMerged(place: Place, days: Int): JSONObject = coroutineScope {
        val coreVars = WxVar.entries.filter { it.tier == VarTier.CORE }
        val hazVars = WxVar.entries.filter { it.tier == VarTier.HAZARD }
        // All three requests run concurrently. A core or hazard failure cancels the scope and
        // propagates, while a past failure only yields null.
        val coreD = async(Dispatchers.IO) { httpGetJson(coreUrl(place, days, coreVars)) }
        val hazD = async(Dispatchers.IO) { httpGetJson(hazardUrl(place, hazVars)) }
        // Optional recent past; a failure here is ignored.
        val pastD = async(Dispatchers.IO) { runCatching { httpGetJson(pastUrl(place)) }.getOrNull() }
        val core = coreD.await()
        mergeHourly(core, hazD.await())
        // The hazard merge uses base's original axis. The past payload is merged last so its early
        // hours are added in front of both core and hazard arrays.
        pastD.await()?.let { mergeHourly(core, it, prepend = true) }   // prepend the past days
        core
    }

    private fun coreUrl(place: Place, days: Int, vars: List<WxVar>): String {
        val hourlyVars = vars.joinToString(",") { it.apiId }
        return BASE +
            "?latitude=${place.lat}&longitude=${place.lon}" +
            "&hourly=$hourlyVars" +
            "&models=${NwpModel.entries.joinToString(",") { it.apiId }}" +
            "&forecast_days=$days&timezone=Asia%2FKarachi&wind_speed_unit=kmh" +
            "&current=temperature_2m,apparent_temperature,relative_humidity_2m,precipitation," +
            "weather_code,wind_speed_10m,wind_gusts_10m,surface_pressure,is_day"
    }

    private fun hazardUrl(place: Place, vars: List<WxVar>): String {
        val hourlyVars = vars.joinToString(",") { it.apiId }
        return BASE +
            "?latitude=${place.lat}&longitude=${place.lon}" +
            "&hourly=$hourlyVars" +
            "&models=${NwpModel.entries.joinToString(",") { it.apiId }}" +
            "&forecast_days=${HAZARD_DAYS}&timezone=Asia%2FKarachi&wind_speed_unit=kmh"
    }

    /** Recent past: ECMWF-only hourly precipitation and soil moisture for the last
     *  [PAST_DAYS] days. */
    private fun pastUrl(place: Place): String =
        BASE +
            "?latitude=${place.lat}&longitude=${place.lon}" +
            "&hourly=precipitation,soil_moisture_0_to_7cm" +
            "&models=${NwpModel.ECMWF.apiId}&past_days=${PAST_DAYS}&forecast_days=1" +
            "&timezone=Asia%2FKarachi"

    /**
     * Merges [extra]'s per-variable hourly arrays into [base] by matching wall-clock
     * time. If [prepend], [extra]'s times earlier than [base]'s first hour are first
     * added BEFORE [base]'s times (with nulls in [base]'s variables). Then [extra]'s
     * values are placed at the matching positions of [base]'s time axis (absent →
     * null, which parse() treats as missing).
     */
    private fun mergeHourly(base: JSONObject, extra: JSONObject, prepend: Boolean = false) {
        val bh = base.optJSONObject("hourly") ?: return
        val eh = extra.optJSONObject("hourly") ?: return
        val bt = bh.optJSONArray("time") ?: return
        val et = eh.optJSONArray("time") ?: return

        if (prepend) {
            // Pull only the extra's hours that fall BEFORE base's first hour.
            val first = bt.optString(0)
            // Keeps only the leading run of extra's hours that are earlier than base's first hour.
            // This relies on both axes being ISO local times of one fixed format, which sort
            // correctly as strings, and on extra's times being ascending.
            val earlyTimes = (0 until et.length()).map { et.optString(it) }.takeWhile { it < first }
            if (earlyTimes.isEmpty()) return
            // New time axis: the early hours, then base's own.
            val newTimes = JSONArray(); earlyTimes.forEach { newTimes.put(it) }
            for (i in 0 until bt.length()) newTimes.put(bt.optString(i))
            // Each variable: nulls for the early hours, then base's existing values.
            bh.keys().asSequence().filter { it != "time" }.toList().forEach { k ->
                val src = bh.optJSONArray(k) ?: return@forEach
                val merged = JSONArray()
                // Base's variables get nulls for the early hours so every array stays
                // index-aligned with the new time axis.
                repeat(earlyTimes.size) { merged.put(JSONObject.NULL) }   // no data pre-window
                for (i in 0 until src.length()) merged.put(src.opt(i))
                bh.put(k, merged)
            }
            bh.put("time", newTimes)
        }

        // Map base times → index, then splice the extra's values onto the right column.
        val baseTimes = bh.optJSONArray("time") ?: return
        val idx = HashMap<String, Int>(baseTimes.length())
        for (i in 0 until baseTimes.length()) idx[baseTimes.optString(i)] = i

        // Each extra variable is rebuilt on base's time axis, and extra hours that base lacks are
        // dropped. If an extra key has the same name as a base key, it replaces the base array
        // entirely, and hours the extra lacks become null.
        eh.keys().asSequence().filter { it != "time" }.toList().forEach { k ->
            val src = eh.optJSONArray(k) ?: return@forEach
            val target = JSONArray()
            repeat(baseTimes.length()) { target.put(JSONObject.NULL) }
            for (i in 0 until et.length()) {
                val j = idx[et.optString(i)] ?: continue
                target.put(j, src.opt(i))
            }
            bh.put(k, target)
        }
        // Carry units missing from the base into the base's unit map.
        val bu = base.optJSONObject("hourly_units"); val eu = extra.optJSONObject("hourly_units")
        if (bu != null && eu != null) {
            // Units already in base are kept, and only new keys are copied.
            eu.keys().forEach { if (!bu.has(it)) bu.put(it, eu.opt(it)) }
        }
    }

    /**
     * POST a JSON body and return the response body as text; throws on a non-2xx
     * response. Blocking; runs on the caller's dispatcher.
     */
    fun postJson(url: String, json: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "AJK-Forest-Weather/1.0 (Android)")
        try {
            // Writing the body sends the request, and responseCode then waits for the reply.
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // The error stream can be null, so the body is then empty.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw WeatherException("Service returned HTTP $code")
            return body
        } finally {
            conn.disconnect()
        }
    }

    private fun httpGetJson(url: String): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "AJK-Forest-Weather/1.0 (Android)")
        try {
            val code = conn.responseCode
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // Uses the service's "reason" field when the error body is JSON, otherwise falls
                // back to the generic status message.
                val reason = runCatching { JSONObject(body).optString("reason") }.getOrNull()
                throw WeatherException(
                    if (reason.isNullOrBlank()) "Weather service returned HTTP $code"
                    else "Weather service: $reason"
                )
            }
            return JSONObject(body)
        } finally {
            conn.disconnect()
        }
    }

    private fun parse(place: Place, root: JSONObject): Forecast {
        val hourly = root.optJSONObject("hourly") ?: throw WeatherException("Response contained no hourly data")
        val times = hourly.optJSONArray("time") ?: throw WeatherException("Response contained no timestamps")
        val presentModels = linkedSetOf<NwpModel>()

        val hours = (0 until times.length()).map { i ->
            val map = HashMap<WxVar, Consensus>()
            for (v in WxVar.entries) {
                val members = NwpModel.entries.map { m ->
                    // A one-model (ECMWF past) payload names its variables plainly.
                    val arr = hourly.optJSONArray("${v.apiId}_${m.apiId}")?.takeUnless { it.isNull(i) }
                        ?: hourly.optJSONArray(v.apiId)?.takeIf { m == NwpModel.ECMWF }
                    // Both JSON null and non-numeric entries become a missing member value.
                    var x = if (arr != null && !arr.isNull(i)) arr.optDouble(i) else null
                    if (x != null && x.isNaN()) x = null
                    // A model counts as used if it supplied any variable at any hour.
                    if (x != null) presentModels += m
                    ModelValue(m, x)
                }
                // A null consensus leaves the variable out of that hour's map.
                Blend.consensus(v, members)?.let { map[v] = it }
            }
            ForecastHour(timeIso = times.optString(i), values = map)
        }
        // At least one hour must carry a blended value, otherwise the whole payload is rejected.
        if (hours.all { it.values.isEmpty() }) {
            throw WeatherException("No model data available for this location")
        }

        // Split on today's Pakistan date: earlier hours are past, the rest the forecast.
        val todayPk = LocalDate.now(ZoneId.of("Asia/Karachi")).toString()
        // Compares "yyyy-MM-dd" strings, so the date order holds.
        val (past, future) = hours.partition { it.timeIso.substringBefore("T") < todayPk }

        val c = root.optJSONObject("current")
        val current = c?.let {
            CurrentConditions(
                observedAtIso = it.optString("time"),
                refreshIntervalSec = it.optInt("interval", 900),
                temperatureC = it.optDoubleOrNull("temperature_2m"),
                apparentC = it.optDoubleOrNull("apparent_temperature"),
                humidityPct = it.optDoubleOrNull("relative_humidity_2m"),
                precipitationMm = it.optDoubleOrNull("precipitation"),
                weatherCode = it.optInt("weather_code", -1).takeIf { c -> c >= 0 },
                windKmh = it.optDoubleOrNull("wind_speed_10m"),
                gustKmh = it.optDoubleOrNull("wind_gusts_10m"),
                pressureHpa = it.optDoubleOrNull("surface_pressure"),
                isDay = it.optInt("is_day", 1) == 1,
                fetchedAtEpochMs = System.currentTimeMillis()
            )
        }

        return Forecast(
            place = place,
            elevationM = root.optDouble("elevation").takeIf { x -> !x.isNaN() },
            timezone = root.optString("timezone", "Asia/Karachi"),
            hours = future.ifEmpty { hours },        // defensive: never empty
            pastHours = past,
            modelsPresent = presentModels.toList(),
            current = current,
            fetchedAtEpochMs = System.currentTimeMillis()
        )
    }

    private fun JSONObject.optDoubleOrNull(k: String): Double? {
        val d = optDouble(k); return if (d.isNaN()) null else d
    }
}
