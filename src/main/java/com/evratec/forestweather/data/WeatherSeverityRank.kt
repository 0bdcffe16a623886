package com.evratec.forestweather.data

/**
 * Ranks WMO weather codes on a shared severity scale (0 = clearest, 100 = worst).
 * Unknown codes fall back to the code itself, capped at 15.
 */
object WeatherSeverityRank {
    /**
     * Ranks don't follow code order: 56 (60) outranks 65 (55). Unlisted negative codes pass
     * through unchanged, e.g. -1 stays -1.
     */
    fun of(code: Int): Int = when (code) {
        0 -> 0
        1 -> 4
        2 -> 8
        3 -> 12
        45 -> 18; 48 -> 20
        51 -> 25; 53 -> 30; 55 -> 35
        56 -> 60; 57 -> 62
        61 -> 40; 63 -> 50; 65 -> 55
        66 -> 64; 67 -> 66
        71 -> 70; 73 -> 72; 75 -> 78; 77 -> 68
        80 -> 45; 81 -> 52; 82 -> 58
        85 -> 75; 86 -> 80
        95 -> 85; 96 -> 95; 99 -> 100; 97 -> 90
        else -> code.coerceAtMost(15)
    }
}
