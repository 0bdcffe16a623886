/*
 * Fixed, fully opaque ARGB colours for weather graphics; callers read them as plain values from
 * the singleton object.
 */
package com.evratec.forestweather.ui

import androidx.compose.ui.graphics.Color

/** Colours for weather graphics. */
object WxPalette {
    val sun = Color(0xFFFFC53D)
    val sunCore = Color(0xFFFFD979)
    val moon = Color(0xFFDCE6F2)
    val cloudLight = Color(0xFFE4ECF4)
    val cloudMid = Color(0xFFB9C7D6)
    val cloudDark = Color(0xFF8A9AAC)
    val rain = Color(0xFF5BA4E6)
    val snow = Color(0xFFD8ECFF)
    /**
     * Uses the same colour value as sun.
     */
    val bolt = Color(0xFFFFC53D)
    val hail = Color(0xFFBFE2FF)
    val fog = Color(0xFFC3CEDA)
}
