/*
 * Builds the ranked alert list from a blended forecast. detect walks each hour from the current
 * one onward through five hourly checks, then each day summary through four daily checks; every
 * check returns one HazardAlert or null. Daily alerts set hoursAhead to the day index times 24.
 * The results are cut to one alert per HazardType, keeping the severest and, on a tie, the
 * soonest, then ordered severest first and soonest next. For example, SNOW at WATCH in 3 h and at
 * WARNING in 10 h leaves only the 10 h WARNING.
 */
package com.evratec.forestweather.data

/**
 * Turns raw model output into the ranked list of things a forester should act on.
 */
object HazardDetector {

    // Snow accumulation cm/h.
    const val SNOW_WATCH_CM = 5.0
    /**
     * Snow thresholds are compared with >=, so exactly 15 cm/h is a WARNING, and anything from 1
     * cm/h up to 5 cm/h is an ADVISORY.
     */
    const val SNOW_WARNING_CM = 15.0
    const val SNOW_EMERGENCY_CM = 30.0

    // Wind gust km/h.
    const val WIND_WATCH_KMH = 60.0
    /**
     * Gusts below WIND_WATCH_KMH raise nothing, so wind never produces an ADVISORY; for example,
     * 90 km/h gives a WARNING.
     */
    const val WIND_WARNING_KMH = 85.0
    const val WIND_EMERGENCY_KMH = 110.0

    /**
     * @param days         forecast day summaries (used for the daily hazards)
     * @param normals      climate normals; when supplied, heat is flagged as an anomaly
     * @param nowIso       the current hour; hours before it are excluded
     */
    fun detect(
        forecast: Forecast,
        days: List<DaySummary>,
        normals: Climatology? = null,
        nowIso: String? = null
    ): List<HazardAlert> {
        val alerts = mutableListOf<HazardAlert>()
        val hours = forecast.hours
        // An empty hourly list returns here, so no daily alerts are produced either, even when
        // days is not empty.
        if (hours.isEmpty()) return alerts

        // Finds the first hour whose timeIso sorts at or after nowIso, comparing them as strings,
        // so both must share one format. If no hour matches, indexOfFirst gives -1, which is
        // coerced to 0, as is a null nowIso, so every hour is scanned.
        val nowIndex = nowIso?.let { now -> hours.indexOfFirst { it.timeIso >= now } }
            ?.coerceAtLeast(0) ?: 0
        // A missing elevation is treated as 1000 m, both for the cloudburst band and for heat
        // classification.
        val elev = forecast.elevationM ?: 1000.0

        for ((i, h) in hours.withIndex()) {
            // For example, index 7 with nowIndex 4 is 3 hours ahead; earlier hours come out
            // negative and are skipped.
            val ahead = i - nowIndex
            if (ahead < 0) continue
            val lead = LeadTime.forHoursAhead(ahead)

            // Each hour can add up to five alerts, one per check; the final grouping keeps only
            // one per type.
            precipitationAlert(h, ahead, lead, elev)?.let(alerts::add)
            snowAlert(h, ahead, lead)?.let(alerts::add)
            windAlert(h, ahead, lead)?.let(alerts::add)
            thunderAndHailAlert(h, ahead, lead, elev)?.let(alerts::add)
            freezingRainAlert(h, ahead, lead)?.let(alerts::add)
        }

        // Days are not filtered by nowIso; day index d is treated as d days ahead.
        for ((d, day) in days.withIndex()) {
            heatAlert(day, d, elev, normals)?.let(alerts::add)
            coldAlert(day, d, normals)?.let(alerts::add)
            landslideAlert(day, d)?.let(alerts::add)
            fireAlert(day, d)?.let(alerts::add)
        }

        // De-duplicate by type, keeping the severest, then rank.
        return alerts
            .groupBy { it.type }
            .map { (_, list) -> list.sortedWith(
                compareByDescending<HazardAlert> { it.severity.ordinal }
                    .thenBy { it.hoursAhead }).first() }
            .sortedWith(compareByDescending<HazardAlert> { it.severity.ordinal }
                .thenBy { it.hoursAhead })
    }

    private fun precipitationAlert(
        h: ForecastHour, ahead: Int, lead: LeadTime, elevationM: Double
    ): HazardAlert? {
        val mm = h.mean(WxVar.PRECIPITATION) ?: return null
        // Below 10 mm/h nothing is raised; any intensity not listed in the when maps to ADVISORY.
        if (mm < 10.0) return null
        val intensity = Convective.RainIntensity.of(mm)
        val severity = when (intensity) {
            Convective.RainIntensity.CLOUDBURST,
            Convective.RainIntensity.EXTREMELY_INTENSE -> HazardSeverity.EMERGENCY
            Convective.RainIntensity.VERY_INTENSE -> HazardSeverity.WARNING
            Convective.RainIntensity.INTENSE -> HazardSeverity.WATCH
            else -> HazardSeverity.ADVISORY
        }
        // The elevation note only changes the detail text, never the severity.
        val band = if (Convective.inCloudburstElevationBand(elevationM))
            " This elevation band is where western-Himalayan cloudbursts cluster." else ""
        return HazardAlert(
            type = HazardType.CLOUDBURST,
            severity = severity,
            leadTime = lead,
            startIso = h.timeIso,
            headline = "${intensity.label} rain, ${"%.0f".format(mm)} mm/h",
            detail = "Models agree on ${"%.0f".format(mm)} mm in an hour (grid average, so " +
                    "point rainfall can be higher).$band",
            confidence = h.agreement(WxVar.PRECIPITATION),
            hoursAhead = ahead
        )
    }

    private fun snowAlert(h: ForecastHour, ahead: Int, lead: LeadTime): HazardAlert? {
        val cm = h.mean(WxVar.SNOWFALL) ?: return null
        // Snowfall under 1 cm/h is ignored.
        if (cm < 1.0) return null
        val severity = when {
            cm >= SNOW_EMERGENCY_CM -> HazardSeverity.EMERGENCY
            cm >= SNOW_WARNING_CM -> HazardSeverity.WARNING
            cm >= SNOW_WATCH_CM -> HazardSeverity.WATCH
            else -> HazardSeverity.ADVISORY
        }
        // Confidence prefers the code vote for snow codes and falls back to snowfall agreement
        // when Blend.codeVote returns null.
        return HazardAlert(
            type = HazardType.SNOW,
            severity = severity,
            leadTime = lead,
            startIso = h.timeIso,
            headline = "Snow ${"%.0f".format(cm)} cm/h",
            detail = "Accumulating snow. Expect blocked tracks and access problems on forest roads.",
            confidence = Blend.codeVote(h) { WeatherCodes.isSnow(it) }
                ?: h.agreement(WxVar.SNOWFALL),
            hoursAhead = ahead
        )
    }

    private fun windAlert(h: ForecastHour, ahead: Int, lead: LeadTime): HazardAlert? {
        // Falls back to mean wind speed when no gust value is present, and returns null when
        // neither value exists.
        val gust = h.mean(WxVar.GUSTS) ?: h.mean(WxVar.WIND) ?: return null
        if (gust < WIND_WATCH_KMH) return null
        val severity = when {
            gust >= WIND_EMERGENCY_KMH -> HazardSeverity.EMERGENCY
            gust >= WIND_WARNING_KMH -> HazardSeverity.WARNING
            else -> HazardSeverity.WATCH
        }
        return HazardAlert(
            type = HazardType.HIGH_WIND,
            severity = severity,
            leadTime = lead,
            startIso = h.timeIso,
            headline = "Gusts ${"%.0f".format(gust)} km/h",
            detail = "Windthrow and falling-limb risk. Keep crews out from under the canopy.",
            confidence = h.agreement(WxVar.GUSTS),
            hoursAhead = ahead
        )
    }

    private fun thunderAndHailAlert(
        h: ForecastHour, ahead: Int, lead: LeadTime, elevationM: Double
    ): HazardAlert? {
        val code = h.severestCode()
        val cape = h.mean(WxVar.CAPE)
        val hasHail = WeatherCodes.isHail(code)
        val hasThunder = WeatherCodes.isThunder(code)

        // Continues only with a thunder code, or with CAPE of at least 800 when a missing CAPE
        // counts as 0. So a hail code without a thunder code needs that CAPE, and CAPE with
        // neither code ends at the final return null.
        if (!hasThunder && (cape ?: 0.0) < 800.0) return null
        // Hail is checked before thunder, so a code that counts as both reports HAIL. Code 99
        // gives WARNING; any other hail code gives WATCH.
        if (hasHail) {
            return HazardAlert(
                type = HazardType.HAIL,
                severity = if (code == 99) HazardSeverity.WARNING else HazardSeverity.WATCH,
                leadTime = lead, startIso = h.timeIso,
                headline = "Thunderstorm with hail",
                detail = "A model is explicitly forecasting hail (WMO code $code). Hail " +
                        "damages nursery stock and young plantations.",
                confidence = Blend.codeVote(h) { WeatherCodes.isHail(it) },
                hoursAhead = ahead
            )
        }
        // The CAPE figure is added to the detail text only when CAPE is present.
        if (hasThunder) {
            return HazardAlert(
                type = HazardType.THUNDERSTORM,
                severity = HazardSeverity.WATCH,
                leadTime = lead, startIso = h.timeIso,
                headline = "Thunderstorm",
                detail = "Lightning risk" +
                        (cape?.let { ", CAPE ${"%.0f".format(it)} J/kg" } ?: "") +
                        ". Lightning is a recognised forest-fire ignition source.",
                confidence = Blend.codeVote(h) { WeatherCodes.isThunder(it) },
                hoursAhead = ahead
            )
        }
        return null
    }

    private fun freezingRainAlert(h: ForecastHour, ahead: Int, lead: LeadTime): HazardAlert? {
        // With no weather code there is no alert; any freezing code is always a WARNING.
        val code = h.severestCode() ?: return null
        if (!WeatherCodes.isFreezing(code)) return null
        return HazardAlert(
            type = HazardType.FREEZING_RAIN,
            severity = HazardSeverity.WARNING,
            leadTime = lead, startIso = h.timeIso,
            headline = "Freezing rain",
            detail = "Ice loading snaps branches and brings down power lines. Roads will be " +
                    "treacherous.",
            confidence = Blend.codeVote(h) { WeatherCodes.isFreezing(it) },
            hoursAhead = ahead
        )
    }

    private fun heatAlert(day: DaySummary, d: Int, elevationM: Double, normals: Climatology?): HazardAlert? {
        val tmax = day.tempMax ?: return null
        // normal stays null when no normals are given or normalMaxC has none for the date;
        // classify then receives null and the anomaly text is left out.
        val normal = normals?.normalMaxC(day.dateIso)
        val level = HeatStress.classify(tmax, normal, elevationM)
        if (level == HeatStress.HeatLevel.NONE) return null
        val severity = when (level) {
            HeatStress.HeatLevel.SEVERE_HEAT_WAVE -> HazardSeverity.EMERGENCY
            HeatStress.HeatLevel.HEAT_WAVE -> HazardSeverity.WARNING
            else -> HazardSeverity.ADVISORY
        }
        // For example, tmax 38 with normal 33 gives " (+5.0 C vs normal 33)".
        val anomaly = if (normal != null)
            " (${"%+.1f".format(tmax - normal)} C vs normal ${"%.0f".format(normal)})" else ""
        // Daily alerts take the day's date as startIso and d*24 as the lead, so day 2 is 48 hours
        // ahead whatever the current hour.
        return HazardAlert(
            type = HazardType.HEAT_WAVE,
            severity = severity,
            leadTime = LeadTime.forHoursAhead(d * 24),
            startIso = day.dateIso,
            headline = "${level.label}, ${"%.0f".format(tmax)} C$anomaly",
            detail = "Raises fire danger and heat stress for field crews. Shift work to early morning.",
            confidence = day.agreement,
            hoursAhead = d * 24
        )
    }

    private fun coldAlert(day: DaySummary, d: Int, normals: Climatology?): HazardAlert? {
        val tmin = day.tempMin ?: return null
        val level = HeatStress.classifyCold(tmin, normals?.normalMinC(day.dateIso))
        if (level == HeatStress.ColdLevel.NONE) return null
        // Cold tops out at WARNING, which only SEVERE_COLD_WAVE reaches; any unlisted level
        // becomes ADVISORY.
        val severity = when (level) {
            HeatStress.ColdLevel.SEVERE_COLD_WAVE -> HazardSeverity.WARNING
            HeatStress.ColdLevel.COLD_WAVE, HeatStress.ColdLevel.FROST -> HazardSeverity.WATCH
            else -> HazardSeverity.ADVISORY
        }
        return HazardAlert(
            type = HazardType.COLD_WAVE,
            severity = severity,
            leadTime = LeadTime.forHoursAhead(d * 24),
            startIso = day.dateIso,
            headline = "${level.label}, low ${"%.0f".format(tmin)} C",
            detail = "Frost damages nursery seedlings and fresh transplants. Cover beds overnight.",
            confidence = day.agreement,
            hoursAhead = d * 24
        )
    }

    private fun landslideAlert(day: DaySummary, d: Int): HazardAlert? {
        val l = day.landslide ?: return null
        // LOW returns at once, and WATCH maps to ADVISORY only to be dropped below, so only
        // ELEVATED, HIGH and SEVERE raise an alert.
        val severity = when (l.level) {
            LandslideRisk.Level.SEVERE -> HazardSeverity.EMERGENCY
            LandslideRisk.Level.HIGH -> HazardSeverity.WARNING
            LandslideRisk.Level.ELEVATED -> HazardSeverity.WATCH
            LandslideRisk.Level.WATCH -> HazardSeverity.ADVISORY
            LandslideRisk.Level.LOW -> return null
        }
        if (severity == HazardSeverity.ADVISORY) return null
        return HazardAlert(
            type = HazardType.LANDSLIDE,
            severity = severity,
            leadTime = LeadTime.forHoursAhead(d * 24),
            startIso = day.dateIso,
            headline = "Landslide risk: ${l.level.label}",
            detail = "Rainfall is approaching published Himalayan failure thresholds on this terrain.",
            confidence = day.agreement,
            hoursAhead = d * 24
        )
    }

    private fun fireAlert(day: DaySummary, d: Int): HazardAlert? {
        val fire = day.worstFireDanger ?: return null
        // Only HIGH and above raise an alert; any other danger level returns null.
        val severity = when (fire) {
            FireWeather.FireDanger.EXTREME -> HazardSeverity.EMERGENCY
            FireWeather.FireDanger.VERY_HIGH -> HazardSeverity.WARNING
            FireWeather.FireDanger.HIGH -> HazardSeverity.WATCH
            else -> return null
        }
        return HazardAlert(
            type = HazardType.FIRE,
            severity = severity,
            leadTime = LeadTime.forHoursAhead(d * 24),
            startIso = day.dateIso,
            headline = "Fire danger: ${fire.label}",
            detail = "Hot, dry and ventilated. Restrict burning and pre-position crews.",
            confidence = day.agreement,
            hoursAhead = d * 24
        )
    }
}
