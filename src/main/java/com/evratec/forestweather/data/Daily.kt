package com.evratec.forestweather.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Collapses the hourly [Forecast] into per-day [DaySummary] rows.
 */
object Daily {

    fun summarise(forecast: Forecast): List<DaySummary> {
        // Antecedent rain and soil moisture come from the whole forecast once, and every day gets
        // the same values. Soil is read from the first hour only.
        val antecedent = forecast.antecedentRainMm()
        val currentSoil = forecast.hours.firstOrNull()?.mean(WxVar.SOIL_MOISTURE)
        // ISO dates sort as text in calendar order, so the sorted keys give the days oldest first.
        return forecast.hours
            .groupBy { it.timeIso.substringBefore("T") }   // local date
            .toSortedMap()
            .map { (date, hours) ->
                summariseDay(date, hours, antecedent, currentSoil, forecast.terrain)
            }
    }

    private fun summariseDay(
        date: String,
        hours: List<ForecastHour>,
        antecedent: Double?,
        soil: Double?,
        terrain: TerrainProfile?,
    ): DaySummary {
        fun vals(v: WxVar) = hours.mapNotNull { it.mean(v) }

        val temps = vals(WxVar.TEMPERATURE); val precip = vals(WxVar.PRECIPITATION)
        val wind = vals(WxVar.WIND);         val gust = vals(WxVar.GUSTS)
        val rh = vals(WxVar.HUMIDITY)
        val agree = hours.mapNotNull { Blend.overallAgreement(it) }
        val rainVotes = hours.mapNotNull { Blend.precipitationVote(it) }  // model "chance of rain"

        // Hour with the highest fire danger of the day, paired with its rating.
        val fireDanger = hours.mapNotNull { h ->
            FireWeather.dangerFor(h)?.let { h to it }
        }.maxByOrNull { it.second }

        val landslide = LandslideRisk.evaluate(
            hourlyPrecipMm = hours.map { it.mean(WxVar.PRECIPITATION) ?: 0.0 },
            times = hours.map { it.timeIso },
            antecedent7dMm = antecedent,
            soilMoisture = soil,
            terrain = terrain,
        )

        // Representative condition: most-severe weather code occurring during the DAYTIME
        // hours (8am-6pm), so a clear afternoon isn't labelled by an overnight fog/rain hour.
        // Falls back to all hours if there's no daytime data.
        val daytimeHours = hours.filter {
            // An hour that can't be parsed counts as noon, so it stays in the daytime set. 8..18
            // is inclusive, so 18:00 counts as daytime.
            val h = it.timeIso.substringAfter("T").substringBefore(":").toIntOrNull() ?: 12
            h in 8..18
        }.ifEmpty { hours }
        val code = daytimeHours.mapNotNull { it.severestCode() }
            .maxByOrNull { WeatherSeverityRank.of(it) }
        // This is the largest temperature source count over the day's hours, or 0 if none is
        // reported.
        val total = hours.maxOfOrNull { it.values[WxVar.TEMPERATURE]?.contributing ?: 0 } ?: 0

        return DaySummary(
            dateIso = date,
            tempMin = temps.minOrNull(),
            tempMax = temps.maxOrNull(),
            precipTotalMm = if (precip.isEmpty()) null else precip.sum(),
            precipHours = precip.count { it >= 0.1 },   // # of hours ≥0.1mm = "X hours of rain"
            rainChance = rainVotes.maxOrNull(),
            windMaxKmh = wind.maxOrNull(),
            gustMaxKmh = gust.maxOrNull(),
            humidityMean = if (rh.isEmpty()) null else rh.sum() / rh.size,
            agreement = if (agree.isEmpty()) null else agree.sum() / agree.size,
            worstFireDanger = fireDanger?.second,
            worstFireHour = fireDanger?.first,
            landslide = landslide,
            conditionCode = code,
            contributingModels = total,
            hours = hours,
        )
    }

    /**
     * The single hour that best represents "conditions right now" for a day's summary card.
     *  - For TODAY: the next hour on/after `now`, so the card doesn't keep showing "6am — Clear
     *    sky" from early this morning. If the whole day is already over, fall back to the last
     *    hour of the day.
     *  - For any other day: noon, or the first hour if there is no noon slot.
     *  - An empty day has no representative hour.
     */
    fun representativeHour(day: DaySummary): ForecastHour? {
        if (day.hours.isEmpty()) return null
        // "Now" uses this fixed zone, not the device zone, so "today" follows that zone's
        // calendar.
        val now = LocalDateTime.now(ZoneId.of("Asia/Karachi"))
        if (isSameDay(day.dateIso, now)) {
            // The first hour at/after "now".
            day.hours.firstOrNull {
                // An hour equal to now counts. At 13:20 the 13:00 slot is skipped and 14:00 is
                // chosen. An unparseable timestamp never matches.
                runCatching { !LocalDateTime.parse(it.timeIso).isBefore(now) }.getOrDefault(false)
            }?.let { return it }
            return day.hours.last()   // all hours already passed today
        }
        // This matches only timestamps written exactly as "T12:00". A form with seconds falls back
        // to the first hour.
        return day.hours.firstOrNull { it.timeIso.endsWith("T12:00") } ?: day.hours.first()
    }

    private fun isSameDay(dateIso: String, now: LocalDateTime): Boolean =
        runCatching { LocalDate.parse(dateIso) == now.toLocalDate() }.getOrDefault(false)
}
