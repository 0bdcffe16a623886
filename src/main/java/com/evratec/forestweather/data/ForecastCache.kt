package com.evratec.forestweather.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Last-good-response cache so the app can show an earlier forecast when the network fails.
 * One small JSON file per key. Entries expire after [maxAgeMs]; [Entry] exposes their age so
 * the UI can show how stale they are.
 */
class ForecastCache(context: Context) {

    data class Entry(val json: JSONObject, val savedAtEpochMs: Long) {
        val ageMs get() = System.currentTimeMillis() - savedAtEpochMs
        val ageMinutes get() = ageMs / 60_000
    }

    private val dir = File(context.filesDir, "cache").apply { mkdirs() }
    /**
     * 24 hours is 86,400,000 ms.
     */
    private val maxAgeMs = 24L * 3_600_000L

    /**
     * Characters outside letters, digits, underscore, dot and hyphen become "_", so "a/b c" maps
     * to fc_a_b_c.json and distinct keys can share one file.
     */
    private fun fileFor(key: String): File =
        File(dir, "fc_" + key.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".json")

    suspend fun save(key: String, body: JSONObject) = withContext(Dispatchers.IO) {
        // Write failures are swallowed, so callers cannot tell that a save failed.
        runCatching {
            val wrapper = JSONObject()
                .put("savedAt", System.currentTimeMillis())
                .put("body", body)
            fileFor(key).writeText(wrapper.toString())
        }
        Unit
    }

    /** null when absent, unreadable, or older than the 24-h window (expired files are deleted). */
    suspend fun load(key: String): Entry? = withContext(Dispatchers.IO) {
        runCatching {
            val f = fileFor(key)
            if (!f.exists()) return@runCatching null
            val wrapper = JSONObject(f.readText())
            val savedAt = wrapper.optLong("savedAt")
            val body = wrapper.optJSONObject("body") ?: return@runCatching null
            // A missing savedAt reads as 0, so such a file counts as expired and is deleted.
            if (System.currentTimeMillis() - savedAt > maxAgeMs) {
                f.delete()
                return@runCatching null
            }
            Entry(body, savedAt)
        }.getOrNull()
    }

    companion object {
        /** "just now" / "38 min ago" / "5 hours ago" / "over a day ago". */
        fun describeAge(minutes: Long): String = when {
            minutes < 1 -> "just now"
            minutes < 60 -> "$minutes min ago"
            // Minutes from 120 use integer division: 299 gives "4 hours ago".
            minutes < 120 -> "1 hour ago"
            minutes < 24 * 60 -> "${minutes / 60} hours ago"
            else -> "over a day ago"
        }
    }
}
