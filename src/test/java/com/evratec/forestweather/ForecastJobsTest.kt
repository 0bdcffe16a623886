package com.evratec.forestweather

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evratec.forestweather.stubs.Scenario
import com.evratec.forestweather.ui.WeatherViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForecastJobsTest {
    @get:Rule val stub = StubRule(Scenario(gustKmh = 70.0, fromHour = 2, hours = 3))
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun defaultPlaceLoadsAtStart() {
        val vm = WeatherViewModel(app)
        awaitMain { vm.state.value.forecast != null }
        val s = vm.state.value
        println("now=" + System.currentTimeMillis() + " " + s.forecast!!.fetchedAtEpochMs)
        assertEquals("Muzaffarabad", s.place.name)
        assertEquals(15, s.days.size)
        assertTrue(s.hazards.any { it.type.name == "HIGH_WIND" })
    }
}
