/*
 * Pins exact outputs of small helpers: UpstreamWatch geometry, place naming, JSON parsing and
 * headline text, plus CurrentConditions age and LeadTime buckets. It also covers WeatherCodes,
 * Format and ForecastCache.describeAge text, and the bounds from Scale.of. Each test builds its
 * inputs directly and shares only the sample() factory, so a change to any wording or threshold
 * fails here with the expected string shown.
 */
package com.evratec.forestweather.data

import com.evratec.forestweather.data.UpstreamWatch.UpstreamSample
import com.evratec.forestweather.ui.Format
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Upstream geometry and wording, current-conditions age, lead times, weather codes, formatting fall-backs and the map scale. */
class UpstreamFormatTest {
    /**
     * Every sample is named Peshawar at the same position; rain, CAPE and code are optional, and
     * the arrival time defaults to distance over 20, so 160 km gives 8 hours.
     */
    private fun sample(km: Double, rain: Double? = null, cape: Double? = null, code: Int? = null, eta: Double? = km / 20) =
        UpstreamSample(km, 0.0, 0.0, "Peshawar", rain, cape, null, code, eta)

    /**
     * 111.19 km due north of 34° N lands on 35° N at the same longitude, and 222.39 km east of
     * 179° E crosses the antimeridian to -179°. compass normalises bearings, so -10 and 350 are
     * north and 11.25 is already north-north-east. nameFor gives Peshawar for a point near it and
     * "open country to the" plus the compass name for a remote one. parseFirst reads the first
     * object of a JSON array and gives null for text that is not JSON.
     */
    @Test fun destinationCompassAndNames() {
        val (lat, lon) = UpstreamWatch.destination(34.0, 73.0, 0.0, 111.19)
        assertEquals(35.0, lat, 0.001); assertEquals(73.0, lon, 1e-9)
        assertEquals(-179.0, UpstreamWatch.destination(0.0, 179.0, 90.0, 222.39).second, 0.001)
        assertEquals(listOf("north", "north", "north-north-east", "west-south-west", "south"),
            listOf(-10.0, 350.0, 11.25, 247.0, 180.0).map { UpstreamWatch.compass(it) })
        assertEquals("Peshawar", UpstreamWatch.nameFor(34.2, 71.8, 270.0))
        assertEquals("open country to the south-west", UpstreamWatch.nameFor(27.0, 62.0, 225.0))
        assertEquals(1.0, UpstreamWatch.parseFirst("[{\"a\":1}]")!!.getInt("a").toDouble(), 0.0)
        assertNull(UpstreamWatch.parseFirst("nope"))
    }

    /**
     * The flow comes from 250°, named west-south-west, and 4.9 km/h already counts as nearly calm.
     * A sample with 0.29 mm of rain counts as dry, while 0.3 counts as rain. Given a 380 km rain
     * sample and a 160 km thunder sample, the headline describes the 160 km storm. An arrival of
     * 30 hours reads "more than a day out", and an unknown arrival reads "moving this way".
     */
    @Test fun headlineWording() {
        fun headline(speed: Double, vararg s: UpstreamSample) =
            UpstreamWatch.Analysis(250.0, speed, s.toList(), "t").headline()
        assertTrue(headline(4.9, sample(80.0, rain = 5.0)).startsWith("The steering flow is nearly calm"))
        assertEquals("Nothing significant upwind within 520 km. The air arriving from the west-south-west over the next day or so is dry.",
            headline(20.0, sample(80.0, rain = 0.29)))
        assertEquals("Thunderstorms and rain 160 km to the west-south-west over Peshawar, about 2 hours away on a 80 km/h flow.",
            headline(80.0, sample(380.0, rain = 1.0), sample(160.0, rain = 1.0, code = 95, eta = 2.0)))
        val unstable = headline(20.0, sample(260.0, cape = 800.0, eta = 17.0))
        assertTrue(unstable, unstable.startsWith("Unstable, storm-prone air 260 km") && "around 18 hours away" in unstable)
        assertTrue(headline(20.0, sample(80.0, rain = 0.3, eta = 5.0)).startsWith("Rain 80 km to the west-south-west over Peshawar, roughly 5 hours away"))
        assertTrue(headline(20.0, sample(520.0, rain = 1.0, eta = 30.0)).contains("more than a day out"))
        assertTrue(headline(20.0, sample(520.0, rain = 1.0, eta = null)).contains("moving this way"))
    }

    /**
     * A reading's local time is read in Asia/Karachi, with a 900 s interval. At 35 minutes old it
     * is still fresh, and at 36 it is stale. A reading from the future counts as 0 minutes old,
     * and with a 90 s interval 8 minutes is already stale. A time string carrying an offset is
     * expected never to count as stale.
     */
    @Test fun currentConditionsAgeAndStaleness() {
        fun reading(time: String, interval: Int = 900) =
            CurrentConditions(time, interval, null, null, null, null, null, null, null, null, true, 0L)
        val obs = java.time.LocalDateTime.of(2030, 5, 1, 10, 0)
        val obsMs = obs.atZone(java.time.ZoneId.of("Asia/Karachi")).toInstant().toEpochMilli()
        val r = reading(obs.toString())
        assertEquals(35, r.ageMinutes(obsMs + 35 * 60_000))
        assertFalse(r.isStale(obsMs + 35 * 60_000))
        assertTrue(r.isStale(obsMs + 36 * 60_000))
        assertEquals(0, r.ageMinutes(obsMs - 60_000))
        assertFalse(reading("2030-05-01T10:00+05:00").isStale(obsMs + 999 * 60_000))
        assertTrue(reading(obs.toString(), interval = 90).isStale(obsMs + 8 * 60_000))
    }

    /**
     * Expected buckets by hours ahead: -3 and 1 are NOW, 3 IMMINENT, 12 SOON, 24 TODAY, 48
     * TOMORROW, and both 168 and 500 OUTLOOK, so past hours fold into NOW and nothing lies beyond
     * OUTLOOK.
     */
    @Test fun leadTimeBuckets() {
        assertEquals(listOf(LeadTime.NOW, LeadTime.NOW, LeadTime.IMMINENT, LeadTime.SOON, LeadTime.TODAY,
            LeadTime.TOMORROW, LeadTime.OUTLOOK, LeadTime.OUTLOOK),
            listOf(-3, 1, 3, 12, 24, 48, 168, 500).map { LeadTime.forHoursAhead(it) })
    }

    /**
     * A null code reads "--" and an unlisted one "Unknown (n)"; 96 counts as both hail and thunder
     * but 95 not as hail, and null is never snow.
     */
    @Test fun weatherCodes() {
        assertEquals("--", WeatherCodes.describe(null))
        assertEquals("Unknown (5)", WeatherCodes.describe(5))
        assertEquals("Severe thunderstorm with hail", WeatherCodes.describe(99))
        assertTrue(WeatherCodes.isHail(96) && WeatherCodes.isThunder(96) && !WeatherCodes.isHail(95))
        assertTrue(WeatherCodes.isSnow(86) && WeatherCodes.isFreezing(67))
        assertFalse(WeatherCodes.isSnow(null))
    }

    /**
     * Unparseable input comes back unchanged rather than throwing, including a month-13 date, and
     * isToday is false for it. pct takes a fraction (0.456 gives 46%), while percentPoint takes a
     * percentage (45.6 gives 46%); temp rounds 12.6 to 13°. clockTime(0) is expected as 05:00,
     * epoch zero at UTC+5. describeAge rounds down to whole hours, so 119 minutes is 1 hour and
     * 299 is 4 hours.
     */
    @Test fun formatFallsBackInsteadOfThrowing() {
        assertEquals("10:00", Format.hourLabel("2030-05-01T10:00"))
        assertEquals("10:00+05:00", Format.hourLabel("2030-05-01T10:00+05:00"))
        assertEquals("garbage", Format.hourLabel("garbage"))
        assertEquals("Wed", Format.dayShort("2030-05-01"))
        assertEquals("Wednesday 1 May", Format.dayLong("2030-05-01"))
        assertEquals("2030-13-01", Format.dayShort("2030-13-01"))
        assertFalse(Format.isToday("bad"))
        assertEquals(listOf("--", "46%", "46%", "±2.0 mm", "13°", "12.3°C"), listOf(Format.temp(null), Format.pct(0.456),
            Format.percentPoint(45.6), Format.signed(2.0, "mm"), Format.temp(12.6), Format.tempPrecise(12.34)))
        assertEquals("05:00", Format.clockTime(0L))
        assertEquals("just now", ForecastCache.describeAge(0))
        assertEquals(listOf("59 min ago", "1 hour ago", "4 hours ago", "over a day ago"),
            listOf(59L, 119L, 299L, 1440L).map { ForecastCache.describeAge(it) })
    }

    /**
     * A rain layer whose only point has no rain is flat with the default 0 to 1 range, and
     * temperatures of 10 and 10.9 are too close to spread. Temperatures 8 and 20 are widened to 6
     * and 22, and -29 and 49 to -30 and 50. Rain keeps its own 2 to 12 and skips null points.
     * position maps linearly, (7 - 2) / 10 = 0.5, and clamps values above max to 1.
     */
    @Test fun mapScaleFromTheLoadedPoints() {
        fun point(t: Double?, rain: Double? = null) =
            GridPoint(34.0, 73.0, 34.0, 73.0, null, t, null, null, null, null, null, rain, null, null)
        val empty = Scale.of(MapLayer.RAIN, listOf(point(1.0)))
        assertTrue(empty.flat); assertEquals(0.0 to 1.0, empty.min to empty.max)
        assertTrue(Scale.of(MapLayer.TEMPERATURE, listOf(point(10.0), point(10.9))).flat)
        val t = Scale.of(MapLayer.TEMPERATURE, listOf(point(8.0), point(20.0)))
        assertEquals(6.0 to 22.0, t.min to t.max); assertFalse(t.flat)
        val cold = Scale.of(MapLayer.TEMPERATURE, listOf(point(-29.0), point(49.0)))
        assertEquals(-30.0 to 50.0, cold.min to cold.max)
        val rain = Scale.of(MapLayer.RAIN, listOf(point(null, 2.0), point(null, 12.0), point(null, null)))
        assertEquals(2.0 to 12.0, rain.min to rain.max)
        assertEquals(0.5, rain.position(7.0), 1e-9)
        assertEquals(1.0, rain.position(50.0), 0.0)
    }
}
