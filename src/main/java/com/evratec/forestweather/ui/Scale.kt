/*
 * Maps agreement fractions and 0..4 risk ordinals to colours; landslide shares the fire-danger
 * ramp.
 */
package com.evratec.forestweather.ui

import androidx.compose.ui.graphics.Color

/** Semantic colours for the risk scales. */
object Scale {
    /**
     * Checked top-down, so 0.6 lands in the second band; anything below 0.3 is red.
     */
    fun confidence(agreement: Double): Color = when {
        agreement >= 0.8 -> Color(0xFF4CD07A)
        agreement >= 0.55 -> Color(0xFFBEDC4A)
        agreement >= 0.3 -> Color(0xFFF2B335)
        else -> Color(0xFFEF6B5E)
    }

    fun landslide(ordinal: Int): Color = fireDanger(ordinal) // shared 0..4 scale

    /**
     * 4 and any out-of-range ordinal, negatives included, get the final red.
     */
    fun fireDanger(ordinal: Int): Color = when (ordinal) {
        0 -> Color(0xFF4CD07A)
        1 -> Color(0xFFBEDC4A)
        2 -> Color(0xFFF2B335)
        3 -> Color(0xFFF2762E)
        else -> Color(0xFFE23B2E)
    }
}
