package com.evratec.forestweather.data

import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Upstream watch: what's moving toward the area, and when it arrives.
 *
 * One model call gets the 700 hPa wind (≈3 km up, the level that steers
 * showers across mountainous terrain), one batched call then samples the
 * conditions at points upstream along that steering flow. The nearest
 * distance that turns up wet or stormy conditions, divided by the wind
 * speed, is a rough arrival time.
 *
 * This is a persistence-style extrapolation of the current wind, good for a
 * rain-vs-not warning within a day, not a forecast.
 */
object UpstreamWatch {

    private const val STEERING_LEVEL = "700hPa"

    /** Sample distances upstream of the area, in km. */
    val SAMPLE_DISTANCES_KM = listOf(80.0, 160.0, 260.0, 380.0, 520.0)

    /**
     * Coarse hand-placed landmarks used to name upstream sample points.
     */
    private val LANDMARKS = listOf(
        // The nearest landmark within 140 km names a sample point; otherwise
        // the compass phrase is used.
        Triple("Peshawar", 34.0151, 71.5805),
        Triple("Kabul", 34.5553, 69.2075),
        Triple("Jalalabad", 34.4415, 70.4515),
        Triple("Chitral", 35.8518, 71.7864),
        Triple("Gilgit", 35.9208, 74.3080),
        Triple("Islamabad", 33.6844, 73.0479),
        Triple("Lahore", 31.5204, 74.3587),
        Triple("Multan", 30.1575, 71.5249),
        Triple("Faisalabad", 31.4504, 73.1350),
        Triple("Sargodha", 32.0836, 72.6711),
        Triple("Sialkot", 32.4945, 74.5229),
        Triple("Jammu", 32.7266, 74.8570),
        Triple("Srinagar", 34.0837, 74.7973),
        Triple("Dera Ismail Khan", 31.8313, 70.9018),
        Triple("Quetta", 30.1798, 66.9750),
        Triple("the Arabian Sea coast", 24.8607, 67.0011),
        Triple("Amritsar", 31.6340, 74.8723),
        Triple("Ludhiana", 30.9010, 75.8573),
        Triple("Delhi", 28.7041, 77.1025),
        Triple("Skardu", 35.2971, 75.6333),
        Triple("Muzaffarabad", 34.3700, 73.4711),
    )

    /**
     * This holds one per sample distance. Condition fields are null when the response lacked them.
     */
    data class UpstreamSample(
        val distanceKm: Double,
        /** Coordinates of this sample point. */
        val lat: Double,
        val lon: Double,
        val placeName: String,
        val precipitationMm: Double?,
        val cape: Double?,
        val cloudCoverPct: Double?,
        val weatherCode: Int?,
        val etaHours: Double?,
    ) {
        /** Wet enough to matter: 0.3 mm/h ≈ a drizzle that registers. */
        val isWet get() = (precipitationMm ?: 0.0) >= 0.3
        val isStormy get() =
            (cape ?: 0.0) >= 800.0 || (weatherCode != null && WeatherCodes.isThunder(weatherCode))
    }

    data class Analysis(
        val steeringFromDegrees: Double,
        val steeringSpeedKmh: Double,
        val samples: List<UpstreamSample>,
        /** The hour this analysis describes. */
        val validForIso: String,
    ) {
        val fromCompass get() = compass(steeringFromDegrees)

        /** The nearest wet-or-stormy sample — what is actually arriving. */
        val incoming: UpstreamSample? get() = samples
            .filter { it.isWet || it.isStormy }
            .minByOrNull { it.distanceKm }

        fun headline(): String {
            // A near-calm flow carries almost nothing in, whatever sits upwind.
            if (steeringSpeedKmh < 5.0) {
                return "The steering flow is nearly calm, so little is being carried in. " +
                    "Weather today is more likely to build locally than arrive from elsewhere."
            }
            val hit = incoming
                ?: return "Nothing significant upwind within ${SAMPLE_DISTANCES_KM.last().roundToInt()} km. " +
                    "The air arriving from the $fromCompass over the next day or so is dry."
            val kind = when {
                hit.isStormy && hit.isWet -> "Thunderstorms and rain"
                hit.isStormy -> "Unstable, storm-prone air"
                else -> "Rain"
            }
            val eta = hit.etaHours
            // Coarser wording the further out the arrival is.
            val whenText = when {
                eta == null -> "moving this way"
                eta < 3 -> "about ${eta.roundToInt()} hours away"
                eta < 12 -> "roughly ${eta.roundToInt()} hours away"
                // For example, an eta of 17 h gives 17 / 6 = 2.83, which rounds to 3, so the text
                // says 18 hours.
                eta < 30 -> "around ${(eta / 6).roundToInt() * 6} hours away" // 6h buckets
                else -> "more than a day out"
            }
            return "$kind ${hit.distanceKm.roundToInt()} km to the $fromCompass over " +
                "${hit.placeName}, $whenText on a ${steeringSpeedKmh.roundToInt()} km/h flow."
        }
    }

    /**
     * [http] posts the JSON body to the URL and returns the response body;
     * it is called twice, first for the steering wind, then for the samples.
     */
    suspend fun analyse(
        origin: Place,
        http: (url: String, json: String) -> String,
    ): Analysis? = withContext(Dispatchers.IO) {
        // 1) 700 hPa wind at the origin.
        val steering = JSONObject().apply {
            put("latitude", JSONArray(listOf(origin.lat)))
            put("longitude", JSONArray(listOf(origin.lon)))
            put("hourly", JSONArray(listOf("wind_speed_$STEERING_LEVEL", "wind_direction_$STEERING_LEVEL")))
            put("forecast_days", 1)
            put("timezone", JSONArray(listOf("Asia/Karachi")))
            put("wind_speed_unit", "kmh")
            put("models", JSONArray(listOf("ecmwf_ifs025")))
        }
        // Any missing piece of the steering response makes the whole analysis null; there is no
        // partial result without a wind.
        val steeringResp = parseFirst(http(ApiHost.forecastUrl(), steering.toString())) ?: return@withContext null
        val hourly = steeringResp.optJSONObject("hourly") ?: return@withContext null
        val times = hourly.optJSONArray("time") ?: return@withContext null
        val speeds = hourly.optJSONArray("wind_speed_$STEERING_LEVEL")
        val dirs = hourly.optJSONArray("wind_direction_$STEERING_LEVEL")
        val idx = currentHourIndex(times)
        // optDouble yields NaN for a missing or non-numeric entry; takeIf turns that into null.
        val speed = speeds?.optDouble(idx)?.takeIf { !it.isNaN() } ?: return@withContext null
        // Wind direction is where the air comes from, so moving along this bearing from the origin
        // goes upwind; the sample points use it directly as their bearing.
        val fromDeg = dirs?.optDouble(idx)?.takeIf { !it.isNaN() } ?: return@withContext null
        val validFor = times.optString(idx)

        // 2) Conditions at the upstream sample points, one batched call.
        val samplePoints = SAMPLE_DISTANCES_KM.map { destination(origin.lat, origin.lon, fromDeg, it) }
        val batch = JSONObject().apply {
            put("latitude", JSONArray(samplePoints.map { it.first }))
            put("longitude", JSONArray(samplePoints.map { it.second }))
            put("current", JSONArray(listOf("precipitation", "cloud_cover", "weather_code")))
            put("hourly", JSONArray(listOf("cape")))
            put("forecast_days", 1)
            put("timezone", JSONArray(listOf("Asia/Karachi")))
            put("models", JSONArray(listOf("ecmwf_ifs025")))
        }
        val response = http(ApiHost.forecastUrl(), batch.toString())
        // Open-Meteo returns a bare array for multi-location requests, and a
        // single object for one point; handle both.
        val arr = runCatching { JSONArray(response) }.getOrNull() ?: JSONArray().put(JSONObject(response))
        val samples = mutableListOf<UpstreamSample>()
        // minOf copes with fewer results than points. A null entry is skipped with continue rather
        // than compacted, so index i still pairs each result with its own distance and point.
        for (i in 0 until minOf(arr.length(), samplePoints.size)) {
            val obj = arr.optJSONObject(i) ?: continue
            val cur = obj.optJSONObject("current")
            val h = obj.optJSONObject("hourly")
            // The CAPE lookup reuses the steering call's idx. Both requests ask for one day in the
            // same timezone, so the hour positions in the two hourly arrays line up.
            val cape = h?.optJSONArray("cape")
            val dist = SAMPLE_DISTANCES_KM[i]
            samples += UpstreamSample(
                distanceKm = dist,
                lat = samplePoints[i].first,
                lon = samplePoints[i].second,
                placeName = nameFor(samplePoints[i].first, samplePoints[i].second, fromDeg),
                precipitationMm = cur?.optDouble("precipitation")?.takeIf { !it.isNaN() },
                cape = cape?.optDouble(idx)?.takeIf { !it.isNaN() },
                cloudCoverPct = cur?.optDouble("cloud_cover")?.takeIf { !it.isNaN() },
                weatherCode = cur?.optInt("weather_code", -1)?.takeIf { it >= 0 },
                etaHours = if (speed > 1.0) dist / speed else null,
            )
        }
        Analysis(fromDeg, speed, samples, validFor)
    }

    /** Destination point given start, bearing (deg), and distance (km). */
    fun destination(lat: Double, lon: Double, bearingDeg: Double, distanceKm: Double): Pair<Double, Double> {
        val r = 6371.0
        val d = distanceKm / r
        val brng = Math.toRadians(bearingDeg)
        val lat1 = Math.toRadians(lat)
        val lon1 = Math.toRadians(lon)
        val lat2 = asin(sin(lat1) * cos(d) + cos(lat1) * sin(d) * cos(brng))
        val lon2 = lon1 + atan2(sin(brng) * sin(d) * cos(lat1), cos(d) - sin(lat1) * sin(lat2))
        // This brings the longitude back into [-180, 180). For example, 190 gives (190 + 540) %
        // 360 - 180 = -170.
        return Math.toDegrees(lat2) to ((Math.toDegrees(lon2) + 540) % 360 - 180)
    }

    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // Rounding can push sqrt(a) slightly above 1, which would make asin return NaN; clamping
        // prevents that.
        return 2 * r * asin(sqrt(a).coerceIn(0.0, 1.0))
    }

    /** 16-point compass name for a bearing — "air from the south-west". */
    fun compass(deg: Double): String {
        val points = listOf(
            "north", "north-north-east", "north-east", "east-north-east",
            "east", "east-south-east", "south-east", "south-south-east",
            "south", "south-south-west", "south-west", "west-south-west",
            "west", "west-north-west", "north-west", "north-north-west",
        )
        // This normalises negative bearings and rounds to the nearest 22.5° sector; % 16 folds 360
        // back to north. For example, -10 becomes 350, 350 / 22.5 = 15.56, which rounds to 16 and
        // wraps to 0, "north".
        val i = (((deg % 360) + 360) % 360 / 22.5).roundToInt() % 16
        return points[i]
    }

    internal fun nameFor(lat: Double, lon: Double, fromDeg: Double): String {
        val near = LANDMARKS
            .map { it to haversineKm(lat, lon, it.second, it.third) }
            .minByOrNull { it.second }
        // All sample points lie along the steering bearing, so the fallback phrase names that
        // direction.
        return if (near != null && near.second <= 140) near.first.first
        else "open country to the ${compass(fromDeg)}"
    }

    /**
     * This accepts either response shape and returns the first location's object. It returns null
     * if the body is neither an array nor an object.
     */
    internal fun parseFirst(body: String): JSONObject? {
        runCatching { JSONArray(body).optJSONObject(0) }.getOrNull()?.let { return it }
        return runCatching { JSONObject(body) }.getOrNull()
    }

    internal fun currentHourIndex(times: JSONArray): Int {
        // The first 13 characters of an ISO local time keep the date and hour only (up to "T14"),
        // matching hourly "time" entries. If no entry matches, index 0 is used.
        val key = LocalDateTime.now(ZoneId.of("Asia/Karachi")).withMinute(0).withSecond(0).withNano(0).toString().take(13)
        for (i in 0 until times.length()) {
            if (times.optString(i).startsWith(key)) return i
        }
        return 0
    }
}
