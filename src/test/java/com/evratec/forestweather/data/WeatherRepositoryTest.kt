package com.evratec.forestweather.data

import com.evratec.forestweather.StubRule
import com.evratec.forestweather.stubs.Scenario
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The merge of core, hazard and past payloads, and the past rain that feeds the landslide screen. */
class WeatherRepositoryTest {
    private val karachi = ZoneId.of("Asia/Karachi")
    // Wet past days, and 1.5 mm/h over the first twelve hours of tomorrow.
    @get:Rule val stub = StubRule(Scenario(pastRainMmPerHour = 0.5, rainMmPerHour = 1.5,
        fromHour = 24 - LocalTime.now(karachi).hour, hours = 12))

    @Test fun pastHoursComeFirstAndSumToTheAntecedentRain() = runBlocking {
        val fc = WeatherRepository().forecast(Places.default)
        val today = LocalDate.now(karachi).toString()
        assertEquals(WeatherRepository.PAST_DAYS * 24, fc.pastHours.size)
        assertTrue(fc.pastHours.all { it.timeIso < today })
        assertEquals("${today}T00:00", fc.hours.first().timeIso)
        assertEquals(WeatherRepository.EXTENDED_DAYS * 24, fc.hours.size)
        // The past payload is ECMWF's alone; the forecast hours keep all six models.
        assertEquals(1, fc.pastHours[0].values[WxVar.PRECIPITATION]!!.contributing)
        assertEquals(6, fc.hours[0].values[WxVar.PRECIPITATION]!!.contributing)
        assertEquals(0.5 * 24 * WeatherRepository.PAST_DAYS, fc.antecedentRainMm()!!, 1e-6)

        val tomorrow = Daily.summarise(fc)[1]
        assertNotNull(tomorrow.landslide!!.soilMoisture)
        assertTrue(tomorrow.landslide!!.escalatedByAntecedent)
        assertEquals(LandslideRisk.Level.HIGH, tomorrow.landslide!!.rainfallOnlyLevel)
    }
}
