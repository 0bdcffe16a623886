/*
 * Checks the "use my location" path of WeatherViewModel, with Robolectric's shadow LocationManager
 * supplying both the fixes and the enabled flag. A granted request sets locating, and a simulated
 * GPS fix loads a place named "My location". Each failure leaves its LocationFailure message in
 * locationNotice.
 */
package com.evratec.forestweather

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evratec.forestweather.ui.LocationFailure
import com.evratec.forestweather.ui.WeatherViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 3: "use my location". */
@RunWith(RobolectricTestRunner::class)
class LocationJobTest {
    @get:Rule val stub = StubRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * simulateLocation and setLocationEnabled act on this shadow of the app's LocationManager
     * system service.
     */
    private val lm = shadowOf(app.getSystemService(LocationManager::class.java))

    private fun loadedVm() = WeatherViewModel(app).also { vm -> awaitMain { vm.state.value.forecast != null } }

    private fun fix(vm: WeatherViewModel, lat: Double, lon: Double) {
        vm.useDeviceLocation(permissionGranted = true)
        assertTrue(vm.state.value.locating)
        // Idling first lets queued main-thread work run before the fix arrives, including any work
        // the request scheduled on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon })
        // The wait ends only when GPS is in use and the loaded forecast's latitude equals the fix.
        // The earlier default-place forecast therefore cannot satisfy it.
        awaitMain { vm.state.value.usingGps && vm.state.value.forecast?.place?.lat == lat }
    }

    @Test fun fixInsideAjkLoadsThatPlace() {
        // Permission is granted before the view model exists, so needsPermission is false from the
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val vm = loadedVm()
        assertFalse(vm.needsPermission())
        fix(vm, 34.10, 73.80)
        val s = vm.state.value
        assertEquals("My location", s.place.name)
        assertFalse(s.locating)
        assertNull(s.locationNotice)
    }

    @Test fun failuresGiveTheirNotice() {
        val vm = loadedVm()
        // No permission is granted in this test, so needsPermission is true. A denied request
        // yields the PERMISSION_DENIED notice.
        assertTrue(vm.needsPermission())
        vm.useDeviceLocation(permissionGranted = false)
        assertEquals(LocationFailure.PERMISSION_DENIED.message, vm.state.value.locationNotice)
        vm.dismissNotice()
        assertNull(vm.state.value.locationNotice)

        // With location disabled, the DISABLED notice is already in state before any looper run.
        lm.setLocationEnabled(false)
        vm.useDeviceLocation(permissionGranted = true)
        assertEquals(LocationFailure.DISABLED.message, vm.state.value.locationNotice)

        lm.setLocationEnabled(true)
        vm.useDeviceLocation(permissionGranted = true)
        assertTrue(vm.state.value.locating)
        // No fix is simulated, so 30 s of looper time ends the request. locating clears, TIMED_OUT
        // is shown, and the earlier place stays loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertFalse(vm.state.value.locating)
        assertEquals(LocationFailure.TIMED_OUT.message, vm.state.value.locationNotice)
        assertEquals("Muzaffarabad", vm.state.value.place.name)

        // Outside AJK (Lahore): the notice shows and the place still loads.
        fix(vm, 31.52, 74.36)
        assertEquals(LocationFailure.OUTSIDE_AJK.message, vm.state.value.locationNotice)
        assertEquals("My location", vm.state.value.place.name)
    }
}
