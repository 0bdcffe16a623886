package com.evratec.forestweather.alerts

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.evratec.forestweather.MainActivity
import com.evratec.forestweather.R
import com.evratec.forestweather.data.HazardAlert
import com.evratec.forestweather.data.HazardSeverity
import com.evratec.forestweather.data.Place

/**
 * Posts hazard notifications to the notification shade, one channel per
 * severity so the user can tune loudness/sound independently.
 *
 * Each notification carries an expanded text body. The tap-target opens
 * the app's main activity.
 */
class Notifier(private val context: Context) {

    /**
     * Safe to call repeatedly. Android keeps the user's settings for an existing channel id, so
     * changing the importance below does not affect channels already created.
     */
    fun ensureChannels() {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        val channels = listOf(
            Triple(CH_EMERGENCY, "Emergency", NotificationManager.IMPORTANCE_HIGH),
            Triple(CH_WARNING,   "Warnings",  NotificationManager.IMPORTANCE_HIGH),
            Triple(CH_WATCH,     "Watches",   NotificationManager.IMPORTANCE_DEFAULT),
            Triple(CH_ADVISORY,  "Advisories", NotificationManager.IMPORTANCE_LOW),
        )
        channels.forEach { (id, name, importance) ->
            val ch = NotificationChannel(id, name, importance).apply {
                description = when (id) {
                    CH_EMERGENCY -> "Life-threatening conditions expected"
                    CH_WARNING   -> "Hazardous conditions expected"
                    CH_WATCH     -> "Conditions favourable for a hazard"
                    else         -> "Low-level notices"
                }
                // Emergency, Warning and Watch vibrate. Advisory, the only LOW channel, does not.
                enableVibration(importance >= NotificationManager.IMPORTANCE_DEFAULT)
            }
            mgr.createNotificationChannel(ch)
        }
    }

    /**
     * Permission gate. On Tiramisu+ this is the POST_NOTIFICATIONS runtime
     * permission; below that, it is the app-level notifications toggle.
     */
    fun canPost(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

    /**
     * The notification id is the hash of alert.dedupeKey(place), so re-posting the same alert for
     * the same place replaces the earlier notification instead of stacking. Two keys with the same
     * hash would also replace each other. Returns false when nothing was posted.
     */
    fun post(alert: HazardAlert, place: Place): Boolean {
        // Without permission nothing is posted, so the caller can try again on a later run.
        if (!canPost()) return false
        // Done on every post so the channels exist even if nothing created them at startup.
        ensureChannels()

        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Every alert shares request code 0 and the same extra-less intent, so all taps resolve to
        // one PendingIntent. FLAG_IMMUTABLE is required because Android 12 and later reject a
        // PendingIntent that does not declare mutability.
        val pi = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val body = buildString {
            append("${alert.leadTime.label} · ${place.name}")
            // Confidence is a fraction and is truncated, not rounded: 0.837 gives "83% model
            // agreement". When it is null the whole segment is omitted.
            append(alert.confidence?.let { " · ${(it * 100).toInt()}% model agreement" }.orEmpty())
            append('\n')
            append(alert.detail)
        }

        // Pre-Oreo devices have no channels and use this priority instead, so it mirrors each
        // channel's importance.
        val priority = when (alert.severity) {
            HazardSeverity.EMERGENCY, HazardSeverity.WARNING ->
                NotificationCompat.PRIORITY_HIGH
            HazardSeverity.WATCH ->
                NotificationCompat.PRIORITY_DEFAULT
            HazardSeverity.ADVISORY ->
                NotificationCompat.PRIORITY_LOW
        }

        val n = NotificationCompat.Builder(context, channelFor(alert.severity))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("${alert.severity.label}: ${alert.headline}")
            .setContentText("${alert.leadTime.label} · ${place.name}")
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(priority)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // notify() throws SecurityException on Tiramisu without permission
        // — guarded by canPost() above, but the runCatching is a free belt.
        return runCatching { NotificationManagerCompat.from(context).notify(alert.dedupeKey(place).hashCode(), n) }.isSuccess
    }

    /**
     * The system stores channels by id, so renaming a constant creates a new channel and leaves
     * the old one with its user settings.
     */
    companion object {
        const val CH_EMERGENCY = "hazard_emergency"
        const val CH_WARNING   = "hazard_warning"
        const val CH_WATCH     = "hazard_watch"
        const val CH_ADVISORY  = "hazard_advisory"

        /**
         * Must map onto the same ids that ensureChannels creates, or notifications go to a channel
         * that was never created.
         */
        fun channelFor(s: HazardSeverity) = when (s) {
            HazardSeverity.EMERGENCY -> CH_EMERGENCY
            HazardSeverity.WARNING   -> CH_WARNING
            HazardSeverity.WATCH     -> CH_WATCH
            HazardSeverity.ADVISORY  -> CH_ADVISORY
        }
    }
}
