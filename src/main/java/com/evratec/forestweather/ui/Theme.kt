/*
 * Defines dark and light Material 3 colour schemes in green tones, and a theme wrapper that picks
 * one of them and applies it to the content it wraps. The choice follows the system dark setting
 * unless the caller passes darkTheme explicitly, and typography stays at the Material defaults.
 */
package com.evratec.forestweather.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here, such as tertiary, keep the darkColorScheme defaults.
 */
private val ForestDark: ColorScheme = darkColorScheme(
    primary = Color(0xFF7FD68A),
    onPrimary = Color(0xFF082514),
    primaryContainer = Color(0xFF1B4D30),
    onPrimaryContainer = Color(0xFFBFF0C6),
    secondary = Color(0xFF9BC7E8),
    onSecondary = Color(0xFF07202F),
    background = Color(0xFF0B1F14),
    onBackground = Color(0xFFE4F0E6),
    surface = Color(0xFF102A1B),
    onSurface = Color(0xFFE4F0E6),
    surfaceVariant = Color(0xFF1A3A26),
    onSurfaceVariant = Color(0xFFB6CDBC),
    error = Color(0xFFFF8A80),
    onError = Color(0xFF3B0907),
    outline = Color(0xFF3C6349),
)

/**
 * Light counterpart of the dark scheme; its primaryContainer reuses the dark scheme's
 * onPrimaryContainer tone.
 */
private val ForestLight: ColorScheme = lightColorScheme(
    primary = Color(0xFF1E6B3A),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFBFF0C6),
    onPrimaryContainer = Color(0xFF07240F),
    secondary = Color(0xFF2B5E85),
    onSecondary = Color(0xFFFFFFFF),
    background = Color(0xFFF6FBF5),
    onBackground = Color(0xFF122115),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF122115),
    surfaceVariant = Color(0xFFDCE8DD),
    onSurfaceVariant = Color(0xFF415043),
    error = Color(0xFFB3261E),
    onError = Color(0xFFFFFFFF),
    outline = Color(0xFF728173),
)

/** Forest palette (Material 3). */
@Composable
fun ForestWeatherTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The scheme is chosen on each recomposition, so a change in darkTheme swaps the palette for
    // all content below.
    MaterialTheme(
        colorScheme = if (darkTheme) ForestDark else ForestLight,
        typography = Typography(),
        content = content,
    )
}
