package com.evratec.forestweather.data

/**
 * How far ahead a forecast event lies, bucketed by a maximum number of hours.
 */
enum class LeadTime(val label: String, val maxHours: Int) {
    NOW("Happening now", 1),
    IMMINENT("Next 3 hours", 3),
    SOON("Next 12 hours", 12),
    TODAY("Next 24 hours", 24),
    TOMORROW("24-48 hours", 48),
    OUTLOOK("2-7 day outlook", 24 * 7);

    companion object {
        /**
         * Picks the first bucket with h ≤ maxHours, so entries must stay ascending. h ≤ 1 gives
         * NOW, and anything over 168 gives OUTLOOK.
         */
        fun forHoursAhead(h: Int): LeadTime = entries.firstOrNull { h <= it.maxHours } ?: OUTLOOK
    }
}
