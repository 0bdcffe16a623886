package com.evratec.forestweather.ui

import com.evratec.forestweather.data.DaySummary
import com.evratec.forestweather.data.Forecast
import com.evratec.forestweather.data.HazardAlert
import com.evratec.forestweather.data.MapLayer
import com.evratec.forestweather.data.Place
import com.evratec.forestweather.data.Places
import com.evratec.forestweather.data.UpstreamWatch
import com.evratec.forestweather.data.WeatherGrid

/**
 * Every field has a default, so UiState() is the starting state: home screen, default place,
 * nothing loaded, alerts off.
 */
data class UiState(
    val place: Place = Places.default,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val locating: Boolean = false,
    val error: String? = null,
    /** Transient, non-fatal location message. */
    val locationNotice: String? = null,
    /** True when the location came from GPS. */
    val usingGps: Boolean = false,
    val forecast: Forecast? = null,
    val days: List<DaySummary> = emptyList(),
    /** Predictive hazard alerts. */
    val hazards: List<HazardAlert> = emptyList(),
    /** Whether alerts are turned on (default off). */
    val alertsEnabled: Boolean = false,
    val selectedDayIndex: Int = 0,
    val showModelBreakdown: Boolean = false,
    /** Changes so time-dependent displays re-render. */
    val clockTick: Long = 0L,

    // Weather map
    val screen: Screen = Screen.HOME,
    val grid: WeatherGrid? = null,
    val gridLoading: Boolean = false,
    val gridError: String? = null,
    val mapLayer: MapLayer = MapLayer.TEMPERATURE,

    // Upstream weather watch
    val upstream: UpstreamWatch.Analysis? = null,
    val upstreamLoading: Boolean = false,
) {
    /**
     * Null whenever selectedDayIndex is outside days, such as an empty list before a forecast
     * loads, or index 3 when only 3 days exist.
     */
    val selectedDay: DaySummary? get() = days.getOrNull(selectedDayIndex)
}
