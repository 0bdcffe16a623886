/*
 * STAND-IN, not the real weather service. The app's forecast, elevation and archive endpoints
 * (ApiHost, WeatherRepository, GridRepository, UpstreamWatch) can't be reached from here, so this
 * small JDK HTTP server on 127.0.0.1 answers the same requests. Written from the app's own callers:
 * every value is computed from the request (coordinates over a smooth terrain field, hour of day,
 * date, a small bias per model so the models disagree) and from a [Scenario] that a run can set,
 * so that dry weather and each hazard can be produced. Point the app at it with [pointAppHere]
 * (the system properties forestweather.primary / .fallback / .archive).
 */
package com.evratec.forestweather.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the weather does inside a window of hours counted from the current hour
 * ([fromHour] until [fromHour] + [hours]), on top of the calm baseline; [pastRainMmPerHour] wets
 * every hour before today. System properties `stub.rain`, `stub.gust`, `stub.tempShift`,
 * `stub.snow`, `stub.cape`, `stub.code`, `stub.from`, `stub.hours`, `stub.pastRain` set it for a run.
 */
data class Scenario(
    val rainMmPerHour: Double = 0.0,
    val gustKmh: Double = 0.0,
    val tempShiftC: Double = 0.0,
    val snowCmPerHour: Double = 0.0,
    val capeJkg: Double = 0.0,
    val weatherCode: Int? = null,
    val fromHour: Int = 0,
    val hours: Int = 24,
    val pastRainMmPerHour: Double = 0.0,
) {
    companion object {
        private fun num(k: String) = System.getProperty("stub.$k")?.toDoubleOrNull()
        fun fromSystemProperties() = Scenario(
            num("rain") ?: 0.0, num("gust") ?: 0.0, num("tempShift") ?: 0.0, num("snow") ?: 0.0,
            num("cape") ?: 0.0, num("code")?.toInt(), num("from")?.toInt() ?: 0,
            num("hours")?.toInt() ?: 24, num("pastRain") ?: 0.0,
        )
    }
}

class WeatherStub(port: Int = 0) {
    @Volatile var scenario = Scenario()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): WeatherStub {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> answer(ex) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Points the app's ApiHost at this stand-in. */
    fun pointAppHere(): WeatherStub {
        listOf("primary", "fallback", "archive").forEach { System.setProperty("forestweather.$it", url) }
        return this
    }

    private class BadRequest(message: String) : Exception(message)

    private fun answer(ex: HttpExchange) {
        val (code, body) = try {
            val q = query(ex.requestURI.rawQuery)
            200 to when ("${ex.requestMethod} ${ex.requestURI.path}") {
                "GET /v1/forecast" -> point(q.num("latitude"), q.num("longitude"), q.list("models"),
                    q.list("hourly"), q.list("current"), emptyList(), q.zone(), q["past_days"]?.toInt() ?: 0,
                    q["forecast_days"]?.toInt() ?: 7).toString()
                "POST /v1/forecast" -> post(JSONObject(ex.requestBody.bufferedReader().readText()))
                "GET /v1/elevation" -> {
                    val lats = q.list("latitude").map { it.toDouble() }
                    val lons = q.list("longitude").map { it.toDouble() }
                    if (lats.isEmpty() || lats.size != lons.size) throw BadRequest("latitude and longitude must pair up")
                    // Heights come from the elevation() formula in this stub, whereas a real
                    // elevation service returns heights from terrain data.
                    JSONObject().put("elevation", JSONArray(lats.zip(lons) { a, b -> round2(elevation(a, b)) })).toString()
                }
                "GET /v1/archive" -> archive(q).toString()
                else -> throw BadRequest("No such endpoint: ${ex.requestMethod} ${ex.requestURI.path}")
            }
        } catch (e: Exception) {
            400 to JSONObject().put("error", true).put("reason", e.message ?: e.javaClass.simpleName).toString()
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun Map<String, String>.num(k: String) = this[k]?.toDoubleOrNull() ?: throw BadRequest("Parameter $k is required")
    private fun Map<String, String>.list(k: String) = this[k]?.split(",")?.filter { it.isNotBlank() }.orEmpty()
    private fun Map<String, String>.zone(): ZoneId = zoneOf(this["timezone"] ?: "GMT")
    private fun zoneOf(id: String) = runCatching { ZoneId.of(id) }.getOrElse { throw BadRequest("Invalid timezone $id") }

    private fun post(body: JSONObject): String {
        fun strings(k: String): List<String> = body.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.getString(it) } }
            ?: body.optString(k).split(",").filter { it.isNotBlank() }
        val lats = body.optJSONArray("latitude") ?: throw BadRequest("latitude is required")
        val lons = body.optJSONArray("longitude") ?: throw BadRequest("longitude is required")
        if (lats.length() != lons.length() || lats.length() == 0) throw BadRequest("latitude and longitude must pair up")
        val zone = zoneOf(strings("timezone").firstOrNull() ?: "GMT")
        val points = (0 until lats.length()).map { i ->
            point(lats.getDouble(i), lons.getDouble(i), strings("models"), strings("hourly"), strings("current"),
                strings("daily"), zone, body.optInt("past_days", 0), body.optInt("forecast_days", 7))
        }
        return if (points.size == 1) points[0].toString() else JSONArray(points).toString()
    }

    /** One location's answer, the shape of a forecast response. */
    private fun point(
        lat: Double, lon: Double, models: List<String>, hourly: List<String>, current: List<String>,
        daily: List<String>, zone: ZoneId, pastDays: Int, forecastDays: Int,
    ): JSONObject {
        if (forecastDays !in 0..16 || pastDays !in 0..92) throw BadRequest("forecast_days or past_days out of range")
        val now = LocalDateTime.now(zone)
        val start = now.toLocalDate().minusDays(pastDays.toLong()).atStartOfDay()
        val times = (0 until (pastDays + forecastDays) * 24).map { start.plusHours(it.toLong()) }
        val out = JSONObject().put("latitude", snap(lat)).put("longitude", snap(lon))
            .put("elevation", round2(elevation(lat, lon))).put("timezone", zone.id)
        if (current.isNotEmpty()) {
            val t = now.withMinute(now.minute / 15 * 15).withSecond(0).withNano(0)
            val c = JSONObject().put("time", fmt(t)).put("interval", 900)
            current.forEach { v -> c.put(v, round2(value(v, lat, lon, t, 0.0, now))) }
            out.put("current", c)
        }
        if (hourly.isNotEmpty()) {
            val h = JSONObject().put("time", JSONArray(times.map(::fmt)))
            val units = JSONObject().put("time", "iso8601")
            val named = if (models.size > 1) models else listOf(models.firstOrNull() ?: "best_match")
            for (v in hourly) for (m in named) {
                val key = if (models.size > 1) "${v}_$m" else v
                h.put(key, JSONArray(times.map { round2(value(v, lat, lon, it, bias(m), now)) }))
                units.put(key, unit(v))
            }
            out.put("hourly", h).put("hourly_units", units)
        }
        if (daily.isNotEmpty()) {
            val days = times.groupBy { it.toLocalDate() }
            val d = JSONObject().put("time", JSONArray(days.keys.map { it.toString() }))
            for (v in daily) {
                val base = v.substringBeforeLast("_")
                d.put(v, JSONArray(days.values.map { hours ->
                    val xs = hours.map { value(base, lat, lon, it, 0.0, now) }
                    round2(when (v.substringAfterLast("_")) {
                        "sum" -> xs.sum(); "max" -> xs.max(); "min" -> xs.min()
                        else -> throw BadRequest("Cannot answer daily variable $v")
                    })
                }))
            }
            out.put("daily", d)
        }
        return out
    }

    /** Daily highs and lows of the calm climate, one value per date. */
    private fun archive(q: Map<String, String>): JSONObject {
        val lat = q.num("latitude"); val lon = q.num("longitude")
        val start = LocalDate.parse(q["start_date"] ?: throw BadRequest("start_date is required"))
        val end = LocalDate.parse(q["end_date"] ?: throw BadRequest("end_date is required"))
        val dates = generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.toList()
        val d = JSONObject().put("time", JSONArray(dates.map { it.toString() }))
        for (v in q.list("daily")) {
            val hour = when (v) {
                "temperature_2m_max" -> 15; "temperature_2m_min" -> 3
                else -> throw BadRequest("Cannot answer daily variable $v")
            }
            // Only the two temperature extremes are answered, taken from the climateTemp formula
            // at 15:00 and 03:00; a real archive service returns recorded values and accepts many
            // more daily variables.
            d.put(v, JSONArray(dates.map { round2(climateTemp(lat, lon, it.atTime(hour, 0))) }))
        }
        return JSONObject().put("latitude", snap(lat)).put("longitude", snap(lon))
            .put("elevation", round2(elevation(lat, lon))).put("timezone", q["timezone"] ?: "GMT").put("daily", d)
    }

    /** Smooth terrain: rising to the north-east, with ridges about 5 km apart. */
    fun elevation(lat: Double, lon: Double): Double =
        (200.0 + 400.0 * (lat - 32.8) + 250.0 * sin(lat * 140.0) * cos(lon * 125.0)).coerceAtLeast(50.0)

    private fun diurnal(t: LocalDateTime) = sin(2 * PI * (t.hour + t.minute / 60.0 - 9) / 24)

    private fun climateTemp(lat: Double, lon: Double, t: LocalDateTime) =
        24.0 - 9.0 * cos(2 * PI * (t.dayOfYear - 15) / 365.25) - 6.5 * elevation(lat, lon) / 1000 + 6.0 * diurnal(t)

    /** Each model's own small, steady offset, -1..1. */
    private fun bias(model: String) = (abs(model.hashCode()) % 9 - 4) / 4.0

    /**
     * All values here are computed from a formula, the Scenario and the clock rather than from
     * model output; the only disagreement between models is the fixed offset bias() derives from
     * each model name.
     */
    private fun value(v: String, lat: Double, lon: Double, t: LocalDateTime, bias: Double, now: LocalDateTime): Double {
        val s = scenario
        val ahead = java.time.Duration.between(now.withMinute(0).withSecond(0).withNano(0), t).toHours()
        val on = ahead >= s.fromHour && ahead < s.fromHour + s.hours
        val elev = elevation(lat, lon)
        val temp = climateTemp(lat, lon, t) + (if (on) s.tempShiftC else 0.0) + bias * 0.5
        val rain = when {
            on && s.rainMmPerHour > 0 -> s.rainMmPerHour * (1 + bias * 0.05)
            t.toLocalDate() < now.toLocalDate() -> s.pastRainMmPerHour
            else -> 0.0
        }
        val snow = if (on) s.snowCmPerHour else 0.0
        val wind = (6.0 + elev / 400 + 3.0 * diurnal(t) + bias).coerceAtLeast(0.0)
        val cloud = if (rain > 0 || snow > 0) 95.0 else (30.0 + 25.0 * sin(t.dayOfYear * 0.7) + 5 * bias).coerceIn(0.0, 100.0)
        return when (v) {
            "temperature_2m" -> temp
            "apparent_temperature" -> temp - 0.1 * wind
            "relative_humidity_2m" -> (62.0 - 15.0 * diurnal(t) + (if (rain > 0) 25.0 else 0.0) -
                2.0 * (if (on) s.tempShiftC else 0.0) + 2 * bias).coerceIn(5.0, 100.0)
            "precipitation", "rain" -> rain
            "snowfall" -> snow
            "wind_speed_10m" -> wind
            "wind_gusts_10m" -> wind * 1.7 + (if (on) s.gustKmh else 0.0)
            "cloud_cover" -> cloud
            "weather_code" -> (s.weatherCode?.takeIf { on } ?: when {
                snow >= 2 -> 75; snow > 0 -> 71
                rain >= 7.6 -> 65; rain >= 2.5 -> 63; rain > 0 -> 61
                cloud > 80 -> 3; cloud > 50 -> 2; cloud > 20 -> 1; else -> 0
            }).toDouble()
            "cape" -> if (on && s.capeJkg > 0) s.capeJkg else 60.0 + 40.0 * diurnal(t) + 10 * bias
            "freezing_level_height" -> (elev + temp / 0.0065).coerceAtLeast(0.0)
            "total_column_integrated_water_vapour" -> 12.0 + 1.5 * rain + bias
            "soil_moisture_0_to_7cm" -> (0.2 + (if (s.pastRainMmPerHour > 0) 0.15 else 0.0) + 0.005 * rain).coerceAtMost(0.5)
            "surface_pressure" -> 1013.25 * exp(-elev / 8400)
            "is_day" -> if (t.hour in 6..17) 1.0 else 0.0
            "wind_speed_700hPa" -> 30.0 + 10.0 * sin(t.dayOfYear * 0.3) + (if (on) s.gustKmh * 0.3 else 0.0) + bias
            "wind_direction_700hPa" -> 250.0 + 5 * bias
            else -> throw BadRequest("Cannot answer variable $v")
        }
    }

    private fun unit(v: String) = when {
        v.startsWith("temperature") || v == "apparent_temperature" -> "°C"
        v.startsWith("wind_speed") || v.startsWith("wind_gusts") -> "km/h"
        v.startsWith("wind_direction") -> "°"
        v == "relative_humidity_2m" || v == "cloud_cover" -> "%"
        v == "snowfall" -> "cm"
        v == "cape" -> "J/kg"
        v == "freezing_level_height" -> "m"
        v == "soil_moisture_0_to_7cm" -> "m³/m³"
        v == "weather_code" -> "wmo code"
        else -> "mm"
    }

    private fun fmt(t: LocalDateTime) = t.format(TIME)
    private fun snap(x: Double) = (x * 20).roundToInt() / 20.0
    private fun round2(x: Double) = (x * 100).roundToInt() / 100.0

    companion object {
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

        /** Runs the stand-in on its own: port from the first argument (default 8089). */
        @JvmStatic fun main(args: Array<String>) {
            val stub = WeatherStub(args.firstOrNull()?.toInt() ?: 8089).start()
            stub.scenario = Scenario.fromSystemProperties()
            println("Weather stand-in on ${stub.url}")
        }
    }
}
