package com.evratec.forestweather.data

/**
 * Weather variables.
 *
 * [apiId] is the key used in requests and responses; [tier] groups the
 * variables into CORE, ANTECEDENT and HAZARD.
 */
enum class WxVar(
    val apiId: String,
    val label: String,
    val unit: String,
    /** Max spread (same unit as series) considered "models agree". */
    val toleranceForAgreement: Double,
    val tier: VarTier = VarTier.CORE,
) {
    /**
     * Entries without a tier are CORE. Each tolerance is in the entry's own unit, e.g. 2.0 °C
     * here.
     */
    TEMPERATURE("temperature_2m", "Temperature", "°C", toleranceForAgreement = 2.0),
    HUMIDITY("relative_humidity_2m", "Humidity", "%", toleranceForAgreement = 10.0),
    PRECIPITATION("precipitation", "Precipitation", "mm", toleranceForAgreement = 1.0),
    WIND("wind_speed_10m", "Wind", "km/h", toleranceForAgreement = 6.0),
    GUSTS("wind_gusts_10m", "Gusts", "km/h", toleranceForAgreement = 10.0),
    CLOUD("cloud_cover", "Cloud cover", "%", toleranceForAgreement = 20.0),
    SOIL_MOISTURE("soil_moisture_0_to_7cm", "Soil moisture", "m3/m3", toleranceForAgreement = 0.05, tier = VarTier.ANTECEDENT),
    SNOWFALL("snowfall", "Snowfall", "cm", toleranceForAgreement = 1.0, tier = VarTier.HAZARD),
    /**
     * This tolerance is counted in raw code numbers, which are categories, not a scale.
     */
    WEATHER_CODE("weather_code", "Weather", "", toleranceForAgreement = 1.0),
    // Thunderstorm-related variables: CAPE, freezing level and precipitable water.
    CAPE("cape", "CAPE", "J/kg", toleranceForAgreement = 400.0, tier = VarTier.HAZARD),
    FREEZING_LEVEL("freezing_level_height", "Freezing level", "m", toleranceForAgreement = 300.0, tier = VarTier.HAZARD),
    /**
     * apiId is the request and response key, so it must match the service's name exactly.
     */
    PRECIPITABLE_WATER(
        "total_column_integrated_water_vapour", "Precipitable water", "mm",
        toleranceForAgreement = 5.0, tier = VarTier.HAZARD,
    ),
}
