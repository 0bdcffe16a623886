package com.evratec.forestweather.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evratec.forestweather.alerts.AlertPrefs
import com.evratec.forestweather.alerts.AlertWorker
import com.evratec.forestweather.data.Daily
import com.evratec.forestweather.data.ForecastCache
import com.evratec.forestweather.data.GridRepository
import com.evratec.forestweather.data.HazardDetector
import com.evratec.forestweather.data.LocationProvider
import com.evratec.forestweather.data.MapLayer
import com.evratec.forestweather.data.Place
import com.evratec.forestweather.data.Places
import com.evratec.forestweather.data.UpstreamWatch
import com.evratec.forestweather.data.WeatherException
import com.evratec.forestweather.data.WeatherRepository
import java.io.IOException
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Holds screen state and keeps it across rotation. Thin: delegates to the repositories. */
class WeatherViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = WeatherRepository().also { it.diskCache = ForecastCache(app.applicationContext) }
    private val gridRepo = GridRepository()
    private val locator = LocationProvider(app.applicationContext)

    private val _state = MutableStateFlow(UiState(alertsEnabled = AlertPrefs(app).enabled))
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var job: Job? = null

    /**
     * Runs after the properties above it, so repo already has its disk cache. liveJob and
     * lastViewportFetchMs are declared further down and are not yet initialised here, so load must
     * not touch them.
     */
    init {
        load(Places.default)
    }

    /** Open [place]. [viaGps] marks it as the device location. */
    fun load(place: Place, forceRefresh: Boolean = false, viaGps: Boolean = false) {
        // Cancelling the previous load also cancels its climatology child, so a slower fetch for
        // an earlier place cannot overwrite this one.
        job?.cancel()
        // Keep showing an already-loaded forecast for the same place while it refreshes
        // (no full-screen spinner).
        val updating = _state.value.forecast != null && _state.value.place == place
        _state.value = _state.value.copy(
            place = place, loading = !updating, refreshing = updating, error = null,
            usingGps = viaGps,
        )
        job = viewModelScope.launch {
            try {
                val fc = repo.forecast(place, forceRefresh = forceRefresh)
                // selectedDay is reset to 0 below because the new day list may be shorter than the
                // old one.
                val days = Daily.summarise(fc)
                _state.value = _state.value.copy(loading = false, refreshing = false, error = null,
                    forecast = fc, days = days,
                    hazards = HazardDetector.detect(fc, days, null, nowIso = nowHourIso()),
                    selectedDayIndex = 0,
                )
                // Enrich the alerts with climatology in a child coroutine, so the forecast
                // shows first and the climatology-based alerts arrive separately.
                launch {
                    val climate = repo.climatology(place) ?: return@launch
                    val s = _state.value
                    // Identity check: if a newer load or a live refresh has replaced the forecast,
                    // climatology alerts for the old forecast are dropped.
                    if (s.forecast === fc) {   // still the same forecast
                        _state.value = s.copy(hazards =
                            HazardDetector.detect(fc, days, climate, nowIso = nowHourIso()))
                    }
                }
            } catch (e: WeatherException) {
                // WeatherException is caught before IOException, so its own message wins if it is
                // also an IOException.
                fail(e.message ?: "Could not load forecast")
            } catch (e: IOException) {
                fail("No internet connection. Check your network and retry.")
            } catch (e: CancellationException) {
                // Superseded by a newer load, whose state this must not touch.
                throw e
            } catch (e: Exception) {
                fail(e.message ?: "Unexpected error loading forecast")
            }
        }
    }

    /**
     * The "use my location" action. The caller tells whether location permission is held, so
     * we branch on that first; if there's no usable fix, a notice says so.
     */
    fun useDeviceLocation(permissionGranted: Boolean) {
        if (!permissionGranted) { notice(LocationFailure.PERMISSION_DENIED.message); return }
        if (!locator.isLocationEnabled()) { notice(LocationFailure.DISABLED.message); return }

        _state.value = _state.value.copy(locating = true, locationNotice = null)
        viewModelScope.launch {
            val fix = locator.current()
            // locating is cleared before the null check, so a timeout never leaves the spinner on.
            _state.value = _state.value.copy(locating = false)
            if (fix == null) { notice(LocationFailure.TIMED_OUT.message); return@launch }

            val place = LocationProvider.toPlace(fix.latitude, fix.longitude)
            // Being far from AJK only adds a notice; the place still loads.
            val (_, distKm) = LocationProvider.nearest(fix.latitude, fix.longitude)
            // The notice is set before load(), and load() does not clear locationNotice, so it
            // stays visible next to the new place.
            if (distKm > 80) notice(LocationFailure.OUTSIDE_AJK.message)
            // A fresh fix is always fetched, never taken from cache.
            load(place, forceRefresh = true, viaGps = true)
        }
    }

    /** True when location permission is not held yet. */
    fun needsPermission(): Boolean = !locator.hasPermission()

    private fun notice(message: String) {
        _state.value = _state.value.copy(locating = false, locationNotice = message)
    }

    fun dismissNotice() {
        _state.value = _state.value.copy(locationNotice = null)
    }

    private fun fail(message: String) {
        _state.value = _state.value.copy(loading = false, refreshing = false, error = message)
    }

    /** A forced refetch of the current place. */
    fun refresh() {
        // Keeps the GPS flag, so refreshing a device location still shows as one.
        load(_state.value.place, forceRefresh = true, viaGps = _state.value.usingGps)
    }

    fun selectDay(index: Int) { _state.value = _state.value.copy(selectedDayIndex = index) }

    fun toggleModelBreakdown() {
        _state.value = _state.value.copy(showModelBreakdown = !_state.value.showModelBreakdown)
    }

    /** Current hour in Asia/Karachi as a local ISO date-time, truncated to the hour. */
    private fun nowHourIso(): String =
        LocalDateTime.now(ZoneId.of("Asia/Karachi"))
            .withMinute(0).withSecond(0).withNano(0).toString()

    // ── Live updates ────────────────────────────────────────────────────────────
    private var liveJob: Job? = null

    /** Start minute-level "live" ticking: the live-update timestamp is bumped every 60 s, and
     *  the forecast is silently re-fetched every 10 min. Cancelled on [stopLiveUpdates]. */
    fun startLiveUpdates() {
        // Calling this again while ticking does nothing, so there is never more than one loop.
        if (liveJob?.isActive == true) return
        liveJob = viewModelScope.launch {
            var ticks = 0
            while (true) {
                // The first tick comes 60 s after start, and the first silent refetch after 10
                // minutes.
                delay(60_000)                       // 1 minute
                ticks++
                _state.value = _state.value.copy(clockTick = System.currentTimeMillis())

                // Re-fetch every 10 ticks (10 min) in the background (no loading spinner).
                if (ticks % 10 == 0 && !_state.value.loading) {
                    try {
                        val place = _state.value.place
                        val fc = repo.forecast(place, forceRefresh = true)
                        val days = Daily.summarise(fc)
                        val climate = repo.climatology(place)
                        // A place picked during the refetch keeps its own forecast.
                        if (_state.value.place == place) _state.value = _state.value.copy(forecast = fc, days = days,
                            hazards = HazardDetector.detect(fc, days, climate, nowIso = nowHourIso()))
                    } catch (_: Throwable) { /* quiet background failure — keep old data */ }
                }
            }
        }
    }

    fun stopLiveUpdates() { liveJob?.cancel(); liveJob = null }

    override fun onCleared() { super.onCleared(); stopLiveUpdates() }

    // ── Navigation ──────────────────────────────────────────────────────────────

    fun go(screen: Screen) {
        _state.value = _state.value.copy(screen = screen)
        // Load the map grid when the Map screen opens without one.
        if (screen == Screen.MAP && _state.value.grid == null) loadGrid()
    }

    fun setMapLayer(layer: MapLayer) {
        _state.value = _state.value.copy(mapLayer = layer)
    }

    fun loadGridForBounds(latMin: Double, latMax: Double, lonMin: Double, lonMax: Double) {
        val now = System.currentTimeMillis()
        // Throttle to one fetch per 60 s, and only refetch when the viewport moved by more
        // than 15% of its own span relative to the loaded grid, or the area changed enough.
        if (now - lastViewportFetchMs < 60_000) return
        // With no grid loaded yet, any call past the throttle fetches. Only the min corners are
        // compared, e.g. a 1.0° lat span needs a shift above 0.15°.
        _state.value.grid?.let { g ->
            val spanLat = g.latMax - g.latMin; val spanLon = g.lonMax - g.lonMin
            val zoomArea = spanLat * spanLon
            val newArea = (latMax - latMin) * (lonMax - lonMin)
            val movedEnough =
                kotlin.math.abs(g.latMin - latMin) > (latMax - latMin) * 0.15 ||
                kotlin.math.abs(g.lonMin - lonMin) > (lonMax - lonMin) * 0.15
            // Fetch on a meaningful zoom change too (outside ~0.6x..1.7x).
            val zoomChanged = newArea < zoomArea * 0.6 || newArea > zoomArea * 1.7
            if (!movedEnough && !zoomChanged) return
        }
        lastViewportFetchMs = now
        loadGrid(latMin = latMin, latMax = latMax, lonMin = lonMin, lonMax = lonMax)
    }

    private var lastViewportFetchMs = 0L

    /** Load the map grid for the given bounds; defaults cover the whole AJK area. */
    fun loadGrid(
        force: Boolean = false,
        latMin: Double = GridRepository.LAT_MIN,
        latMax: Double = GridRepository.LAT_MAX,
        lonMin: Double = GridRepository.LON_MIN,
        lonMax: Double = GridRepository.LON_MAX,
    ) {
        // Only one grid load at a time; overlapping requests are dropped, not queued.
        if (_state.value.gridLoading) return
        _state.value = _state.value.copy(gridLoading = true, gridError = null)
        viewModelScope.launch {
            try {
                // The map layer is read when the coroutine runs. A layer change during a load does
                // not refetch by itself.
                val g = gridRepo.grid(_state.value.mapLayer, latMin, latMax, lonMin, lonMax, forceRefresh = force)
                _state.value = _state.value.copy(grid = g, gridLoading = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(gridLoading = false,
                    gridError = e.message ?: "Could not load the map grid")
            }
        }
    }

    /** Fetch the upstream analysis for the loaded place and surface it in the state. */
    fun loadUpstream() {
        if (_state.value.upstreamLoading) return
        val place = _state.value.place
        _state.value = _state.value.copy(upstreamLoading = true)
        viewModelScope.launch {
            try {
                val u = UpstreamWatch.analyse(place) { url, json -> repo.postJson(url, json) }
                _state.value = _state.value.copy(upstream = u, upstreamLoading = false)
            } catch (_: Exception) {
                // Best-effort: on failure only the loading flag is cleared.
                _state.value = _state.value.copy(upstreamLoading = false)
            }
        }
    }

    fun setAlertsEnabled(on: Boolean) {
        val app = getApplication<Application>()
        AlertPrefs(app).run { enabled = on; setWatchedPlace(_state.value.place) }
        if (on) AlertWorker.schedule(app) else AlertWorker.cancel(app)
        _state.value = _state.value.copy(alertsEnabled = on)
    }
}
