package com.evratec.forestweather.data

/** Daily rollup of the forecast hours for one date. */
data class DaySummary(
    val dateIso: String,
    val tempMin: Double?,
    val tempMax: Double?,
    val precipTotalMm: Double?,
    val precipHours: Int,
    /** Chance of rain that day. */
    val rainChance: Double?,
    val windMaxKmh: Double?,
    val gustMaxKmh: Double?,
    val humidityMean: Double?,
    val agreement: Double?,
    val worstFireDanger: FireWeather.FireDanger?,
    /** The hour that set [worstFireDanger]. */
    val worstFireHour: ForecastHour?,
    /** Landslide-risk assessment for the day, or null. */
    val landslide: LandslideRisk.Assessment?,
    val conditionCode: Int?,
    val contributingModels: Int,
    val hours: List<ForecastHour>
)
