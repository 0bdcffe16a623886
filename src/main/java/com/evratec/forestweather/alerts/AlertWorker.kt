/*
 * Runs a repeating background hazard check. When alerts are on, it fetches a fresh forecast and
 * climatology for the watched place and passes them, with the current hour, to HazardDetector. It
 * keeps the results that meet the minimum severity and the per-type switches, then posts each one
 * whose key is not yet in the AlertPrefs ledger through Notifier. The companion object enqueues or
 * cancels the single named periodic job.
 */
package com.evratec.forestweather.alerts

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evratec.forestweather.data.Daily
import com.evratec.forestweather.data.HazardDetector
import com.evratec.forestweather.data.Places
import com.evratec.forestweather.data.WeatherRepository
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * Periodic hazard scan. Pulls fresh data for the watched place, runs
 * [HazardDetector], and posts new (deduped) bands via [Notifier].
 * Does nothing while alerts are disabled.
 */
class AlertWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Any Exception thrown here, such as a failed network fetch, turns into Result.retry().
        return try {
            val prefs = AlertPrefs(applicationContext)
            // A disabled run still reports success, so WorkManager does not retry it and the
            // periodic schedule keeps going.
            if (!prefs.enabled) return Result.success()
            val place = prefs.watchedPlace() ?: Places.default

            val repo = WeatherRepository()
            val hourly = repo.forecast(place, forceRefresh = true)
            val daily = Daily.summarise(hourly)
            val climate = repo.climatology(place)
            // Takes the current hour in Asia/Karachi time. For example, 14:37:12 becomes 14:00,
            // and because toString drops zero seconds the result reads like "…T14:00".
            val nowIso = LocalDateTime.now(ZoneId.of("Asia/Karachi")).withMinute(0).withSecond(0).withNano(0).toString()

            // Severities are compared by enum ordinal, so the declaration order of HazardSeverity
            // decides which alerts reach the minimum.
            val alerts = HazardDetector.detect(hourly, daily, climate, nowIso)
                .filter { it.severity.ordinal >= prefs.minSeverity.ordinal }
                .filter { prefs.isEnabled(it.type) }

            val notifier = Notifier(applicationContext).also { it.ensureChannels() }
            for (a in alerts) {
                val key = a.dedupeKey(place)
                if (prefs.wasNotified(key)) continue
                // The key is marked only after a post succeeds, so a failed post is sent again on a
                // later run.
                if (notifier.post(a, place)) prefs.markNotified(key)
            }
            // The ledger is pruned only when a run finishes without throwing. Entries older than
            // 48 hours are dropped, so the same key could be posted again after that.
            prefs.pruneNotified()
            Result.success()
        } catch (e: Exception) {
            // Let WorkManager retry the run.
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "ajk_hazard_watch"

        /**
         * The job runs only with a connected network. UPDATE replaces the request of an existing
         * job with the same name instead of adding a second one.
         */
        fun schedule(context: Context, hours: Long = 2L) {
            val req = PeriodicWorkRequestBuilder<AlertWorker>(hours, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, req
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
