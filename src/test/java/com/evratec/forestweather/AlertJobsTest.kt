/*
 * Robolectric tests of the alert flow. Switching alerts on or off through WeatherViewModel
 * schedules or cancels the unique work "ajk_hazard_watch" and stores the setting in AlertPrefs.
 * The worker runs directly against a stubbed forecast scenario, and its posts are read back from
 * the shadow NotificationManager. Each test sets the prefs and notification permission it needs.
 */
package com.evratec.forestweather

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.test.core.app.ApplicationProvider
import com.evratec.forestweather.alerts.AlertPrefs
import com.evratec.forestweather.alerts.AlertWorker
import com.evratec.forestweather.alerts.Notifier
import com.evratec.forestweather.data.HazardSeverity
import com.evratec.forestweather.data.HazardType
import com.evratec.forestweather.data.Places
import com.evratec.forestweather.stubs.Scenario
import com.evratec.forestweather.ui.WeatherViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 14 (alert settings) and 15 (the background hazard scan). */
@RunWith(RobolectricTestRunner::class)
class AlertJobsTest {
    // Gusts near 100 km/h (a warning) three hours ahead, and 12 mm/h rain (a watch) with them.
    @get:Rule val stub = StubRule(Scenario(gustKmh = 80.0, rainMmPerHour = 12.0, fromHour = 3, hours = 2))
    /**
     * Robolectric gives each test a fresh application, so prefs start empty.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = AlertPrefs(app)
    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val shade get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The unique-work name must match the one the scheduler uses.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ajk_hazard_watch").get()
    /**
     * Calls doWork directly, with no WorkManager scheduling or constraints, and waits for its
     * result.
     */
    private fun scan() = runBlocking { TestListenableWorkerBuilder<AlertWorker>(app).build().doWork() }

    /**
     * A fresh view model is built after each switch to show the setting is read back from storage.
     */
    @Test fun switchingAlertsOnSchedulesTheScanAndOffCancelsIt() {
        val vm = WeatherViewModel(app)
        vm.setAlertsEnabled(true)
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
        assertTrue(prefs.enabled)
        // Switching on with nothing chosen watches Places.default.
        assertEquals(Places.default.name, prefs.watchedPlace()?.name)
        assertTrue(WeatherViewModel(app).state.value.alertsEnabled)
        vm.setAlertsEnabled(false)
        // The cancelled job stays listed as one CANCELLED entry.
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
        assertFalse(WeatherViewModel(app).state.value.alertsEnabled)
    }

    @Test fun scanPostsOnTheSeverityChannelOnce() {
        // Without this grant the scan could not post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.enabled = true
        prefs.setWatchedPlace(Places.ajk[6])
        assertEquals(ListenableWorker.Result.success(), scan())
        val wind = shade.single { "Gusts" in shadowOf(it).contentTitle.toString() }
        assertEquals(Notifier.CH_WARNING, wind.channelId)
        assertTrue(shadowOf(wind).contentTitle.startsWith("Warning: Gusts"))
        // The text joins the lead-time label and the watched place's name.
        assertEquals("Next 3 hours · Bagh", shadowOf(wind).contentText)
        val posted = shade.size
        // A second scan of the same scenario must add nothing, so a hazard already posted isn't
        // posted twice.
        scan()
        assertEquals(posted, shade.size)
    }

    /**
     * enabled is never set here, so the scan succeeds but posts nothing.
     */
    @Test fun scanPostsNothingWhenOff() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(ListenableWorker.Result.success(), scan())
        assertTrue(shade.isEmpty())
    }

    /**
     * The gust warning is dropped by its switched-off type and the rain watch by the WARNING
     * floor; anything left must be Warning or Emergency.
     */
    @Test fun switchedOffTypesAndLowerSeveritiesAreNotPosted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.enabled = true
        prefs.minSeverity = HazardSeverity.WARNING
        prefs.setEnabled(HazardType.HIGH_WIND, false)
        scan()
        val titles = shade.map { shadowOf(it).contentTitle.toString() }
        assertFalse(titles.toString(), titles.any { "Gusts" in it || "rain," in it })
        assertTrue(titles.all { it.startsWith("Warning") || it.startsWith("Emergency") })
    }

    /**
     * With the stub stopped the fetch fails, and the worker asks to retry instead of failing.
     */
    @Test fun scanRetriesWhenTheServiceFails() {
        prefs.enabled = true
        stub.stub.stop()
        assertEquals(ListenableWorker.Result.retry(), scan())
    }
}
