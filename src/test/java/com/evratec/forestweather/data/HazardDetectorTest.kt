/*
 * Checks HazardDetector.detect against hand-built forecasts. hourly() puts one hour at 12:00, two
 * hours after a fixed 10:00 clock, and picks out the single alert of one type. daily() pairs a
 * single 10 °C hour at the clock time with DaySummary rows from day() and optional climate
 * normals. The tests pin each severity band's lower edge, the headline and detail wording, and the
 * lead-time fields. They also pin how detect merges alerts: hours before the clock are dropped,
 * each type keeps its severest then soonest alert, and the result comes back ranked.
 */
package com.evratec.forestweather.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HazardDetectorTest {
    /**
     * A fixed clock rather than the system time keeps hoursAhead and the lead-time buckets the
     * same on every run; at(h) formats same-day hours to match it, so at(12) is
     * "2030-05-01T12:00", two hours later.
     */
    private val now = "2030-05-01T10:00"
    private fun at(h: Int) = "2030-05-01T%02d:00".format(h)

    /** The single alert of [type] for one hour two hours from now, or null. */
    private fun hourly(type: HazardType, vararg vals: Pair<WxVar, Double>): HazardAlert? =
        HazardDetector.detect(forecastOf(listOf(hourOf(at(12), *vals))), emptyList(), nowIso = now)
            .singleOrNull { it.type == type }

    /**
     * Only the date, the temperatures, the landslide level and the fire danger vary; every other
     * positional field of DaySummary is fixed, and a landslide level is wrapped in an Assessment
     * carrying nothing else. d must stay between 0 and 8, since d + 1 fills a single date digit.
     */
    private fun day(d: Int = 0, tmax: Double? = null, tmin: Double? = null,
                    landslide: LandslideRisk.Level? = null, fire: FireWeather.FireDanger? = null) =
        DaySummary("2030-05-0${d + 1}", tmin, tmax, null, 0, null, null, null, null, 0.8, fire, null,
            landslide?.let { LandslideRisk.Assessment(it, null, null, emptyList(), null, false) }, null, 6, emptyList())

    /**
     * The one hourly value is a 10 °C temperature at the clock time, which meets no hourly band,
     * so any alert returned comes from the day summaries or the normals.
     */
    private fun daily(vararg days: DaySummary, normals: Climatology? = null) =
        HazardDetector.detect(forecastOf(listOf(hourOf(now, WxVar.TEMPERATURE to 10.0))), days.toList(), normals, now)

    /**
     * Precipitation bands are expected to be inclusive at their lower edge: 9.9 mm/h gives
     * nothing, 10 an ADVISORY, 20 a WATCH, 30 a WARNING and 50 an EMERGENCY, with the rate shown
     * without decimals in the headline.
     */
    @Test fun rainBands() {
        assertNull(hourly(HazardType.CLOUDBURST, WxVar.PRECIPITATION to 9.9))
        assertEquals(HazardSeverity.ADVISORY, hourly(HazardType.CLOUDBURST, WxVar.PRECIPITATION to 10.0)!!.severity)
        assertEquals(HazardSeverity.WATCH, hourly(HazardType.CLOUDBURST, WxVar.PRECIPITATION to 20.0)!!.severity)
        assertEquals(HazardSeverity.WARNING, hourly(HazardType.CLOUDBURST, WxVar.PRECIPITATION to 30.0)!!.severity)
        val a = hourly(HazardType.CLOUDBURST, WxVar.PRECIPITATION to 50.0)!!
        assertEquals(HazardSeverity.EMERGENCY, a.severity)
        assertEquals("Extremely intense rain, 50 mm/h", a.headline)
        // Unknown elevation counts as 1000 m, inside the cloudburst band; 800 m is below it.
        assertTrue(a.detail.endsWith("(grid average, so point rainfall can be higher)."))
        val unknown = HazardDetector.detect(forecastOf(listOf(hourOf(at(12), WxVar.PRECIPITATION to 50.0)), elevationM = null),
            emptyList(), nowIso = now).single()
        assertTrue(unknown.detail.endsWith("cloudbursts cluster."))
    }

    /**
     * Snowfall starts alerting at 1.0 (0.9 gives nothing) and steps through all four severities at
     * 1, 5, 15 and 30; gusts have no ADVISORY step and start straight at WATCH for 60 km/h, then
     * WARNING at 85 and EMERGENCY at 110.
     */
    @Test fun snowAndWindBands() {
        assertNull(hourly(HazardType.SNOW, WxVar.SNOWFALL to 0.9))
        assertEquals(listOf(HazardSeverity.ADVISORY, HazardSeverity.WATCH, HazardSeverity.WARNING, HazardSeverity.EMERGENCY),
            listOf(1.0, 5.0, 15.0, 30.0).map { hourly(HazardType.SNOW, WxVar.SNOWFALL to it)!!.severity })
        assertNull(hourly(HazardType.HIGH_WIND, WxVar.GUSTS to 59.0))
        assertEquals(listOf(HazardSeverity.WATCH, HazardSeverity.WARNING, HazardSeverity.EMERGENCY),
            listOf(60.0, 85.0, 110.0).map { hourly(HazardType.HIGH_WIND, WxVar.GUSTS to it)!!.severity })
        // Mean wind stands in when no gusts are given.
        assertEquals("Gusts 70 km/h", hourly(HazardType.HIGH_WIND, WxVar.WIND to 70.0)!!.headline)
    }

    /**
     * Code 99 is expected to give a hail WARNING and 96 a hail WATCH, and 96 raises no separate
     * THUNDERSTORM alert. Code 95 with CAPE 1200 yields a thunderstorm whose detail opens with the
     * CAPE figure and, with hourOf giving every model the same value, a confidence of exactly 1.0.
     * Code 66 alone is a freezing-rain WARNING.
     */
    @Test fun thunderHailAndFreezingCodes() {
        assertEquals(HazardSeverity.WARNING, hourly(HazardType.HAIL, WxVar.WEATHER_CODE to 99.0)!!.severity)
        assertEquals(HazardSeverity.WATCH, hourly(HazardType.HAIL, WxVar.WEATHER_CODE to 96.0)!!.severity)
        assertNull(hourly(HazardType.THUNDERSTORM, WxVar.WEATHER_CODE to 96.0))
        val storm = hourly(HazardType.THUNDERSTORM, WxVar.WEATHER_CODE to 95.0, WxVar.CAPE to 1200.0)!!
        assertTrue(storm.detail, storm.detail.startsWith("Lightning risk, CAPE 1200 J/kg."))
        assertEquals(1.0, storm.confidence!!, 0.0)
        // CAPE without a thunder code raises nothing.
        assertTrue(HazardDetector.detect(forecastOf(listOf(hourOf(at(12), WxVar.CAPE to 3000.0, WxVar.WEATHER_CODE to 3.0))),
            emptyList(), nowIso = now).isEmpty())
        assertEquals(HazardSeverity.WARNING, hourly(HazardType.FREEZING_RAIN, WxVar.WEATHER_CODE to 66.0)!!.severity)
    }

    /**
     * One summary per case: a 45 °C maximum is a heat-wave WARNING. The lone alert from a -1 °C
     * minimum on day index 1 is a WATCH, 24 hours ahead and still bucketed TODAY. A landslide
     * WATCH raises nothing, while ELEVATED becomes a WATCH alert. MODERATE fire danger raises
     * nothing, and EXTREME on day index 2 is an EMERGENCY.
     */
    @Test fun dailyHazards() {
        val heat = daily(day(tmax = 45.0)).single()
        assertEquals(HazardType.HEAT_WAVE to HazardSeverity.WARNING, heat.type to heat.severity)
        val frost = daily(day(), day(1, tmin = -1.0)).single()
        assertEquals(HazardSeverity.WATCH, frost.severity)
        assertEquals(LeadTime.TODAY, frost.leadTime)
        assertEquals(24, frost.hoursAhead)
        assertTrue(daily(day(landslide = LandslideRisk.Level.WATCH)).isEmpty())
        assertEquals(HazardSeverity.WATCH, daily(day(landslide = LandslideRisk.Level.ELEVATED)).single().severity)
        assertTrue(daily(day(fire = FireWeather.FireDanger.MODERATE)).isEmpty())
        assertEquals(HazardSeverity.EMERGENCY, daily(day(2, fire = FireWeather.FireDanger.EXTREME)).single().severity)
    }

    /**
     * The normals are keyed by month-day, so "05-01" matches day()'s date. 38 °C against a normal
     * 33 is +5.0 °C and rated WARNING. The same 38 °C without normals is only an ADVISORY, so the
     * anomaly lifts the severity.
     */
    @Test fun climatologyTurnsHeatIntoAnAnomaly() {
        val normals = Climatology(0.0, 0.0, mapOf("05-01" to 33.0), mapOf("05-01" to 12.0), 15, 0L)
        val a = daily(day(tmax = 38.0, tmin = 12.0), normals = normals).single()
        assertEquals(HazardSeverity.WARNING, a.severity)
        assertEquals("Heat wave, 38 C (+5.0 C vs normal 33)", a.headline)
        assertEquals(HazardSeverity.ADVISORY, daily(day(tmax = 38.0)).single().severity)
    }

    @Test fun keepsTheSeverestThenSoonestPerTypeAndSkipsThePast() {
        // Gusts are 120 at 09:00, 70 at 10:00 and 11:00, and 90 from 12:00 to 14:00. The 09:00
        // hour is before the clock and dropped, 70 is a WATCH and 90 a WARNING. The kept alert is
        // therefore the WARNING at the first of its three hours: 12:00, two hours ahead, IMMINENT.
        val hours = (9..14).map { h -> hourOf(at(h), WxVar.GUSTS to when (h) { 9 -> 120.0; 10, 11 -> 70.0; else -> 90.0 }) }
        val out = HazardDetector.detect(forecastOf(hours), emptyList(), nowIso = now)
        val wind = out.single()
        assertEquals(HazardSeverity.WARNING, wind.severity)
        assertEquals(at(12), wind.startIso)
        assertEquals(2, wind.hoursAhead)
        assertEquals(LeadTime.IMMINENT, wind.leadTime)
        // Ranking across sources: the 55 mm/h rain is an EMERGENCY by the bands above and comes
        // first, the 65 km/h gust is a WATCH and comes last, and the VERY_HIGH fire day is
        // expected between them.
        val ranked = HazardDetector.detect(forecastOf(listOf(hourOf(at(11), WxVar.GUSTS to 65.0, WxVar.PRECIPITATION to 55.0))),
            listOf(day(fire = FireWeather.FireDanger.VERY_HIGH)), nowIso = now)
        assertEquals(listOf(HazardType.CLOUDBURST, HazardType.FIRE, HazardType.HIGH_WIND), ranked.map { it.type })
    }
}
