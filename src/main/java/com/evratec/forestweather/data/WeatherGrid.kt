package com.evratec.forestweather.data

/** A grid of weather points over a lat/lon box for one map layer. */
data class WeatherGrid(
    val points: List<GridPoint>,
    /** The forecast hour (ISO) every point's values refer to. */
    val validForIso: String,
    val fetchedAtEpochMs: Long,
    val rows: Int,
    val cols: Int,
    val latMin: Double,
    val latMax: Double,
    val lonMin: Double,
    val lonMax: Double,
    val layer: MapLayer,
) {
    /** Grid spacing in degrees latitude. */
    val latStep: Double get() = (latMax - latMin) / (rows - 1)
    /**
     * Steps count gaps between edge points, so rows or cols of 1 divide by zero and give Infinity
     * or NaN without throwing. E.g. lat 50 to 52 with 5 rows gives latStep 0.5 and cellKm 55.5.
     */
    val lonStep: Double get() = (lonMax - lonMin) / (cols - 1)
    /** Approximate spacing of one cell in km (latitude direction). */
    val cellKm: Double get() = latStep * 111.0
}
