package com.evratec.forestweather.data

/** Weather-map layers, in chip order, each reading one value of a [GridPoint]. */
enum class MapLayer(val icon: String, val label: String, val unit: String) {
    TEMPERATURE("\uD83C\uDF21", "Temperature", "°C"),
    RAIN("\uD83C\uDF27", "Rain 24h", "mm"),
    FIRE("\uD83D\uDD25", "Fire danger", ""),
    WIND("\uD83C\uDF2C", "Wind", "km/h"),
    SNOW("\u2744", "Snow 24h", "cm"),
    HUMIDITY("\uD83D\uDCA7", "Humidity", "%");

    /** FIRE gives the fire-danger class 0 (Low) .. 4 (Extreme). */
    fun valueOf(p: GridPoint): Double? = when (this) {
        TEMPERATURE -> p.temperatureC
        RAIN -> p.rain24hMm
        FIRE -> p.fireDanger?.ordinal?.toDouble()
        WIND -> p.windKmh
        SNOW -> p.snow24hCm
        HUMIDITY -> p.humidityPct
    }

    /** Fixed physical range of the layer. */
    fun range(): Pair<Double, Double> = when (this) {
        TEMPERATURE -> -30.0 to 50.0
        RAIN -> 0.0 to 150.0
        FIRE -> 0.0 to 4.0
        WIND -> 0.0 to 120.0
        SNOW -> 0.0 to 100.0
        HUMIDITY -> 0.0 to 100.0
    }

    /** Smallest spread across the grid worth colouring. */
    fun meaningfulSpan(): Double = when (this) {
        TEMPERATURE -> 1.0
        RAIN -> 0.5
        FIRE -> 1.0
        WIND -> 3.0
        SNOW -> 0.5
        HUMIDITY -> 5.0
    }

    /** Shown instead of cells when the field is flat. */
    fun emptyMessage(): String = when (this) {
        TEMPERATURE -> "Temperature is nearly the same across this area."
        RAIN -> "Rain over the next 24 hours is nearly the same across this area."
        FIRE -> "Fire danger is the same class across this area."
        WIND -> "Wind is nearly the same across this area."
        SNOW -> "Snowfall over the next 24 hours is nearly the same across this area."
        HUMIDITY -> "Humidity is nearly the same across this area."
    }
}
