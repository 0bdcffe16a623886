package com.evratec.forestweather.ui

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/** Tiny formatting helpers. Values that cannot be parsed fall back to
 *  the raw input (or a placeholder) instead of throwing. */
object Format {
    /**
     * Locale.ENGLISH keeps day names and digits in English whatever the phone's language is.
     */
    private val dayName = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)
    private val dayFull = DateTimeFormatter.ofPattern("EEEE d MMM", Locale.ENGLISH)
    private val hourFmt = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)

    fun temp(v: Double?) = v?.let { "${it.roundToInt()}°" } ?: "--"
    fun tempPrecise(v: Double?) = v?.let { "%.1f°C".format(Locale.ENGLISH, it) } ?: "--"
    fun mm(v: Double?) = v?.let { "%.1f mm".format(Locale.ENGLISH, it) } ?: "--"
    fun kmh(v: Double?) = v?.let { "${it.roundToInt()} km/h" } ?: "--"
    /**
     * Expects a 0..1 fraction: 0.456 gives "46%". Use percentPoint for values already on a 0..100
     * scale.
     */
    fun pct(v: Double?) = v?.let { "${(it * 100).roundToInt()}%" } ?: "--"
    fun percentPoint(v: Double?) = v?.let { "${it.roundToInt()}%" } ?: "--"
    /**
     * Always one decimal after the plus-minus sign: 2.0 with "mm" gives "±2.0 mm".
     */
    fun signed(v: Double?, unit: String) =
        v?.let { "±%.1f %s".format(Locale.ENGLISH, it, unit) } ?: "--"

    /**
     * Text the parser rejects, such as a time with a zone offset, falls back to whatever follows
     * "T". A string with no "T" comes back whole.
     */
    fun hourLabel(iso: String): String =
        runCatching { LocalDateTime.parse(iso).format(hourFmt) }
            .getOrDefault(iso.substringAfter("T"))

    fun dayShort(dateIso: String): String =
        runCatching { LocalDate.parse(dateIso).format(dayName) }.getOrDefault(dateIso)

    fun dayLong(dateIso: String): String =
        runCatching { LocalDate.parse(dateIso).format(dayFull) }.getOrDefault(dateIso)

    /**
     * Compares against today's date in Karachi, the zone the forecast's dates are in.
     */
    fun isToday(dateIso: String): Boolean =
        runCatching { LocalDate.parse(dateIso) == LocalDate.now(ZoneId.of("Asia/Karachi")) }.getOrDefault(false)

    /** Epoch millis → HH:mm in Karachi time. */
    fun clockTime(epochMs: Long): String =
        runCatching {
            // The zone is fixed to Karachi, so the result does not depend on the device zone.
            Instant.ofEpochMilli(epochMs)
                .atZone(ZoneId.of("Asia/Karachi"))
                .format(hourFmt)
        }.getOrDefault("")
}
