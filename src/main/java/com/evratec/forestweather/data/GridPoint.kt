package com.evratec.forestweather.data

/** One model grid point and its values. */
data class GridPoint(
    val lat: Double, val lon: Double,          // requested coordinate
    val modelLat: Double, val modelLon: Double,// coordinate the model snapped to
    val elevationM: Double?,
    val temperatureC: Double?,
    val precipitationMm: Double?,
    val humidityPct: Double?,
    val windKmh: Double?,
    val snowfallCm: Double?,
    val weatherCode: Int?,
    val rain24hMm: Double?,
    val snow24hCm: Double?,
    val gustMaxKmh: Double?,
) {
    /** Fire-danger class from this point's conditions; null without temperature or humidity. */
    val fireDanger: FireWeather.FireDanger? get() {
        val t = temperatureC ?: return null
        val rh = humidityPct ?: return null
        // Missing wind or precipitation counts as 0.0, so calm, dry conditions are assumed instead
        // of returning null. Only temperature or humidity can make the result null.
        return FireWeather.danger(t, rh, windKmh ?: 0.0, precipitationMm ?: 0.0)
    }
}
