/*
 * Checks Blend's consensus arithmetic over per-model values, its agreement scores and confidence
 * labels, the model votes on weather codes and precipitation, and the severity ranking of weather
 * codes. Inputs are built with the members and hourOf helpers.
 */
package com.evratec.forestweather.data

import kotlin.math.exp
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BlendTest {
    @Test fun consensusCountsOnlyReportingModels() {
        // Nulls stand for models that did not report. From 1, 2, 4 and 10: the mean is 17/4 =
        // 4.25, the median is (2+4)/2 = 3, the spread is the population deviation sqrt(48.75/4),
        // and the range is 9. All six members are kept but only four contribute. Agreement here is
        // exp(-spread/2), and with no values at all the result is null.
        val c = Blend.consensus(WxVar.TEMPERATURE, members(1.0, null, 2.0, 4.0, 10.0, null))!!
        assertEquals(4.25, c.mean, 1e-9)
        assertEquals(3.0, c.median, 1e-9)
        assertEquals(sqrt(12.1875), c.spread, 1e-9)
        assertEquals(9.0, c.range, 1e-9)
        assertEquals(4, c.contributing)
        assertEquals(6, c.members.size)
        assertEquals(exp(-sqrt(12.1875) / 2.0), c.agreement, 1e-9)
        assertNull(Blend.consensus(WxVar.TEMPERATURE, members(null, null)))
    }

    @Test fun oneModelGivesNeutralAgreement() {
        // A single model has no spread to judge, so agreement is the neutral 0.5.
        val c = Blend.consensus(WxVar.WIND, members(12.0))!!
        assertEquals(0.5, c.agreement, 0.0)
        assertEquals(12.0, c.median, 0.0)
        // A zero spread scores 1. A first argument of -2 with a scale of 4 gives exp(-0.5), the
        // same as 2/4 would.
        assertEquals(1.0, Blend.agreementScore(0.0, 2.0, 2), 0.0)
        assertEquals(exp(-0.5), Blend.agreementScore(-2.0, 4.0, 3), 1e-9)
    }

    @Test fun confidenceBandsAreInclusiveFromTheTop() {
        assertEquals("High", Blend.confidenceLabel(0.80))
        assertEquals("Moderate", Blend.confidenceLabel(0.7999))
        assertEquals("Moderate", Blend.confidenceLabel(0.55))
        assertEquals("Low", Blend.confidenceLabel(0.30))
        assertEquals("Very low", Blend.confidenceLabel(0.2999))
    }

    @Test fun overallAgreementWeightsAndRenormalises() {
        fun c(a: Double) = Consensus(1.0, 1.0, 1.0, 1.0, 0.0, a, members(1.0, 1.0))
        val two = ForecastHour("t", mapOf(WxVar.TEMPERATURE to c(0.9), WxVar.PRECIPITATION to c(0.5)))
        // The asserted ratios fit weights of 1 for temperature and 2 for precipitation: (0.9·1 +
        // 0.5·2)/3 = 1.9/3. In the five-variable case, wind and humidity add 2.5 to both sums and
        // cloud adds nothing. A cloud-only hour therefore has no weight and gives null.
        assertEquals(1.9 / 3.0, Blend.overallAgreement(two)!!, 1e-9)
        val all = ForecastHour("t", mapOf(WxVar.TEMPERATURE to c(1.0), WxVar.PRECIPITATION to c(0.0),
            WxVar.WIND to c(1.0), WxVar.HUMIDITY to c(1.0), WxVar.CLOUD to c(0.0)))
        assertEquals(3.5 / 5.5, Blend.overallAgreement(all)!!, 1e-9)
        assertNull(Blend.overallAgreement(ForecastHour("t", mapOf(WxVar.CLOUD to c(1.0)))))
    }

    @Test fun votesShareOfReportingModels() {
        val h = hourOf("t", WxVar.WEATHER_CODE to listOf(95.0, 95.0, 3.0, null),
            WxVar.PRECIPITATION to listOf(0.1, 0.09, 0.0, null, 2.0))
        // Votes count only reporting models. Two of the three codes are 95, giving 2/3. For
        // precipitation, 0.1 and 2.0 count as wet while 0.09 and 0.0 do not, giving 2 of 4. With
        // no such variable, both votes are null.
        assertEquals(2.0 / 3, Blend.codeVote(h) { it == 95 }!!, 1e-9)
        assertEquals(2.0 / 4, Blend.precipitationVote(h)!!, 1e-9)
        assertNull(Blend.codeVote(hourOf("t", WxVar.TEMPERATURE to 1.0)) { true })
        assertNull(Blend.precipitationVote(hourOf("t", WxVar.TEMPERATURE to 1.0)))
    }

    @Test fun severestCodeFollowsTheSeverityRankNotTheNumber() {
        // The rank table, not the code value, picks the severest code, so 56 wins over 65. Codes
        // outside the table map as asserted below.
        assertEquals(56, hourOf("t", WxVar.WEATHER_CODE to listOf(65.0, 56.0, null)).severestCode())
        assertEquals(95, hourOf("t", WxVar.WEATHER_CODE to listOf(95.0, 86.0, 3.0)).severestCode())
        assertNull(hourOf("t", WxVar.TEMPERATURE to 1.0).severestCode())
        assertEquals(15, WeatherSeverityRank.of(200))
        assertEquals(-1, WeatherSeverityRank.of(-1))
        assertEquals(90, WeatherSeverityRank.of(97))
        assertEquals(68, WeatherSeverityRank.of(77))
    }
}
