package com.evratec.forestweather.data

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot

/** Sixth component for destructuring a list. */
private operator fun <T> List<T>.component6(): T = this[5]

/**
 * Pure terrain math from raw elevation samples.
 *
 * Slope/aspect come from a **3×3 point window** at fine spacing around the point; the **surrounding**
 * slope and relief use an outer 3×3 ring at the coarser [AREA_STEP_M] spacing.
 */
object Terrain {

    /**
     * Classic **Horn** slope + aspect from a 3×3 window of elevations **ordered row-major, top-left
     * (north-west) first**, at horizontal spacings [dxMetres] east–west and [dyMetres] north–south.
     *
     * elevations[index] = z[row*3 + col] with row 0 = north, row 2 = south, col 0 = west, col 2 = east.
     * returns slope in degrees (0 = flat, 90 = vertical) and aspect in degrees clockwise from north
     * (0 = N, 90 = E, 180 = S, 270 = W) — or null when the surface is flat (no defined aspect).
     */
    fun horn(
        z: List<Double>,
        dxMetres: Double,
        dyMetres: Double,
    ): Pair<Double, Double?> {
        require(z.size == 9) { "Horn slope needs a 3x3 window, got ${z.size}" }
        // Stops at component6 (index 5) via the private extension above. Index 4, the centre, is
        // read but Horn's formula never uses it.
        val (a, b, c, d, _, f) = z
        val g = z[6]
        val h = z[7]
        val i = z[8]

        // Weights 1-2-1 across the east and west columns, over 8 spacings. Example: east column 10
        // m higher than west at 100 m gives 40/800 = 0.05.
        val dzdx = ((c + 2 * f + i) - (a + 2 * d + g)) / (8.0 * dxMetres) // gradient towards east
        // Row 2 is south, so a positive value means ground rising southward.
        val dzdy = ((g + 2 * h + i) - (a + 2 * b + c)) / (8.0 * dyMetres) // gradient towards south

        // Example: combined gradient 0.05 gives about 2.9°.
        val slope = Math.toDegrees(atan(hypot(dzdx, dzdy)))

        // down-slope direction is -gradient; compass bearing measured clockwise from north = (90 - atan2)
        val aspect: Double? =
            if (abs(dzdx) < 1e-9 && abs(dzdy) < 1e-9) {
                null
            } else {
                // Down-slope vector as (east = -dzdx, north = dzdy), since dzdy points south.
                // Example: ground rising east gives 180°, bearing -90, shifted to 270 (W).
                val mathDeg = Math.toDegrees(atan2(dzdy, -dzdx))
                var bearing = 90.0 - mathDeg
                if (bearing < 0) bearing += 360.0
                // Keeps the bearing in 0 until 360.
                bearing % 360.0
            }
        return slope to aspect
    }

    /** Offsets (lat, lon) around [lat]: the nine fine 3×3 points at [STEP_M] (drive slope/aspect)
     *  followed by the nine outer-ring points at [AREA_STEP_M] (drive relief / surrounding slope), in the
     *  ordering [profile] consumes. */
    fun samplingOffsets(lat: Double): List<Pair<Double, Double>> =
        gridOffsets(lat, STEP_M) + gridOffsets(lat, AREA_STEP_M)

    /**
     * The nine points of a 3×3 window at spacing [stepM] around [lat], ordered **north row first, then
     * centre, then south; within a row, west, centre, east** — the order [horn]/[profile] expect
     * (index 4 is the centre).
     */
    fun gridOffsets(
        lat: Double,
        stepM: Int = STEP_M,
    ): List<Pair<Double, Double>> {
        // About 111,320 m per degree of latitude, so 100 m is about 0.000898°.
        val dLat = stepM / 111_320.0
        // A longitude degree shrinks with cos(lat). At 34° 100 m is about 0.00108°. The floor
        // avoids dividing by zero at the poles.
        val dLon = stepM / (111_320.0 * cos(Math.toRadians(lat)).coerceAtLeast(1e-6))
        val out = ArrayList<Pair<Double, Double>>(9)
        // r = 1 (north) comes first and columns run west to east, matching horn's index layout.
        // These are offsets, not absolute coordinates.
        for (r in listOf(1, 0, -1)) for (c in listOf(-1, 0, 1)) out += r * dLat to c * dLon
        return out
    }

    /**
     * Build a [TerrainProfile] from elevations at [samplingOffsets]. The first nine (fine 3×3) drive
     * slope/aspect and give the centre elevation; when the nine outer-ring values are also present they
     * drive the **surrounding** slope, and relief is taken over all samples (otherwise over the first nine).
     */
    fun profile(
        lat: Double,
        elevations: List<Double>,
        stepM: Int = STEP_M,
    ): TerrainProfile {
        // Fewer than nine elevations makes horn's require throw.
        val window = elevations.take(9)
        // The same spacing serves east–west and north–south, so elevations must have been sampled
        // at this stepM.
        val (slope, aspect) = horn(window, stepM.toDouble(), stepM.toDouble())

        // Surrounding slope: the grade across the outer ring's min–max span at the ring spacing.
        // Null when the ring is missing.
        val surroundingSlope: Double? =
            if (elevations.size >= 18) {
                val ring = elevations.subList(9, 18)
                // The full ring span is divided by one ring spacing. Example: 200 m span gives
                // atan(0.5), about 26.6°.
                Math.toDegrees(atan((ring.max() - ring.min()) / AREA_STEP_M))
            } else {
                null
            }

        // Relief uses all 18 samples when the ring is present, so it can only grow compared with
        // the window alone.
        val reliefSource = if (elevations.size >= 18) elevations else window
        return TerrainProfile(
            elevationM = window[4],
            slopeDegrees = slope,
            surroundingSlopeDegrees = surroundingSlope,
            aspectDegrees = aspect,
            reliefM = reliefSource.max() - reliefSource.min(),
            sampleStepM = stepM,
        )
    }

    /** Spacing of the fine 3×3 window, metres. */
    const val STEP_M: Int = 100

    /** Spacing of the wider outer ring, metres. */
    const val AREA_STEP_M: Int = 400
}
