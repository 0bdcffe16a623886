/*
 * Exercises the terrain and landslide maths with literal inputs. Terrain.horn turns a 3×3
 * elevation window, listed row by row from the north, into slope degrees and a downhill aspect.
 * Terrain.profile builds a TerrainProfile from that window plus an optional outer ring, and
 * TerrainProfile scores susceptibility and gives labels. LandslideRisk finds rolling rain windows
 * and grades them into levels, which antecedent rain and terrain can then move.
 */
package com.evratec.forestweather.data

import com.evratec.forestweather.data.LandslideRisk.Level
import kotlin.math.atan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TerrainLandslideTest {
    /**
     * Varies only elevation, slope, aspect and relief; the null field and the trailing 100 stay
     * fixed, and elevation defaults to 500 m.
     */
    private fun terrain(slope: Double, elevation: Double = 500.0, aspect: Double? = null, relief: Double = 0.0) =
        TerrainProfile(elevation, slope, null, aspect, relief, 100)

    /**
     * A flat window gives slope 0 and no aspect. With the east column 10 m above the west and 100
     * m cells, the rise across two cells is 10 / 200 = 0.05, so the slope is atan(0.05) in degrees
     * and the aspect 270, the downhill side. An eight-value list must throw
     * IllegalArgumentException.
     */
    @Test fun hornSlopeAndAspect() {
        val flat = Terrain.horn(List(9) { 100.0 }, 100.0, 100.0)
        assertEquals(0.0, flat.first, 0.0); assertNull(flat.second)
        // East column 10 m higher: the slope faces west.
        val east = Terrain.horn(listOf(0.0, 5.0, 10.0, 0.0, 5.0, 10.0, 0.0, 5.0, 10.0), 100.0, 100.0)
        assertEquals(Math.toDegrees(atan(0.05)), east.first, 1e-9)
        assertEquals(270.0, east.second!!, 1e-9)
        // North row higher: the slope faces south.
        assertEquals(180.0, Terrain.horn(listOf(10.0, 10.0, 10.0, 5.0, 5.0, 5.0, 0.0, 0.0, 0.0), 100.0, 100.0).second!!, 1e-9)
        assertThrows(IllegalArgumentException::class.java) { Terrain.horn(List(8) { 0.0 }, 1.0, 1.0) }
    }

    /**
     * Given 18 values, the first nine are the inner window and the last nine the outer ring. The
     * window's centre, 5, is the elevation; the ring runs 0 to 200, giving a surrounding slope of
     * atan(200 / AREA_STEP_M) and a relief of 200. With the window alone there is no surrounding
     * slope, and relief is the window's spread, 10. samplingOffsets yields one offset per value,
     * 18, and gridOffsets index 4, the centre, is (0, 0).
     */
    @Test fun profileUsesTheOuterRingWhenSampled() {
        val window = listOf(0.0, 5.0, 10.0, 0.0, 5.0, 10.0, 0.0, 5.0, 10.0)
        val ring = List(9) { it * 25.0 }
        val p = Terrain.profile(34.0, window + ring)
        assertEquals(5.0, p.elevationM, 0.0)
        assertEquals(Math.toDegrees(atan(200.0 / Terrain.AREA_STEP_M)), p.surroundingSlopeDegrees!!, 1e-9)
        assertEquals(200.0, p.reliefM, 0.0)
        val small = Terrain.profile(34.0, window)
        assertNull(small.surroundingSlopeDegrees)
        assertEquals(10.0, small.reliefM, 0.0)
        assertEquals(18, Terrain.samplingOffsets(34.0).size)
        assertEquals(Terrain.gridOffsets(34.0)[4], 0.0 to 0.0)
    }

    /**
     * Expected scores: 0.63 for a 17° south-facing slope at 1200 m, 0.55 for a 5° slope with a 17°
     * surrounding slope and no aspect, a cap at 1.0, and 0.40 × 1.08 for a 60° slope facing -180.
     * Aspects are normalised before labelling, so -90 is W and 720 is N, and 22.5 already counts
     * as NE; no aspect gives no label. SlopeClass.of switches to GENTLE at exactly 6.0.
     */
    @Test fun susceptibilityAndAspectLabels() {
        assertEquals(0.63, TerrainProfile(1200.0, 17.0, null, 180.0, 40.0, 100).susceptibility, 1e-9)
        assertEquals(0.55, TerrainProfile(1200.0, 5.0, 17.0, null, 0.0, 100).susceptibility, 1e-9)
        assertEquals(1.0, terrain(30.0, 1200.0, 180.0, 100.0).susceptibility, 0.0)
        assertEquals(0.40 * 1.08, terrain(60.0, aspect = -180.0).susceptibility, 1e-9)
        assertEquals(listOf("N", "NE", "W", "N"), listOf(350.0, 22.5, -90.0, 720.0).map { terrain(10.0, aspect = it).aspectLabel })
        assertNull(terrain(10.0).aspectLabel)
        assertEquals(listOf(TerrainProfile.SlopeClass.FLAT, TerrainProfile.SlopeClass.GENTLE, TerrainProfile.SlopeClass.STEEP,
            TerrainProfile.SlopeClass.CLIFF), listOf(5.9, 6.0, 25.0, 55.0).map { TerrainProfile.SlopeClass.of(it) })
    }

    /**
     * Five hours give no window at all. The rain runs 4 dry hours, 6 at 2 mm, 4 dry, then 6 at 2
     * mm. Its best six-hour total, 12 mm, occurs at h4 and again at h14, and the earlier start is
     * kept. Over these 20 hours only the 6- and 12-hour windows are reported.
     */
    @Test fun rollingWindowsKeepTheEarliestBest() {
        assertTrue(LandslideRisk.windows(List(5) { 1.0 }).isEmpty())
        val rain = List(4) { 0.0 } + List(6) { 2.0 } + List(4) { 0.0 } + List(6) { 2.0 }
        val times = rain.indices.map { "h$it" }
        val six = LandslideRisk.windows(rain, times).single { it.durationHours == 6 }
        assertEquals(12.0, six.totalMm, 1e-9)
        assertEquals("h4", six.startIso)
        assertEquals(listOf(6, 12), LandslideRisk.windows(rain).map { it.durationHours })
    }

    /**
     * Totals per case: 9 mm in a day is LOW, 24 × 0.6 = 14.4 mm is WATCH, 12 × 1.5 = 18 mm in 12 h
     * is ELEVATED, 36 mm in 12 h is HIGH and 108 mm in 6 h is SEVERE. Three hours of 50 mm stay
     * LOW with no critical window, since the series is shorter than the shortest window.
     */
    @Test fun levelsFromThresholdsAndTheDailyGate() {
        fun level(rain: List<Double>) = LandslideRisk.evaluate(rain).level
        assertEquals(Level.LOW, level(listOf(9.0) + List(23) { 0.0 }))                  // under 9.4 mm a day
        assertEquals(Level.WATCH, level(List(24) { 0.6 }))
        assertEquals(Level.ELEVATED, level(List(12) { 1.5 } + List(12) { 0.0 }))
        assertEquals(Level.HIGH, level(List(12) { 3.0 } + List(12) { 0.0 }))
        assertEquals(Level.SEVERE, level(List(6) { 18.0 } + List(18) { 0.0 }))
        val none = LandslideRisk.evaluate(List(3) { 50.0 })
        assertEquals(Level.LOW, none.level); assertNull(none.critical)
    }

    /**
     * From the same ELEVATED rain, 55 mm over the previous seven days escalates to HIGH and sets
     * the flag. 27.4 mm lowers it to WATCH and 27.5 mm leaves it ELEVATED, so 27.5 is the
     * inclusive floor; a HIGH case with 100 mm is expected to stay HIGH. Terrain moves it too: 3°
     * and 12° slopes give LOW, 17° WATCH, 22° ELEVATED and 30° HIGH, with the rainfall-only level
     * kept alongside.
     */
    @Test fun antecedentRainAndTerrainMoveTheLevel() {
        val elevated = List(12) { 1.5 } + List(12) { 0.0 }
        val wet = LandslideRisk.evaluate(elevated, antecedent7dMm = 55.0)
        assertEquals(Level.HIGH, wet.level); assertTrue(wet.escalatedByAntecedent)
        val dry = LandslideRisk.evaluate(elevated, antecedent7dMm = 27.4)
        assertEquals(Level.WATCH, dry.level); assertFalse(dry.escalatedByAntecedent)
        assertEquals(Level.ELEVATED, LandslideRisk.evaluate(elevated, antecedent7dMm = 27.5).level)
        assertEquals(Level.HIGH, LandslideRisk.evaluate(List(12) { 3.0 } + List(12) { 0.0 }, antecedent7dMm = 100.0).level)

        fun onTerrain(t: TerrainProfile) = LandslideRisk.evaluate(elevated, terrain = t)
        assertEquals(Level.LOW, onTerrain(terrain(3.0)).level)
        assertEquals(Level.LOW, onTerrain(terrain(12.0)).level)
        assertEquals(Level.WATCH, onTerrain(terrain(17.0)).level)
        assertEquals(Level.ELEVATED, onTerrain(terrain(22.0)).level)
        val steep = onTerrain(terrain(30.0))
        assertEquals(Level.HIGH, steep.level)
        assertEquals(Level.ELEVATED, steep.rainfallOnlyLevel)
        assertTrue(steep.terrainAdjusted)
    }
}
