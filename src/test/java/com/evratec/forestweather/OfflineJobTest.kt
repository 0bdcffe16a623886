/*
 * Exercises the failure paths of forecast loading. The cases are a stopped stub with a saved
 * forecast, both hosts unreachable with nothing saved, a refused primary host, and a cached
 * payload holding no values. Hosts are switched through the forestweather.primary and
 * forestweather.fallback system properties. WeatherRepository and ForecastCache are also called
 * directly inside runBlocking.
 */
package com.evratec.forestweather

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evratec.forestweather.data.ApiHost
import com.evratec.forestweather.data.ForecastCache
import com.evratec.forestweather.data.Places
import com.evratec.forestweather.data.WeatherException
import com.evratec.forestweather.data.WeatherRepository
import com.evratec.forestweather.stubs.WeatherStub
import com.evratec.forestweather.ui.WeatherViewModel
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: the service down, the cached forecast, and the fallback host. */
@RunWith(RobolectricTestRunner::class)
class OfflineJobTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Points at port 1 on loopback, where a connection is expected to be refused at once rather
     * than hang.
     */
    private val refused = "http://127.0.0.1:1"

    @Test fun savedForecastComesBackStaleWhenTheServiceIsDown() {
        val stub = WeatherStub().start().pointAppHere()
        val vm = WeatherViewModel(app)
        awaitMain { vm.state.value.forecast != null }
        // The first load left a copy in the cache. With the stub stopped, refresh must serve that
        // copy marked stale, with no error, an age of "just now" and all 15 days.
        stub.stop()
        vm.refresh()
        awaitMain { !vm.state.value.refreshing }
        val s = vm.state.value
        assertNull(s.error)
        assertTrue(s.forecast!!.stale)
        assertEquals("just now", ForecastCache.describeAge(s.forecast!!.staleAgeMinutes))
        assertEquals(15, s.days.size)
    }

    @Test fun withNothingSavedTheErrorShows() {
        // Both hosts are refused and a fresh view model has nothing saved. The load must end with
        // loading false, the network error text and no forecast.
        listOf("primary", "fallback").forEach { System.setProperty("forestweather.$it", refused) }
        val vm = WeatherViewModel(app)
        awaitMain { !vm.state.value.loading }
        assertEquals("No internet connection. Check your network and retry.", vm.state.value.error)
        assertNull(vm.state.value.forecast)
    }

    @Test fun aRefusedPrimarySendsTheNextRequestToTheFallback() = runBlocking {
        val stub = WeatherStub().start().pointAppHere()
        System.setProperty("forestweather.primary", refused)
        val repo = WeatherRepository()
        // The first request fails on the refused primary and switches ApiHost to the fallback. The
        // next request succeeds over the network, so its result is not stale.
        assertThrows(IOException::class.java) { runBlocking { repo.forecast(Places.default) } }
        assertTrue(ApiHost.usingFallback())
        assertFalse(repo.forecast(Places.default).stale)
        stub.stop()
    }

    @Test fun aCachedPayloadWithoutValuesIsRejected() = runBlocking {
        listOf("primary", "fallback").forEach { System.setProperty("forestweather.$it", refused) }
        val p = Places.default
        val cache = ForecastCache(app)
        // Uses the key the repository is expected to look up for the default place. The saved
        // payload holds one hour with a single null model value.
        cache.save("${p.lat},${p.lon},15", JSONObject().put("hourly",
            JSONObject().put("time", JSONArray(listOf("2026-01-01T00:00"))).put("temperature_2m_ecmwf_ifs025", JSONArray(listOf(null)))))
        val repo = WeatherRepository().also { it.diskCache = cache }
        // Both hosts are refused, so only the cache can answer. A payload without any value must
        // raise WeatherException instead of yielding an empty forecast.
        val e = assertThrows(WeatherException::class.java) { runBlocking { repo.forecast(p) } }
        assertEquals("No model data available for this location", e.message)
    }
}
