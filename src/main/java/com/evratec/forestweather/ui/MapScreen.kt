/*
 * Shows a forecast map: an osmdroid OpenStreetMap view inside Compose, overlaid with one
 * translucent colored rectangle per grid point, plus layer chips, zoom buttons, a loading spinner,
 * an error banner and a legend under the map. Data flows from MapScreen into OsmMap, whose update
 * block clears old Polygon overlays and calls addCells, which colors each point through Scale,
 * rampColor and lerpStops. Control flows back through panning, pinching and the zoom buttons,
 * which all call scheduleViewportFetch. That function debounces through a file-level Handler and a
 * single pending Runnable, then passes the visible BoundingBox to onViewportSettled. Legend
 * rebuilds the Scale from the same layer and points, so its end labels and gradient match the cell
 * colors.
 */
package com.evratec.forestweather.ui

import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evratec.forestweather.data.GridRepository
import com.evratec.forestweather.data.MapLayer
import com.evratec.forestweather.data.Scale
import com.evratec.forestweather.data.WeatherGrid
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polygon

// ────────────────────────────────────────────────────────────────────────
// OpenStreetMap basemap (osmdroid). The forecast is painted as translucent
// color CELLS over every grid point; each cell's size is derived from the
// grid spacing so the cells tile the area.
// ────────────────────────────────────────────────────────────────────────

private var viewportTask: Runnable? = null
/**
 * The handler is bound to the main looper, so the debounced task runs on the UI thread where the
 * MapView is read. Because it and viewportTask live at file level, every map in the process shares
 * one pending fetch.
 */
private val viewportHandler = Handler(Looper.getMainLooper())

/**
 * When grid is null, no cells are drawn and the legend falls back to the layer's default range.
 * The default onViewportSettled ignores settled viewports.
 */
@Composable
fun MapScreen(
    grid: WeatherGrid?,
    loading: Boolean,
    error: String?,
    layer: MapLayer,
    onLayerChange: (MapLayer) -> Unit,
    onViewportSettled: (BoundingBox) -> Unit = {},
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxSize()) {
        // This holds the MapView created in OsmMap's factory so the zoom buttons, which sit
        // outside the AndroidView, can drive it. It stays null until the factory runs, and until
        // then the buttons do nothing.
        val mapRef = remember { mutableStateOf<MapView?>(null) }
        Box(modifier = Modifier
            .fillMaxWidth()
            .weight(1f)) {

            // Box children draw in order, so the map sits at the bottom and the error banner,
            // chips, zoom column and spinner are layered above it.
            OsmMap(grid = grid, layer = layer, onViewportSettled = onViewportSettled,
                mapRef = mapRef)

            if (error != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(12.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.95f))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    Text(text = error, style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            LayerChips(active = layer, onChange = onLayerChange,
                modifier = Modifier.align(Alignment.TopCenter))

            // Touch-friendly zoom controls (pinch works too). Updates the map
            // directly and refetches the viewport grid after zooming settles.
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The button schedules a fetch itself as well as zooming. If the map listener also
                // fires, the duplicate is harmless, because each schedule cancels the pending one.
                ZoomButton(label = "+", onClick = {
                    mapRef.value?.let { m ->
                        m.controller.zoomIn()
                        scheduleViewportFetch(m, onViewportSettled)
                    }
                })
                ZoomButton(label = "−", onClick = {
                    mapRef.value?.let { m ->
                        m.controller.zoomOut()
                        scheduleViewportFetch(m, onViewportSettled)
                    }
                })
            }

            // The spinner covers the whole map area but leaves the map and controls drawn
            // underneath it.
            if (loading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            }
        }
        // Legend is OUTSIDE the map area so cells at the lowest edge are not
        // cut off by it.
        Legend(layer = layer, grid = grid)
    }
}

// ── Layer picker chips ───────────────────────────────────────────────────
@Composable
private fun LayerChips(active: MapLayer, onChange: (MapLayer) -> Unit, modifier: Modifier = Modifier) {
    // Scrollable so chip labels are never clipped on narrow screens / large
    // font sizes.
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One chip per MapLayer entry, in declaration order; a chip is highlighted only when its
        // entry equals the active layer.
        items(MapLayer.entries) { layerItem ->
            val selected = layerItem == active
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(
                        if (selected) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
                    )
                    .clickable { onChange(layerItem) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = layerItem.icon, style = MaterialTheme.typography.labelLarge,
                    color = if (selected) MaterialTheme.colorScheme.onPrimary
                            else MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    text = layerItem.label, style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    color = if (selected) MaterialTheme.colorScheme.onPrimary
                            else MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}

// ── The OSM map (AndroidView wrapping osmdroid MapView) ─────────────────
@Composable
private fun OsmMap(
    grid: WeatherGrid?,
    layer: MapLayer,
    onViewportSettled: (BoundingBox) -> Unit,
    mapRef: MutableState<MapView?>
) {
    // Frame AJK once when the map first gets a real size (a fixed zoom to a
    // bounding box before layout is a no-op).
    val framed = remember { mutableStateOf(false) }
    // The factory runs once to build and configure the MapView. Update runs again whenever grid or
    // layer change and redraws the cells from scratch.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx))
            Configuration.getInstance().isDebugMode = false
            Configuration.getInstance().userAgentValue = "AJKForestWeather/1.0"
            MapView(ctx).apply {
                // The MAPNIK tile source supplies the standard OpenStreetMap tiles credited in the
                // legend.
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                // Start zoomed out over the whole area.
                controller.setZoom(8.0)
                controller.setCenter(GeoPoint(33.95, 73.95))
                // Clamps user zoom to levels 6 through 14, so neither pinching nor the buttons can
                // leave that range.
                minZoomLevel = 6.0
                maxZoomLevel = 14.0
                // When the map settles at a new view, fetch a grid for what's
                // on screen (zoomed-in detail).
                addMapListener(object : MapListener {
                    // Every scroll or zoom event restarts the 1.5 s timer, so a fetch happens only
                    // once movement has stopped for that long.
                    override fun onScroll(event: ScrollEvent?): Boolean {
                        scheduleViewportFetch(this@apply, onViewportSettled); return false
                    }
                    override fun onZoom(event: ZoomEvent?): Boolean {
                        scheduleViewportFetch(this@apply, onViewportSettled); return false
                    }
                })
                // Publishes the view to MapScreen so the zoom buttons can reach it.
                mapRef.value = this
                // Frame AJK exactly once; after that, leave the user's
                // pan/zoom alone.
                addOnFirstLayoutListener { _, _, _, _, _ ->
                    if (!framed.value) {
                        // BoundingBox takes north, east, south, west. False turns off animation,
                        // and 24 is the border in pixels kept around the box.
                        zoomToBoundingBox(BoundingBox(GridRepository.LAT_MAX, GridRepository.LON_MAX,
                            GridRepository.LAT_MIN, GridRepository.LON_MIN), false, 24)
                        framed.value = true
                    }
                }
            }
        },
        update = { map ->
            // Remove previous cell overlays
            map.overlays.removeAll { it is Polygon }
            grid?.let { g -> addCells(map, g, layer, Scale.of(layer, g.points)) }
            map.invalidate()
        }
    )
}

// ── Zoom button (touch-friendly + control) ──────────────────────────────
@Composable
private fun ZoomButton(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.94f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text = label, style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface)
    }
}

// ── Debounced viewport fetch: waits until panning settles (~1.5s), then
// hands the current bounding box to the caller once. ───────────────────
internal fun scheduleViewportFetch(map: MapView, onSettled: (BoundingBox) -> Unit) {
    // Cancelling the earlier Runnable is what makes this a debounce: only the last call in a burst
    // reaches onSettled.
    viewportTask?.let { viewportHandler.removeCallbacks(it) }
    val task = Runnable {
        // The box is read when the task runs, not when it is scheduled, so it reflects where the
        // map came to rest.
        val bb = map.boundingBox
        // Ignore degenerate boxes (map not fully initialised yet).
        if (bb.latitudeSpan > 0.02 && bb.longitudeSpan > 0.02) onSettled(bb)
    }
    // This remembers the task so the next call can cancel it. It is never cleared after running,
    // and removing an already-run callback has no effect.
    viewportTask = task
    // The 1500 ms delay is the settle window; a scroll arriving within it pushes the fetch back by
    // another 1500 ms.
    viewportHandler.postDelayed(task, 1500)
}

// ── Color cells: one translucent ramp-colored polygon per grid point ────
private fun addCells(map: MapView, grid: WeatherGrid, layer: MapLayer, scale: Scale) {
    // The steps are the grid's spacing in degrees, and each cell spans one step centered on its
    // point.
    val latStep = grid.latStep
    val lonStep = grid.lonStep
    // A flat field has no hue to show — draw nothing; the legend explains
    // why.
    if (scale.flat) return
    // Slight overlap so adjacent cells tile without hairline gaps.
    val overlap = 1.02
    // Example: with latStep 0.1, halfLat = 0.05 × 1.02 = 0.051. Each cell is then 0.102° tall and
    // overlaps its neighbor by 0.002°.
    val halfLat = latStep / 2 * overlap
    val halfLon = lonStep / 2 * overlap
    for (p in grid.points) {
        val v = layer.valueOf(p)
        // Points with no value for this layer are drawn in neutral gray and fainter. Other points
        // take the ramp color at their 0–1 position within the scale.
        val color = if (v == null) Color(0xFF9AA0A6) else rampColor(layer, scale.position(v))
        val alpha = if (v == null) 0.30f else 0.55f
        val cell = Polygon(map).apply {
            // North-up axis-aligned rectangle in geographic coordinates.
            points = listOf(
                GeoPoint(p.lat - halfLat, p.lon - halfLon), // SW
                GeoPoint(p.lat - halfLat, p.lon + halfLon), // SE
                GeoPoint(p.lat + halfLat, p.lon + halfLon), // NE
                GeoPoint(p.lat + halfLat, p.lon - halfLon)  // NW
            )
            // lerpStops always returns opaque colors, so translucency is applied only here. The
            // outline is made invisible so the cells blend into a continuous field.
            fillPaint.color = color.copy(alpha = alpha).toArgb()
            outlinePaint.color = Color.Transparent.toArgb()
            outlinePaint.strokeWidth = 0f
            // The title carries the value to one decimal place, formatted with the default locale,
            // followed by the layer's unit.
            title = if (v == null) "${layer.label}: no data" else "${layer.label}: ${"%.1f".format(v)} ${layer.unit}"
        }
        // Cells pile up as overlays; update removes every Polygon first, so repeated redraws never
        // stack duplicates.
        map.overlays.add(cell)
    }
}

// ── Continuous color ramps ──────────────────────────────────────────────
fun rampColor(layer: MapLayer, t: Double): Color = when (layer) {
    // Each layer has its own list of stops. t is meant to run from 0 (scale minimum) to 1
    // (maximum), and out-of-range values are clamped in lerpStops.
    MapLayer.TEMPERATURE -> lerpStops(t, listOf(
        Color(0xFF3B6FD4), Color(0xFF4FB0E8), Color(0xFF7FD68A), Color(0xFFF2D335), Color(0xFFF2762E), Color(0xFFE23B2E)))
    MapLayer.RAIN -> lerpStops(t, listOf(
        Color(0xFF123D26), Color(0xFF2F7FB5), Color(0xFF4FB0E8), Color(0xFF9BE3FF)))
    MapLayer.FIRE -> lerpStops(t, listOf(
        Color(0xFF4CD07A), Color(0xFFBEDC4A), Color(0xFFF2B335), Color(0xFFF2762E), Color(0xFFE23B2E)))
    MapLayer.WIND -> lerpStops(t, listOf(
        Color(0xFF1B4D30), Color(0xFF7FD68A), Color(0xFFF2D335), Color(0xFFE23B2E)))
    MapLayer.SNOW -> lerpStops(t, listOf(
        Color(0xFF1B3A4D), Color(0xFF6FA8D6), Color(0xFFD8ECFF), Color(0xFFFFFFFF)))
    MapLayer.HUMIDITY -> lerpStops(t, listOf(
        Color(0xFFC08A3E), Color(0xFFBEDC4A), Color(0xFF4FB0E8), Color(0xFF2F4FB5)))
}

/**
 * Finds the stop pair for t and blends their RGB channels linearly. Example with 6 stops and t =
 * 0.5: x = 2.5, i = 2, f = 0.5, which gives the midpoint of stops 2 and 3. With t = 1, x = 5 and i
 * is capped at 4, so f = 1 returns the last stop exactly.
 */
private fun lerpStops(t: Double, stops: List<Color>): Color {
    // These guards keep stops.size - 2 from going negative in the index clamp below.
    if (stops.isEmpty()) return Color.Gray
    if (stops.size == 1) return stops[0]
    val x = (t.coerceIn(0.0, 1.0) * (stops.size - 1))
    val i = x.toInt().coerceIn(0, stops.size - 2)
    val f = (x - i).toFloat()
    val a = stops[i]; val b = stops[i + 1]
    return Color(a.red + (b.red - a.red) * f, a.green + (b.green - a.green) * f,
        a.blue + (b.blue - a.blue) * f, 1f)
}

@Composable
private fun Legend(layer: MapLayer, grid: WeatherGrid?) {
    // The scale is rebuilt from the same inputs addCells uses, so the end labels match the colors
    // on the map.
    val scale = grid?.let { Scale.of(layer, it.points) }
    // Without a grid, the numeric labels come from the layer's fixed range instead of the data.
    val lo = scale?.min ?: layer.range().first
    val hi = scale?.max ?: layer.range().second
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // A flat scale is the case where addCells draws nothing, so the legend shows the layer's
        // explanation instead.
        if (scale?.flat == true) {
            Text(
                text = layer.emptyMessage(),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(6.dp))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Fire shows the words Low and Extreme, while other layers show their minimum and
            // maximum with units.
            Text(
                // Fire shows qualitative bands rather than a numeric value.
                text = if (layer == MapLayer.FIRE) "Low" else "${"%.1f".format(lo)} ${layer.unit}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(text = layer.label, style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            Text(
                text = if (layer == MapLayer.FIRE) "Extreme" else "${"%.1f".format(hi)} ${layer.unit}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .clip(RoundedCornerShape(5.dp))) {
            // Forty equal-width swatches with t = i / 39, so the first is exactly 0 and the last
            // exactly 1, matching the ends of the ramp.
            for (i in 0 until 40) {
                Box(modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .background(rampColor(layer, i / 39.0)))
            }
        }
        Spacer(Modifier.height(8.dp))
        // substringAfter("T") keeps the time part of the ISO timestamp; if there is no "T", the
        // whole string is shown. Before any grid arrives, a loading message appears instead.
        Text(
            text = grid?.let { "${it.points.size} points · cells ~${"%.1f".format(it.cellKm)} km · valid ${it.validForIso.substringAfter("T")} PKT · zoom in to refine" } ?: "Loading grid…",
            style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline
        )
        // Attribution for the OpenStreetMap tiles is always shown, whatever the grid state.
        Text(
            text = "Base map © OpenStreetMap contributors",
            style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline
        )
    }
}
