package com.evratec.forestweather.alerts

import android.content.Context
import android.content.SharedPreferences
import com.evratec.forestweather.data.HazardSeverity
import com.evratec.forestweather.data.HazardType
import com.evratec.forestweather.data.Place
import com.evratec.forestweather.data.Places

/**
 * Persisted hazard-notification settings + a small dedupe ledger so the periodic
 * worker never re-sends the same band. Stored in SharedPreferences.
 */
class AlertPrefs(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("ajk_alerts", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = sp.getBoolean("enabled", false)
        set(v) = sp.edit().putBoolean("enabled", v).apply()

    /**
     * A missing or unknown stored name makes valueOf throw, which falls back to WATCH.
     */
    var minSeverity: HazardSeverity
        get() = runCatching { HazardSeverity.valueOf(sp.getString("min_sev", null) ?: "") }
            .getOrDefault(HazardSeverity.WATCH)
        set(v) = sp.edit().putString("min_sev", v.name).apply()

    /**
     * Types never toggled default to on, so a new HazardType is notified without setup.
     */
    fun isEnabled(type: HazardType): Boolean = sp.getBoolean("hz_${type.name}", true)
    fun setEnabled(type: HazardType, on: Boolean) = sp.edit().putBoolean("hz_${type.name}", on).apply()

    /** Saved place the worker watches, or null if none was stored. */
    fun watchedPlace(): Place? {
        val name = sp.getString("place_name", null) ?: return null
        // Coordinates are stored as Float and lose precision past about seven significant digits.
        // NaN marks a missing key.
        val lat = sp.getFloat("place_lat", Float.NaN).toDouble()
        val lon = sp.getFloat("place_lon", Float.NaN).toDouble()
        // A place with a name but no coordinates counts as unset.
        if (lat.isNaN() || lon.isNaN()) return null
        return Place(name, sp.getString("place_district", "") ?: "", lat, lon)
    }

    fun setWatchedPlace(p: Place) = sp.edit()
        .putString("place_name", p.name)
        .putString("place_district", p.district)
        .putFloat("place_lat", p.lat.toFloat())
        .putFloat("place_lon", p.lon.toFloat())
        .apply()

    /** key -> epochMillis, persisted as "key=ms" lines split at the last '='. */
    private fun ledger(): MutableMap<String, Long> {
        val raw = sp.getString("notified", "") ?: ""
        val out = HashMap<String, Long>()
        raw.split("\n").filter { it.isNotBlank() }.forEach { line ->
            val i = line.lastIndexOf('=')
            // Splitting at the last '=' keeps keys that contain '='. An empty key or an unparsable
            // timestamp drops the line.
            if (i > 0) line.substring(i + 1).toLongOrNull()?.let { out[line.substring(0, i)] = it }
        }
        return out
    }
    private fun saveLedger(m: Map<String, Long>) =
        sp.edit().putString("notified", m.entries.joinToString("\n") { "${it.key}=${it.value}" }).apply()

    fun wasNotified(key: String): Boolean = key in ledger()
    /**
     * Re-marking an existing key refreshes its timestamp, which restarts its pruning age.
     */
    fun markNotified(key: String) { val m = ledger(); m[key] = System.currentTimeMillis(); saveLedger(m) }

    /** Drop ledger entries older than [maxAgeMs] (default 48 h) so it can't grow forever. */
    fun pruneNotified(maxAgeMs: Long = 48L * 3_600_000L) {
        // The default is 48 × 3,600,000 = 172,800,000 ms.
        val cutoff = System.currentTimeMillis() - maxAgeMs
        saveLedger(ledger().filterValues { it >= cutoff })
    }
    /** Default place: last watched, else the app's default place. */
    fun defaultPlace(): Place = watchedPlace() ?: Places.default
}
