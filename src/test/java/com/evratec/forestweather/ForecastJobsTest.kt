/*
 * Drives WeatherViewModel against the stub server. Each test sets a Scenario on the running stub
 * and builds a view model, which starts loading the default place at once. State is then polled
 * through awaitMain while the main looper runs. The tests cover the first load, refresh,
 * climatology-refined heat alerts, terrain, the upstream watch, the live-update timers, the guard
 * against older fetches overwriting a newly picked place, and the map grid.
 */
package com.evratec.forestweather

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evratec.forestweather.data.HazardType
import com.evratec.forestweather.data.MapLayer
import com.evratec.forestweather.data.Places
import com.evratec.forestweather.stubs.Scenario
import com.evratec.forestweather.ui.Screen
import com.evratec.forestweather.ui.WeatherViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 2, 4, 8, 10, 11, 12 and 13 through WeatherViewModel, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ForecastJobsTest {
    @get:Rule val stub = StubRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The scenario must be set before the view model is built, because building it starts the
     * first fetch. The view model is returned only once a forecast is in state.
     */
    private fun loadedVm(scenario: Scenario = Scenario()): WeatherViewModel {
        stub.stub.scenario = scenario
        return WeatherViewModel(app).also { vm -> awaitMain { vm.state.value.forecast != null } }
    }

    @Test fun defaultPlaceLoadsAtStart() {
        // A 70 km/h gust from hour 2 for 3 hours must surface as exactly one HIGH_WIND hazard, two
        // hours ahead. The stub's forecast carries six models and 15 days.
        val s = loadedVm(Scenario(gustKmh = 70.0, fromHour = 2, hours = 3)).state.value
        assertEquals(Places.default, s.forecast!!.place)
        assertEquals(6, s.forecast!!.modelsPresent.size)
        assertEquals(15, s.days.size)
        val wind = s.hazards.single { it.type == HazardType.HIGH_WIND }
        assertEquals(2, wind.hoursAhead)
        assertNotNull(s.forecast!!.current?.temperatureC)
    }

    @Test fun refreshKeepsTheShownForecastUntilTheNewOneArrives() {
        val vm = loadedVm()
        val old = vm.state.value.forecast
        // refresh sets refreshing at once but keeps the same forecast instance on show. A new
        // instance is expected only after refreshing clears.
        vm.refresh()
        assertTrue(vm.state.value.refreshing)
        assertSame(old, vm.state.value.forecast)
        awaitMain { !vm.state.value.refreshing }
        assertNotSame(old, vm.state.value.forecast)
    }

    @Test fun heatIsRefinedByTheSiteClimatology() {
        // A 22 °C shift runs for 20 days, starting a day back. The climatology comparison can land
        // after the first forecast, so the test waits for a "vs normal" headline before reading
        // the HEAT_WAVE hazard.
        val vm = loadedVm(Scenario(tempShiftC = 22.0, fromHour = -24, hours = 24 * 20))
        awaitMain { vm.state.value.hazards.any { "vs normal" in it.headline } }
        val heat = vm.state.value.hazards.single { it.type == HazardType.HEAT_WAVE }
        assertTrue(heat.headline, heat.headline.startsWith("Severe heat wave"))
    }

    @Test fun terrainContextComesWithTheForecast() {
        val t = loadedVm().state.value.forecast!!.terrain!!
        val p = Places.default
        // The terrain elevation must match what the stub reports for the default place's
        // coordinates, to within 0.01 m. Susceptibility must be a fraction in 0..1.
        assertEquals(stub.stub.elevation(p.lat, p.lon), t.elevationM, 0.01)
        assertNotNull(t.surroundingSlopeDegrees)
        assertTrue(t.susceptibility in 0.0..1.0)
    }

    @Test fun upstreamWatchNamesWhatIsComing() {
        val vm = loadedVm(Scenario(rainMmPerHour = 2.0, fromHour = -1, hours = 48))
        // loadUpstream is a separate fetch from the forecast load. Five samples are expected, and
        // with 2 mm/h of rain the headline names rain 80 km to the west-south-west.
        vm.loadUpstream()
        awaitMain { vm.state.value.upstream != null }
        val u = vm.state.value.upstream!!
        assertEquals(5, u.samples.size)
        assertTrue(u.headline(), u.headline().startsWith("Rain 80 km to the west-south-west"))
    }

    @Test fun liveUpdatesTickEachMinuteAndRefetchEveryTen() {
        val vm = loadedVm(Scenario(tempShiftC = 22.0, fromHour = -24, hours = 24 * 20))
        awaitMain { vm.state.value.hazards.any { "vs normal" in it.headline } }
        val first = vm.state.value.forecast
        // The one-minute tick only bumps clockTick and leaves the forecast instance alone. The
        // refetch needs ten minutes in all, hence nine more after the first minute.
        vm.startLiveUpdates()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(vm.state.value.clockTick > 0)
        assertSame(first, vm.state.value.forecast)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9))
        // idleFor only fires the timer, and the refetch itself finishes off the main looper, so
        // the new instance has to be awaited.
        awaitMain { vm.state.value.forecast !== first }
        vm.stopLiveUpdates()
        // The refetched alerts keep the site climatology.
        assertTrue(vm.state.value.hazards.any { "vs normal" in it.headline })
    }

    @Test fun aPickedPlaceIsNotOverwrittenByAnEarlierFetch() {
        val vm = loadedVm()
        val kotli = Places.ajk.first { it.name == "Kotli" }
        vm.load(kotli)
        awaitMain { vm.state.value.forecast?.place == kotli }
        // A load of the default place still in flight is cancelled by picking Kotli.
        vm.load(Places.default, forceRefresh = true)
        vm.load(kotli)
        // settle gives the cancelled default-place fetch time to finish. An error, or a
        // default-place forecast afterwards, would mean that fetch still wrote to state.
        settle()
        assertNull(vm.state.value.error)
        assertEquals(kotli, vm.state.value.forecast!!.place)
        // A silent refetch of the default place is still in flight when Kotli is picked.
        vm.load(Places.default)
        awaitMain { vm.state.value.forecast?.place == Places.default }
        vm.startLiveUpdates()
        // Ten minutes of looper time fires the live refetch of the default place, and Kotli is
        // picked while that refetch is pending. The final assertion shows its result is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        vm.load(kotli)
        settle()
        vm.stopLiveUpdates()
        assertEquals(kotli, vm.state.value.forecast!!.place)
    }

    /** Runs the main looper long enough for a superseded fetch to finish. */
    private fun settle() {
        // Uses three seconds of wall clock, not looper time. The condition only turns true once
        // the deadline passes, and awaitMain keeps idling the main looper until then.
        val end = System.nanoTime() + 3_000_000_000
        awaitMain { System.nanoTime() > end }
    }

    @Test fun weatherMapLoadsTheGridWhenOpened() {
        val vm = loadedVm()
        // Opening MAP is what starts the grid load. The 252 points match the 21 by 12 default box
        // checked in StoreAndGridRulesTest, and each point must carry temperature, fire and
        // snowfall values.
        vm.go(Screen.MAP)
        awaitMain { vm.state.value.grid != null }
        val g = vm.state.value.grid!!
        assertEquals(252, g.points.size)
        assertTrue(g.points.all { MapLayer.TEMPERATURE.valueOf(it) != null && MapLayer.FIRE.valueOf(it) != null && it.snowfallCm != null })
        // setMapLayer is checked without any wait, so the new layer must be in state as soon as
        // the call returns.
        vm.setMapLayer(MapLayer.RAIN)
        assertEquals(MapLayer.RAIN, vm.state.value.mapLayer)
    }
}
