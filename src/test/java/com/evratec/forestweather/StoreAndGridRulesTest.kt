/*
 * Covers the stores and limits behind the view model: ForecastCache's file naming and one-day
 * expiry, AlertPrefs' defaults and notified-key ledger, GridRepository's grid sizing and cached
 * instance, and the view model's throttle on map-viewport grid fetches. Grid requests are served
 * by the stub from StubRule.
 */
package com.evratec.forestweather

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evratec.forestweather.alerts.AlertPrefs
import com.evratec.forestweather.data.ForecastCache
import com.evratec.forestweather.data.GridRepository
import com.evratec.forestweather.data.HazardSeverity
import com.evratec.forestweather.data.HazardType
import com.evratec.forestweather.data.MapLayer
import com.evratec.forestweather.ui.WeatherViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The forecast cache's expiry, the alert ledger, the grid's sizing and cache, and the viewport throttle. */
@RunWith(RobolectricTestRunner::class)
class StoreAndGridRulesTest {
    @get:Rule val stub = StubRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun cachedForecastsExpireAfterADay() = runBlocking {
        val cache = ForecastCache(app)
        cache.save("a/b c", JSONObject().put("x", 1))
        assertEquals(1, cache.load("a/b c")!!.json.getInt("x"))
        assertNull(cache.load("other"))
        // The key "a/b c" is stored as fc_a_b_c.json, with the slash and the space turned into
        // underscores. The file is then rewritten by hand with a savedAt 25 hours old.
        val file = File(app.filesDir, "cache/fc_a_b_c.json")
        file.writeText(JSONObject().put("savedAt", System.currentTimeMillis() - 25 * 3_600_000L)
            .put("body", JSONObject()).toString())
        // An entry older than a day loads as null, and its file is deleted.
        assertNull(cache.load("a/b c"))
        assertFalse(file.exists())
    }

    @Test fun ledgerRemembersKeysUntilPruned() {
        val prefs = AlertPrefs(app)
        assertEquals(HazardSeverity.WATCH, prefs.minSeverity)
        assertTrue(prefs.isEnabled(HazardType.FIRE))
        assertNull(prefs.watchedPlace())
        // Keys are compared whole: the same place and type with another severity counts as not
        // notified.
        prefs.markNotified("Bagh|FIRE|a=b|WATCH")
        prefs.markNotified("Kel|SNOW|t|WARNING")
        assertTrue(prefs.wasNotified("Bagh|FIRE|a=b|WATCH"))
        assertFalse(prefs.wasNotified("Bagh|FIRE|a=b|WARNING"))
        // The default age limit keeps a key written just now. After a 5 ms sleep, a 1 ms limit
        // prunes it.
        prefs.pruneNotified()
        assertTrue(prefs.wasNotified("Kel|SNOW|t|WARNING"))
        Thread.sleep(5)
        prefs.pruneNotified(maxAgeMs = 1)
        assertFalse(prefs.wasNotified("Kel|SNOW|t|WARNING"))
    }

    @Test fun gridIsSizedToTheBoxAndCached() = runBlocking {
        val repo = GridRepository()
        val g = repo.grid(MapLayer.TEMPERATURE)
        // The default box gives 21 rows by 12 columns. Another layer returns the same instance, so
        // the cached grid does not depend on the layer. Only forceRefresh builds a new grid.
        assertEquals(21 to 12, g.rows to g.cols)
        assertSame(g, repo.grid(MapLayer.WIND))
        assertNotSame(g, repo.grid(MapLayer.TEMPERATURE, forceRefresh = true))
        // A strip 0.2° tall and 2° wide gets 5 rows by 46 columns. Its last point lies at 34.2, so
        // the upper latitude bound is included.
        val strip = repo.grid(MapLayer.TEMPERATURE, 34.0, 34.2, 73.0, 75.0)
        assertEquals(5 to 46, strip.rows to strip.cols)
        assertEquals(34.2, strip.points.last().lat, 1e-9)
    }

    @Test fun viewportFetchesAreThrottled() {
        val vm = WeatherViewModel(app)
        awaitMain { vm.state.value.forecast != null }
        vm.loadGridForBounds(33.0, 34.0, 73.0, 74.0)
        awaitMain { vm.state.value.grid != null }
        val first = vm.state.value.grid
        assertEquals(33.0, first!!.latMin, 0.0)
        // This call comes right after the first viewport fetch and is throttled: no loading starts
        // and the first grid stays in state.
        vm.loadGridForBounds(34.0, 35.0, 74.0, 75.0)
        assertFalse(vm.state.value.gridLoading)
        assertSame(first, vm.state.value.grid)
    }
}
