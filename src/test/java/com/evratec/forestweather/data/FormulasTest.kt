/*
 * Pins FireWeather, HeatStress and Convective to fixed inputs and outputs. It covers fire danger
 * classes, heat and cold levels from absolute values and departures, the heat index and its advice
 * text, rain-rate stages, the hail value with its freezing-level factor, and the cloudburst score.
 * Each assertion is a threshold or a worked case of one function.
 */
package com.evratec.forestweather.data

import com.evratec.forestweather.data.Convective.HailRisk
import com.evratec.forestweather.data.Convective.RainIntensity
import com.evratec.forestweather.data.FireWeather.FireDanger
import com.evratec.forestweather.data.HeatStress.ColdLevel
import com.evratec.forestweather.data.HeatStress.HeatLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Fire, heat and convective formulas. */
class FormulasTest {
    @Test fun fireDangerFromIndexWindAndRain() {
        // With a first argument of 27 and the others zero, second arguments of 30, 45, 60 and 80
        // step the class down from VERY_HIGH to LOW.
        assertEquals(listOf(FireDanger.VERY_HIGH, FireDanger.HIGH, FireDanger.MODERATE, FireDanger.LOW),
            listOf(30.0, 45.0, 60.0, 80.0).map { FireWeather.danger(27.0, it, 0.0, 0.0) })
        // Hot, dry and windy lifts one step, up to EXTREME.
        assertEquals(FireDanger.EXTREME, FireWeather.danger(35.0, 10.0, 30.0, 0.0))
        // The last argument lowers the class. A value of 1.0 drops EXTREME to LOW. A value of 0.5
        // drops EXTREME to VERY_HIGH and HIGH to MODERATE, while MODERATE stays MODERATE.
        assertEquals(FireDanger.LOW, FireWeather.danger(35.0, 10.0, 30.0, 1.0))
        assertEquals(FireDanger.VERY_HIGH, FireWeather.danger(35.0, 10.0, 30.0, 0.5))
        assertEquals(FireDanger.MODERATE, FireWeather.danger(27.0, 45.0, 0.0, 0.5))
        assertEquals(FireDanger.MODERATE, FireWeather.danger(27.0, 60.0, 0.0, 0.5))
        // dangerFor needs humidity as well as temperature, and temperature alone gives null.
        assertEquals(null, FireWeather.dangerFor(hourOf("t", WxVar.TEMPERATURE to 30.0)))
        assertEquals(FireDanger.HIGH, FireWeather.dangerFor(hourOf("t", WxVar.TEMPERATURE to 27.0, WxVar.HUMIDITY to 45.0)))
    }

    @Test fun heatLevels() {
        // At 2000 m the first argument decides: 47 is severe even with a larger second value, and
        // 45 is a heat wave. At 1200 m, CAUTION begins at exactly 30 while 29.9 is NONE.
        assertEquals(HeatLevel.SEVERE_HEAT_WAVE, HeatStress.classify(47.0, 50.0, 2000.0))
        assertEquals(HeatLevel.HEAT_WAVE, HeatStress.classify(45.0, null, 2000.0))
        assertEquals(HeatLevel.NONE, HeatStress.classify(29.9, null, 1200.0))
        assertEquals(HeatLevel.CAUTION, HeatStress.classify(30.0, null, 1200.0))
        // At 700 m and at 699 m, values of 36.9 and 39.9 against 20 still give NONE.
        assertEquals(HeatLevel.NONE, HeatStress.classify(36.9, 20.0, 700.0))
        assertEquals(HeatLevel.NONE, HeatStress.classify(39.9, 20.0, 699.0))
        // At 100 m, departures of the first argument above the second give: 6.5 severe, 4.5 heat
        // wave, 3.0 caution, 2.5 none.
        assertEquals(listOf(HeatLevel.SEVERE_HEAT_WAVE, HeatLevel.HEAT_WAVE, HeatLevel.CAUTION, HeatLevel.NONE),
            listOf(6.5, 4.5, 3.0, 2.5).map { HeatStress.classify(40.0, 40.0 - it, 100.0) })
    }

    @Test fun coldLevels() {
        // A first argument of 0 with -5 is FROST. A value of 4.0 with no second argument is COLD,
        // and 4.1 is not. When the second argument exceeds the first, gaps of 6.4, 4.5, 3.0 and
        // 2.9 give severe cold wave, cold wave, cold and none.
        assertEquals(ColdLevel.FROST, HeatStress.classifyCold(0.0, -5.0))
        assertEquals(ColdLevel.COLD, HeatStress.classifyCold(4.0, null))
        assertEquals(ColdLevel.NONE, HeatStress.classifyCold(4.1, null))
        assertEquals(listOf(ColdLevel.SEVERE_COLD_WAVE, ColdLevel.COLD_WAVE, ColdLevel.COLD, ColdLevel.NONE),
            listOf(6.4, 4.5, 3.0, 2.9).map { HeatStress.classifyCold(5.0, 5.0 + it) })
    }

    @Test fun heatIndexAndAdvice() {
        // At 26.6 °C the heat index equals the temperature, even at 90 % humidity.
        assertEquals(26.6, HeatStress.heatIndexC(26.6, 90.0), 0.0)
        assertEquals(41.07, HeatStress.heatIndexC(32.222, 70.0), 0.01)   // NWS: 90 °F at 70 % is 106 °F
        assertEquals(36.71, HeatStress.heatIndexC(40.0, 10.0), 0.01)     // dry adjustment
        assertEquals(34.00, HeatStress.heatIndexC(28.0, 90.0), 0.01)     // humid adjustment
        // Values of 54, 41 and 32 land in the extreme, danger and caution bands, while 31.9 gets
        // no warning.
        assertEquals(listOf("Extreme danger: heat stroke imminent", "Danger: heat stroke likely with exertion",
            "Caution: cramps and exhaustion possible", "No significant heat stress"),
            listOf(54.0, 41.0, 32.0, 31.9).map { HeatStress.heatIndexAdvice(it) })
    }

    @Test fun rainIntensityStages() {
        // Each rate falls in the stage listed beside it, so 99.9 is still extremely intense and
        // 100 is a cloudburst. A negative rate fits no stage and throws.
        assertEquals(listOf(RainIntensity.LIGHT, RainIntensity.MODERATE, RainIntensity.INTENSE,
            RainIntensity.VERY_INTENSE, RainIntensity.EXTREMELY_INTENSE, RainIntensity.CLOUDBURST),
            listOf(0.0, 10.0, 25.0, 30.0, 99.9, 100.0).map { RainIntensity.of(it) })
        assertThrows(NoSuchElementException::class.java) { RainIntensity.of(-0.1) }
    }

    @Test fun hailFromShipFreezingLevelAndCode() {
        // These inputs give 1.4. A zero first argument, or a fourth argument of 5 instead of -15,
        // gives 0.
        assertEquals(1.4, Convective.ship(2000.0, 14.0, 7.0, -15.0, 20.0), 1e-9)
        assertEquals(0.0, Convective.ship(0.0, 14.0, 7.0, -15.0, 20.0), 0.0)
        assertEquals(0.0, Convective.ship(2000.0, 14.0, 7.0, 5.0, 20.0), 0.0)
        assertEquals(14.9, Convective.mixingRatio(20.0, 1000.0), 0.05)
        // Relative to an elevation of 1000 m: an unknown level counts fully, and a level at that
        // elevation gives 0.2. The factor rises from 0.5 at 2400 m to 1.0 at 2500 m, then falls to
        // 0.6 at 5600 m, 0.3 at 6500 m and 0.1 at 8000 m.
        assertEquals(listOf(1.0, 0.2, 0.5, 1.0, 0.6, 0.3, 0.1),
            listOf(null, 1000.0, 2400.0, 2500.0, 5600.0, 6500.0, 8000.0).map { Convective.freezingLevelFactor(it, 1000.0) })
        // 1 with a full factor is SIGNIFICANT, and 0.1 with a full factor is POSSIBLE. Codes 96
        // and 99 lift weak values: 1 with half the factor and 96 is LIKELY, 0 with 99 is LIKELY,
        // and 0.05 with 96 is POSSIBLE, while 0.09 with 95 stays NONE.
        assertEquals(HailRisk.SIGNIFICANT, Convective.hailRisk(1.0, 1.0, null))
        assertEquals(HailRisk.LIKELY, Convective.hailRisk(1.0, 0.5, 96))
        assertEquals(HailRisk.POSSIBLE, Convective.hailRisk(0.1, 1.0, null))
        assertEquals(HailRisk.LIKELY, Convective.hailRisk(0.0, 1.0, 99))
        assertEquals(HailRisk.POSSIBLE, Convective.hailRisk(0.05, 1.0, 96))
        assertEquals(HailRisk.NONE, Convective.hailRisk(0.09, 1.0, 95))
    }

    @Test fun cloudburstFavourabilitySumsWhatIsKnown() {
        // Known terms add up and null ones are skipped, so the second case sums to 0.45 + 0.12
        // with its second argument null. The total is capped at 1.0, and the low inputs of the
        // last case give 0.
        assertEquals(0.675, Convective.cloudburstFavourability(15.0, 750.0, null, 1500.0), 1e-9)
        assertEquals(0.45 + 0.12, Convective.cloudburstFavourability(30.0, null, 40.0, 999.0), 1e-9)
        assertEquals(1.0, Convective.cloudburstFavourability(100.0, 5000.0, 80.0, 2500.0), 1e-9)
        assertEquals(0.0, Convective.cloudburstFavourability(0.0, 0.0, 10.0, 3000.0), 0.0)
    }
}
