/*
 * Finds the device's own position and turns a coordinate into a Place. hasPermission() and
 * isLocationEnabled() are separate checks that callers run before current(), since current()
 * suppresses the permission lint rather than checking. current() takes GPS before network, asks
 * LocationManagerCompat for one fix and suspends until it arrives, the timeout passes or the
 * caller is cancelled. The companion works on bare coordinates: one helper labels a Place with the
 * fix, the other finds the closest entry of Places.ajk.
 */
package com.evratec.forestweather.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** The device's own position, through the platform's LocationManager. */
class LocationProvider(private val context: Context) {

    /**
     * Null when the service is unavailable; every method then reports no location.
     */
    private val manager: LocationManager? = context.getSystemService(LocationManager::class.java)

    /**
     * A fine or a coarse grant is enough, so an approximate-only grant passes.
     */
    fun hasPermission(): Boolean = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    ).any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * A missing manager reads as disabled, because null == true is false.
     */
    fun isLocationEnabled(): Boolean = manager?.let { LocationManagerCompat.isLocationEnabled(it) } == true

    /** A fresh fix from the best enabled provider, or null when none comes within [timeoutMs]. */
    @Suppress("MissingPermission")
    suspend fun current(timeoutMs: Long = 20_000): Location? {
        val lm = manager ?: return null
        // With neither provider enabled this returns null at once instead of waiting out the
        // timeout.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { lm.isProviderEnabled(it) } ?: return null
        // On timeout the inner suspension is cancelled and the result is null.
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                val signal = android.os.CancellationSignal()
                // Cancelling the signal stops the pending platform request, so no callback resumes
                // a finished continuation.
                cont.invokeOnCancellation { signal.cancel() }
                // The callback runs on the main executor and may hand back a null fix, which is
                // passed through as is.
                LocationManagerCompat.getCurrentLocation(lm, provider, signal,
                    ContextCompat.getMainExecutor(context)) { cont.resume(it) }
            }
        }
    }

    /**
     * toPlace(12.34567, 7.8) names the place "12.346, 7.800"; Locale.ENGLISH keeps the decimal
     * point. nearest() throws if Places.ajk is empty.
     */
    companion object {
        /** A place at the fix itself. */
        fun toPlace(lat: Double, lon: Double): Place =
            Place("My location", String.format(Locale.ENGLISH, "%.3f, %.3f", lat, lon), lat, lon)

        /** The nearest of [Places.ajk] and its distance in km. */
        fun nearest(lat: Double, lon: Double): Pair<Place, Double> =
            Places.ajk.map { it to UpstreamWatch.haversineKm(lat, lon, it.lat, it.lon) }
                .minBy { it.second }
    }
}
