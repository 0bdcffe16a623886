package com.evratec.forestweather.data

/** Members for the six models in order; missing trailing models report nothing. */
fun members(vararg v: Double?): List<ModelValue> =
    NwpModel.entries.mapIndexed { i, m -> ModelValue(m, v.getOrNull(i)) }

/** An hour blended from per-model values, as WeatherRepository.parse builds it. */
fun hourOf(time: String, vararg vals: Pair<WxVar, List<Double?>>): ForecastHour =
    ForecastHour(time, vals.mapNotNull { (v, xs) -> Blend.consensus(v, members(*xs.toTypedArray()))?.let { v to it } }.toMap())

/** The same value from every model. */
fun hourOf(time: String, vararg vals: Pair<WxVar, Double>, models: Int = 6): ForecastHour =
    hourOf(time, *vals.map { (v, x) -> v to List(models) { x } }.toTypedArray())

fun forecastOf(hours: List<ForecastHour>, elevationM: Double? = 800.0, past: List<ForecastHour> = emptyList()) =
    Forecast(Places.default, elevationM, "Asia/Karachi", hours, past, NwpModel.entries, 0L)
