/*
 * Checks Daily.summarise, which groups forecast hours into per-date DaySummary rows, and
 * Daily.representativeHour, which picks the hour shown for a day. The day helper builds a summary
 * with only its date and hours set.
 */
package com.evratec.forestweather.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DailyTest {
    private fun day(date: String, hours: List<ForecastHour>) =
        DaySummary(date, null, null, null, 0, null, null, null, null, null, null, null, null, null, 0, hours)

    @Test fun summariseRollsHoursUpByDate() {
        val hours = listOf(
            hourOf("2030-05-01T03:00", WxVar.TEMPERATURE to 5.0, WxVar.PRECIPITATION to 0.05, WxVar.WEATHER_CODE to 45.0),
            hourOf("2030-05-01T12:00", WxVar.TEMPERATURE to 15.0, WxVar.PRECIPITATION to 0.2, WxVar.WEATHER_CODE to 1.0,
                WxVar.HUMIDITY to 40.0),
            hourOf("2030-05-01T18:00", WxVar.TEMPERATURE to 11.0, WxVar.PRECIPITATION to 2.0, WxVar.WEATHER_CODE to 61.0,
                WxVar.HUMIDITY to 60.0),
            hourOf("2030-05-02T12:00", WxVar.TEMPERATURE to 9.0, models = 2),
        )
        // The hours go in reversed, yet the days still come out in date order.
        val days = Daily.summarise(forecastOf(hours.reversed()))
        assertEquals(listOf("2030-05-01", "2030-05-02"), days.map { it.dateIso })
        val d = days[0]
        assertEquals(5.0, d.tempMin!!, 0.0); assertEquals(15.0, d.tempMax!!, 0.0)
        // The total is 0.05 + 0.2 + 2.0 = 2.25 mm, yet only two hours count as precipitation
        // hours, so 0.05 falls below the wet threshold. Humidity averages only the hours that
        // report it: (40 + 60) / 2 = 50.
        assertEquals(2.25, d.precipTotalMm!!, 1e-9)
        assertEquals(2, d.precipHours)
        assertEquals(1.0, d.rainChance!!, 0.0)
        assertEquals(50.0, d.humidityMean!!, 0.0)
        // 18:00 is daytime and outranks 12:00; the 03:00 fog is ignored.
        assertEquals(61, d.conditionCode)
        // The first day's hours use hourOf's six models, and the second day's hour was built with
        // two. A day with no precipitation values gets null, not zero.
        assertEquals(6, d.contributingModels)
        assertEquals(2, days[1].contributingModels)
        assertNull(days[1].precipTotalMm)
        assertEquals(LandslideRisk.Level.LOW, d.landslide!!.level)
    }

    @Test fun representativeHourPicksNoonOrTheNextHourToday() {
        val other = listOf("2030-05-01T06:00", "2030-05-01T12:00", "2030-05-01T13:00").map { ForecastHour(it, emptyMap()) }
        // For a date other than today, 12:00 is chosen. Without 12:00, 06:00 is picked over 13:00,
        // and an empty day gives null.
        assertEquals("2030-05-01T12:00", Daily.representativeHour(day("2030-05-01", other))!!.timeIso)
        assertEquals("2030-05-01T06:00", Daily.representativeHour(day("2030-05-01", listOf(other[0], other[2])))!!.timeIso)
        assertNull(Daily.representativeHour(day("2030-05-01", emptyList())))

        // For today in Asia/Karachi, the first hour not before now is expected, or the last hour
        // once all have passed. These checks read the wall clock.
        val now = LocalDateTime.now(ZoneId.of("Asia/Karachi"))
        val today = LocalDate.now(ZoneId.of("Asia/Karachi")).toString()
        val all = (0..23).map { ForecastHour("%sT%02d:00".format(today, it), emptyMap()) }
        val expected = all.firstOrNull { !LocalDateTime.parse(it.timeIso).isBefore(now) } ?: all.last()
        assertEquals(expected.timeIso, Daily.representativeHour(day(today, all))!!.timeIso)
        // Keeps only the hours before the current one. At midnight there are none, so that
        // assertion is skipped.
        val passed = all.take(now.hour.coerceAtLeast(1))
        if (now.hour >= 1) assertEquals(passed.last().timeIso, Daily.representativeHour(day(today, passed))!!.timeIso)
    }
}
