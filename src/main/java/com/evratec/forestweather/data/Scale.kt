package com.evratec.forestweather.data

import kotlin.math.max
import kotlin.math.min

/**
 * The legend range for a layer at the current time, taken from the observed min/max across the loaded
 * grid points. When the observed spread is below the layer's meaningful span the scale is marked flat;
 * temperature gets a small margin, clamped to the layer's fixed [MapLayer.range]. Pure logic.
 */
data class Scale(val min: Double, val max: Double, val flat: Boolean, val layer: MapLayer) {

    /** Normalised 0..1 position of [v] on this scale. */
    fun position(v: Double): Double = if (max <= min) 0.0 else ((v - min) / (max - min)).coerceIn(0.0, 1.0)

    companion object {
        fun of(layer: MapLayer, points: List<GridPoint>): Scale {
            // Points where the layer gives no value are dropped, not counted as zero.
            val vals = points.mapNotNull { layer.valueOf(it) }
            // Returns a placeholder 0..1 flat scale when no point has a value, because min()/max()
            // would throw on an empty list.
            if (vals.isEmpty()) return Scale(0.0, 1.0, true, layer)
            val lo = vals.min()
            val hi = vals.max()
            // Spread smaller than the layer's meaningful span → legend has no spread.
            if (hi - lo < layer.meaningfulSpan()) return Scale(lo, hi, flat = true, layer)
            // Temperature: pad the observed range by 2 degrees each side, clamped to the layer's fixed range.
            if (layer == MapLayer.TEMPERATURE) {
                val (fLo, fHi) = layer.range()
                // Example: observed 8..20 gives 6..22, unless the layer's fixed range cuts either
                // end shorter.
                return Scale(max(fLo, lo - 2.0), min(fHi, hi + 2.0), flat = false, layer)
            }
            return Scale(lo, hi, false, layer)
        }
    }
}
