/*
 * Draws the whole UI from one UiState and sends every user action back to WeatherViewModel;
 * composables keep only passing UI state such as open menus. WeatherScreen picks a destination
 * from state.screen inside a Scaffold, and each destination is a LazyColumn of SectionCard-based
 * cards that share Line rows and listPadding. Live updates follow the activity's started state.
 * Permission requests go through activity-result launchers whose callback hands the grant flag to
 * the view model. Alert settings are read and written straight through AlertPrefs and copied into
 * Compose state so the switches and chips redraw.
 */
package com.evratec.forestweather.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleStartEffect
import com.evratec.forestweather.alerts.AlertPrefs
import com.evratec.forestweather.data.Blend
import com.evratec.forestweather.data.CurrentConditions
import com.evratec.forestweather.data.Daily
import com.evratec.forestweather.data.DaySummary
import com.evratec.forestweather.data.ForecastCache
import com.evratec.forestweather.data.HazardAlert
import com.evratec.forestweather.data.HazardSeverity
import com.evratec.forestweather.data.HazardType
import com.evratec.forestweather.data.HeatStress
import com.evratec.forestweather.data.NwpModel
import com.evratec.forestweather.data.Place
import com.evratec.forestweather.data.Places
import com.evratec.forestweather.data.TerrainProfile
import com.evratec.forestweather.data.UpstreamWatch
import com.evratec.forestweather.data.WeatherCodes
import com.evratec.forestweather.data.WxVar
import com.evratec.forestweather.ui.ComposableSingletonsWeatherScreen as Slots
import java.util.Locale

/** The app's one screen host: top bar with refresh and menu, and the destination in [UiState.screen]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WeatherScreen(state: UiState, vm: WeatherViewModel) {
    // Ticking and silent refetches run only while the activity is started.
    LifecycleStartEffect(vm) {
        // Runs on each start; the stop/dispose block below undoes it, and a new vm restarts the
        // effect.
        vm.startLiveUpdates()
        onStopOrDispose { vm.stopLiveUpdates() }
    }
    // Back on any screen other than HOME returns to HOME; on HOME the handler is disabled, so the
    // system back leaves the activity.
    BackHandler(enabled = state.screen != Screen.HOME) { vm.go(Screen.HOME) }
    // Plain remember: the menu's open state is lost on a configuration change.
    var menuOpen by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = Slots.emblemIcon,
                title = {
                    Column {
                        // The title shows the destination, with the current place's name under it.
                        Text(state.screen.title, style = MaterialTheme.typography.titleLarge)
                        Text(state.place.name, style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                },
                actions = {
                    IconButton(onClick = {
                        if (state.screen == Screen.MAP) vm.loadGrid(force = true) else vm.refresh()
                    }, content = Slots.refreshIcon)
                    Box {
                        IconButton(onClick = { menuOpen = true }, content = Slots.menuIcon)
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // Every Screen entry is listed, including the current one; the menu
                            // closes before navigating.
                            Screen.entries.forEach { s ->
                                DropdownMenuItem(text = { Text(s.title) },
                                    onClick = { menuOpen = false; vm.go(s) })
                            }
                        }
                    }
                },
            )
        },
    ) { padding ->
        val modifier = Modifier.padding(padding).fillMaxSize()
        // The when must cover every Screen, so a new destination needs a branch here, and it
        // appears in the menu automatically.
        when (state.screen) {
            Screen.HOME -> ForecastContent(state, vm, modifier)
            // The map's settled viewport bounds go to loadGridForBounds in south, north, west,
            // east order.
            Screen.MAP -> MapScreen(
                state.grid, state.gridLoading, state.gridError, state.mapLayer, vm::setMapLayer,
                onViewportSettled = { vm.loadGridForBounds(it.latSouth, it.latNorth, it.lonWest, it.lonEast) },
                modifier = modifier,
            )
            Screen.ALERTS -> AlertsContent(state, vm, modifier)
            // The About page is three fixed cards with no state.
            Screen.ABOUT -> LazyColumn(modifier, contentPadding = listPadding,
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item(content = Slots.aboutCard)
                item(content = Slots.aboutDisclaimer)
                item(content = Slots.aboutDepartment)
            }
        }
    }
}

/**
 * Shared by the forecast, alerts and About lists.
 */
private val listPadding = PaddingValues(16.dp)

/** A titled card: a small coloured eyebrow line, a title, then [content]. */
@Composable
fun SectionCard(eyebrow: String, title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Locale.ENGLISH keeps the uppercase eyebrow the same on every device locale, such as
            // a Turkish dotted i.
            Text(eyebrow.uppercase(Locale.ENGLISH), style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface)
            // Separates the header from the caller's content.
            Spacer(Modifier.size(8.dp))
            content()
        }
    }
}

@Composable
fun DisclaimerCard() {
    // Wraps fixed content in a full-width card.
    Card(modifier = Modifier.fillMaxWidth(), content = Slots.disclaimerContent)
}

@Composable
fun DepartmentCard() {
    // Wraps fixed content in a full-width card.
    Card(modifier = Modifier.fillMaxWidth(), content = Slots.departmentContent)
}

// ── Forecast ─────────────────────────────────────────────────────────────
@Composable
private fun ForecastContent(state: UiState, vm: WeatherViewModel, modifier: Modifier) {
    // The result goes to useDeviceLocation with the grant flag, so a denial still reaches the view
    // model.
    val locationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted -> vm.useDeviceLocation(granted) }
    // Re-read on every clock tick, so the "… ago" texts move on while the screen stays open.
    val nowMs = remember(state.clockTick) { System.currentTimeMillis() }
    // A local val, so the null and place checks below smart-cast it for the rest of the list.
    val forecast = state.forecast
    LazyColumn(modifier, contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            // Picking a place loads it; My location asks for fine location only when
            // needsPermission() says so, and otherwise goes straight on.
            PlacePicker(state, onPick = vm::load, onMyLocation = {
                if (vm.needsPermission()) locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                else vm.useDeviceLocation(true)
            })
        }
        // A location notice stays at the top until dismissed.
        state.locationNotice?.let { notice ->
            item {
                Notice(notice) { TextButton(onClick = vm::dismissNotice) { Text("Dismiss") } }
            }
        }
        // Refreshing shows a thin bar over the content already shown; a first load shows a centred
        // spinner. Both can appear together.
        if (state.refreshing) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        if (state.loading) {
            item {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            }
        }
        // The error shows above any forecast, and an older forecast for this same place can still
        // follow it.
        state.error?.let { error ->
            item { Notice(error) { Button(onClick = vm::refresh, content = Slots.retryLabel) } }
        }
        // Another place's forecast never shows under this one's name while it loads or fails.
        if (forecast == null || forecast.place != state.place) return@LazyColumn
        // The stale banner gives the saved copy's age through describeAge.
        if (forecast.stale) {
            item {
                Notice("Offline: showing the forecast saved " +
                    ForecastCache.describeAge(forecast.staleAgeMinutes) + ".") {}
            }
        }
        // nowMs is passed in so the card's age text moves on each clock tick.
        forecast.current?.let { c -> item { CurrentCard(c, nowMs) } }
        // With no hazards a fixed card says so; otherwise there is one card per hazard.
        if (state.hazards.isEmpty()) item(content = Slots.noHazardsCard)
        else items(state.hazards) { HazardCard(it) }
        item {
            // A tap hands the day's index back through selectDay.
            DayStrip(state.days, state.selectedDayIndex, vm::selectDay)
        }
        // With no selected day, both the detail and the model breakdown are left out.
        state.selectedDay?.let { day ->
            item { DayDetail(day) }
            item { ModelBreakdown(day, state.showModelBreakdown, vm::toggleModelBreakdown) }
        }
        forecast.terrain?.let { t -> item { TerrainCard(t) } }
        // Always shown; upstream data loads only when the user asks.
        item { UpstreamCard(state.upstream, state.upstreamLoading, vm::loadUpstream) }
        item(content = Slots.forecastDisclaimer)
        item(content = Slots.forecastDepartment)
    }
}

@Composable
private fun PlacePicker(state: UiState, onPick: (Place) -> Unit, onMyLocation: () -> Unit) {
    // Local open flag for the place menu.
    var open by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
                // Shows "My location" instead of the place name while GPS is in use; one line
                // keeps the button height fixed.
                Text(if (state.usingGps) "My location" else state.place.name, maxLines = 1)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Lists Places.ajk as "name · district"; picking one closes the menu first.
                Places.ajk.forEach { p ->
                    DropdownMenuItem(text = { Text("${p.name} · ${p.district}") },
                        onClick = { open = false; onPick(p) })
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        // While a fix is pending, the spinner replaces the button, so it can't be tapped again.
        if (state.locating) CircularProgressIndicator(Modifier.size(24.dp))
        else TextButton(onClick = onMyLocation) { Text("Use my location") }
    }
}

@Composable
private fun Notice(text: String, action: @Composable () -> Unit) {
    // The text takes the remaining width and the action sits at the end; an empty action lambda
    // gives a text-only notice.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        action()
    }
}

@Composable
private fun CurrentCard(c: CurrentConditions, nowMs: Long) {
    SectionCard(eyebrow = "Now", title = WeatherCodes.describe(c.weatherCode)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            WeatherIcon(c.weatherCode, c.isDay, size = 64.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                // The main reading uses the precise format; feels-like uses the plain one.
                Text(Format.tempPrecise(c.temperatureC), style = MaterialTheme.typography.headlineMedium)
                Text("Feels like ${Format.temp(c.apparentC)}", style = MaterialTheme.typography.bodySmall)
            }
        }
        Line("Humidity", Format.percentPoint(c.humidityPct))
        Line("Wind", "${Format.kmh(c.windKmh)}, gusts ${Format.kmh(c.gustKmh)}")
        // Pressure is rounded to whole hPa, with "--" when missing.
        Line("Pressure", c.pressureHpa?.let { "%.0f hPa".format(Locale.ENGLISH, it) } ?: "--")
        // Age is measured against the nowMs passed in, not read here, so it follows the clock
        // tick.
        val age = c.ageMinutes(nowMs)
        Line("Updated", "${Format.hourLabel(c.observedAtIso)} · ${ForecastCache.describeAge(age)}" +
            if (c.isStale(nowMs)) " · stale" else "")
        // Locals let the nullable values smart-cast; heat-index advice shows only when both
        // temperature and humidity are present.
        val t = c.temperatureC; val rh = c.humidityPct
        if (t != null && rh != null) {
            Text(HeatStress.heatIndexAdvice(HeatStress.heatIndexC(t, rh)),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
        }
    }
}

@Composable
private fun Line(label: String, value: String, color: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The scale colour marks a dot, so the value itself stays readable on either theme.
        if (color != Color.Unspecified) {
            // A 10 dp coloured dot is drawn only when a scale colour is given.
            Box(Modifier.padding(top = 3.dp, end = 6.dp).size(10.dp).clip(CircleShape).background(color))
        }
        Text(value, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun HazardCard(a: HazardAlert) {
    // The eyebrow joins the icon, the type and the severity, for example "<icon> <type> ·
    // <severity>".
    SectionCard(eyebrow = "${a.type.icon} ${a.type.label} · ${a.severity.label}", title = a.headline) {
        Text(a.leadTime.label, style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.secondary)
        Text(a.detail, style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The model-agreement row appears only when the hazard has a confidence value, coloured on
        // the confidence scale.
        a.confidence?.let { Line("Model agreement", Format.pct(it), Scale.confidence(it)) }
    }
}

@Composable
private fun DayStrip(days: List<DaySummary>, selected: Int, onSelect: (Int) -> Unit) {
    // Each chip's list index is compared with selected; an index outside the list highlights none.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        itemsIndexed(days) { i, d ->
            Column(
                modifier = Modifier.clip(RoundedCornerShape(12.dp))
                    .background(if (i == selected) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onSelect(i) }.padding(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Today's date reads "Today"; other days use the short day name.
                Text(if (Format.isToday(d.dateIso)) "Today" else Format.dayShort(d.dateIso),
                    style = MaterialTheme.typography.labelMedium)
                WeatherIcon(d.conditionCode, size = 36.dp)
                // The chip shows max before min, the reverse of the detail card's min-to-max line.
                Text("${Format.temp(d.tempMax)} / ${Format.temp(d.tempMin)}",
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun DayDetail(day: DaySummary) {
    SectionCard(eyebrow = Format.dayLong(day.dateIso), title = WeatherCodes.describe(day.conditionCode)) {
        Line("Temperature", "${Format.temp(day.tempMin)} to ${Format.temp(day.tempMax)}")
        // Total rain, hours with rain and chance, e.g. "<mm> · 5 h · chance <pct>".
        Line("Rain", "${Format.mm(day.precipTotalMm)} · ${day.precipHours} h · chance ${Format.pct(day.rainChance)}")
        Line("Wind", "${Format.kmh(day.windMaxKmh)}, gusts ${Format.kmh(day.gustMaxKmh)}")
        Line("Humidity", Format.percentPoint(day.humidityMean))
        // Confidence is shown only when the day has an agreement value, with its label, percentage
        // and model count.
        day.agreement?.let {
            Line("Confidence", "${Blend.confidenceLabel(it)} (${Format.pct(it)}, ${day.contributingModels} models)",
                Scale.confidence(it))
        }
        // The hour of the worst fire danger is added only when the day has one.
        day.worstFireDanger?.let { f ->
            Line("Fire danger", f.label + (day.worstFireHour?.let { " at ${Format.hourLabel(it.timeIso)}" } ?: ""),
                Scale.fireDanger(f.ordinal))
        }
        // The critical window adds total, duration and an optional start, e.g. "<level> · <mm> in
        // 6 h from <hour>", and the dot follows the level's ordinal.
        day.landslide?.let { l ->
            Line("Landslide", l.level.label + (l.critical?.let {
                " · ${Format.mm(it.totalMm)} in ${it.durationHours} h" +
                    (it.startIso?.let { s -> " from ${Format.hourLabel(s)}" } ?: "")
            } ?: ""), Scale.landslide(l.level.ordinal))
            // "raised" marks a level escalated by the last seven days of rain.
            Line("Antecedent rain", Format.mm(l.antecedent7dMm) + if (l.escalatedByAntecedent) " · raised" else "")
            // When terrain changed the level, the rainfall-only level it came from is shown too.
            if (l.terrain != null) {
                Line("Terrain", "susceptibility ${Format.pct(l.terrain.susceptibility)}" +
                    if (l.terrainAdjusted) " · level from ${l.rainfallOnlyLevel.label}" else "")
            }
        }
        Spacer(Modifier.size(8.dp))
        // The hourly row shows the severest code's icon and the mean temperature and precipitation
        // across models.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(day.hours) { h ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(Format.hourLabel(h.timeIso), style = MaterialTheme.typography.labelSmall)
                    WeatherIcon(h.severestCode(), size = 28.dp)
                    Text(Format.temp(h.mean(WxVar.TEMPERATURE)), style = MaterialTheme.typography.labelSmall)
                    Text(Format.mm(h.mean(WxVar.PRECIPITATION)), style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.secondary)
                }
            }
        }
    }
}

@Composable
private fun ModelBreakdown(day: DaySummary, shown: Boolean, onToggle: () -> Unit) {
    // May be null; then the title has no hour and the table stays hidden, but the switch is still
    // shown.
    val hour = Daily.representativeHour(day)
    SectionCard(eyebrow = "Models", title = "Model breakdown" +
        (hour?.let { " at ${Format.hourLabel(it.timeIso)}" } ?: "")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show each model", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Switch(checked = shown, onCheckedChange = { onToggle() })
        }
        // Stops the card after the switch when the breakdown is off or there is no hour.
        if (!shown || hour == null) return@SectionCard
        val vars = listOf(WxVar.TEMPERATURE, WxVar.PRECIPITATION, WxVar.WIND)
        // One row per model in NwpModel order, each value formatted "%.1f" with its variable's
        // unit, or "--" when that model has no member.
        NwpModel.entries.forEach { m ->
            Line(m.label, vars.joinToString("  ") { v ->
                val x = hour.values[v]?.members?.firstOrNull { it.model == m }?.value
                x?.let { "%.1f %s".format(Locale.ENGLISH, it, v.unit) } ?: "--"
            })
        }
        // The spread row uses the signed format for each variable's spread.
        Line("Spread", vars.joinToString("  ") { v -> Format.signed(hour.values[v]?.spread, v.unit) })
    }
}

@Composable
private fun TerrainCard(t: TerrainProfile) {
    SectionCard(eyebrow = "Terrain", title = "${t.slopeClass.label} slope") {
        Line("Elevation", "%.0f m".format(Locale.ENGLISH, t.elevationM))
        Line("Slope", "%.1f°".format(Locale.ENGLISH, t.slopeDegrees) +
            (t.surroundingSlopeDegrees?.let { " (area %.1f°)".format(Locale.ENGLISH, it) } ?: ""))
        // A null aspect is shown as "Flat".
        Line("Aspect", t.aspectLabel ?: "Flat")
        Line("Relief", "%.0f m".format(Locale.ENGLISH, t.reliefM))
        Line("Landslide susceptibility", Format.pct(t.susceptibility))
    }
}

@Composable
private fun UpstreamCard(u: UpstreamWatch.Analysis?, loading: Boolean, onLoad: () -> Unit) {
    SectionCard(eyebrow = "Upstream watch", title = "What the steering wind brings") {
        // With no analysis yet, only the load button appears.
        if (u != null) {
            Text(u.headline(), style = MaterialTheme.typography.bodySmall)
            u.samples.forEach { s ->
                Line("${s.distanceKm.toInt()} km · ${s.placeName}",
                    Format.mm(s.precipitationMm) + (s.cape?.let { " · CAPE %.0f".format(Locale.ENGLISH, it) } ?: ""))
            }
        }
        // While loading, the bar replaces the button; the label changes once one analysis exists.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        else TextButton(onClick = onLoad) { Text(if (u == null) "Check upwind" else "Check again") }
    }
}

// ── Alerts & notifications ───────────────────────────────────────────────
@Composable
private fun AlertsContent(state: UiState, vm: WeatherViewModel, modifier: Modifier) {
    val context = LocalContext.current
    // Remembered for the life of this composition.
    val prefs = remember { AlertPrefs(context) }
    // Copied into Compose state so the chips redraw; every change writes prefs and this copy
    // together.
    var minSeverity by remember { mutableStateOf(prefs.minSeverity) }
    // Filled once from prefs; each switch writes prefs and the map, so both stay equal while the
    // screen is shown.
    val typeOn = remember { mutableStateMapOf<HazardType, Boolean>().apply {
        HazardType.entries.forEach { put(it, prefs.isEnabled(it)) } } }
    // A grant turns alerts on; a denial passes false.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted -> vm.setAlertsEnabled(granted) }
    LazyColumn(modifier, contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            SectionCard(eyebrow = "Notifications", title = "Hazard alerts") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Scan every two hours and notify", Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium)
                    // On Android 13 and later without POST_NOTIFICATIONS, switching on asks first
                    // and the launcher result decides. Switching off never asks.
                    Switch(checked = state.alertsEnabled, onCheckedChange = { on ->
                        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                            android.content.pm.PackageManager.PERMISSION_GRANTED
                        ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        else vm.setAlertsEnabled(on)
                    })
                }
                // The watched place is read from prefs on each recomposition and shown only while
                // alerts are on.
                val watched = if (state.alertsEnabled) prefs.watchedPlace() else null
                Line("Watched place", watched?.name ?: "Set when alerts are switched on")
            }
        }
        item {
            SectionCard(eyebrow = "Threshold", title = "Minimum severity") {
                // The severity chips scroll sideways when they don't fit.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    HazardSeverity.entries.forEach { s ->
                        FilterChip(selected = s == minSeverity, label = { Text(s.label) },
                            onClick = { prefs.minSeverity = s; minSeverity = s })
                    }
                }
            }
        }
        item {
            SectionCard(eyebrow = "Hazards", title = "Notify me about") {
                HazardType.entries.forEach { t ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${t.icon}  ${t.label}", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        // A type missing from the map counts as off.
                        Switch(checked = typeOn[t] == true,
                            onCheckedChange = { prefs.setEnabled(t, it); typeOn[t] = it })
                    }
                }
            }
        }
        // Same hazard list as the forecast screen, with its own empty-state card.
        if (state.hazards.isEmpty()) item { SectionCard("Active hazards", "Nothing flagged right now") { Slots.noHazardsText() } }
        else items(state.hazards) { HazardCard(it) }
        item(content = Slots.alertsDisclaimer)
    }
}
