/*
 * Draws weather-condition icons on a Compose Canvas from an integer condition code, using only
 * vector primitives. WeatherIcon sizes a Canvas and hands its DrawScope to drawWeather, which maps
 * each code to one private drawing routine and picks sun or moon variants by isDay. Every
 * coordinate is a fraction of the canvas width, height or smaller side, so icons scale with the
 * requested Dp. Most routines start from the shared cloudPath outline and rely on painting order,
 * so whatever is drawn later covers what came before. shortCondition hands text lookup to
 * WeatherCodes.
 */
package com.evratec.forestweather.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evratec.forestweather.data.WeatherCodes
import kotlin.math.cos
import kotlin.math.sin

/**
 * Custom Canvas weather icons. Clouds have flat bottoms, the sun is an
 * 8-spoke sunburst, rain and snow are short stubby strokes.
 */
@Composable
fun WeatherIcon(
    code: Int?,
    isDay: Boolean = true,
    size: Dp = 48.dp,
    modifier: Modifier = Modifier,
) {
    // Chaining size after the caller's modifier sets the drawing area, and every routine reads
    // DrawScope.size, so all shapes scale with that one value.
    Canvas(modifier.size(size)) {
        drawWeather(code, isDay)
    }
}

fun DrawScope.drawWeather(code: Int?, isDay: Boolean) {
    // Null and any unlisted code take the same fallback, a plain mid-tone cloud, so an unknown
    // code still draws something. Code 1 reuses the clear-sky art shrunk to 0.86.
    when (code) {
        0 -> if (isDay) drawSun() else drawMoon()
        1 -> if (isDay) drawSun(scale = 0.86f) else drawMoon(scale = 0.86f)
        2 -> drawCelestialWithCloud(isDay)
        3 -> drawOvercast()
        45, 48 -> drawFog()
        51, 53, 55 -> drawRain(drops = 2, light = true)
        61, 80 -> drawRain(drops = 2)
        63, 81 -> drawRain(drops = 3)
        65, 82 -> drawRain(drops = 4, heavy = true)
        56, 57, 66, 67 -> drawFreezingRain()
        71, 85 -> drawSnow(flakes = 2)
        73 -> drawSnow(flakes = 3)
        75, 86 -> drawSnow(flakes = 4)
        77 -> drawSnow(flakes = 3, grains = true)
        95 -> drawThunder()
        96, 99 -> drawHail()
        null -> drawCloud(y = 0.5f, color = WxPalette.cloudMid)
        else -> drawCloud(y = 0.5f, color = WxPalette.cloudMid)
    }
}

/**
 * Eight spokes sit 45 degrees apart and run from 1.5r to 2.15r from the centre. On a 100px canvas
 * r is 17, so each spoke spans about 25.5px to 36.6px out, with a 5.2px stroke.
 */
private fun DrawScope.drawSun(scale: Float = 1f) {
    val cx = size.width * 0.5f
    val cy = size.height * 0.46f
    val r = size.minDimension * 0.17f * scale
    val spokes = 8
    for (i in 0 until spokes) {
        val a = Math.toRadians((i * 360.0 / spokes))
        val x1 = cx + (cos(a) * r * 1.5).toFloat()
        val y1 = cy + (sin(a) * r * 1.5).toFloat()
        val x2 = cx + (cos(a) * r * 2.15).toFloat()
        val y2 = cy + (sin(a) * r * 2.15).toFloat()
        drawLine(
            WxPalette.sun,
            Offset(x1, y1),
            Offset(x2, y2),
            strokeWidth = size.minDimension * 0.052f,
            cap = StrokeCap.Round,
        )
    }
    // The body is painted after the spokes so it covers their round inner caps. The smaller core,
    // drawn last, sits up and to the left by 0.18r.
    drawCircle(WxPalette.sun, radius = r, center = Offset(cx, cy))
    drawCircle(WxPalette.sunCore, radius = r * 0.62f, center = Offset(cx - r * 0.18f, cy - r * 0.18f))
}

private fun DrawScope.drawMoon(scale: Float = 1f) {
    val cx = size.width * 0.52f
    val cy = size.height * 0.46f
    val r = size.minDimension * 0.23f * scale
    // The crescent is the full disc minus a circle of radius 0.92r whose centre is shifted 0.46r
    // right and 0.30r up. That leaves a rim that is thickest toward the lower left.
    val moon = Path().apply { addOval(Rect(Offset(cx - r, cy - r), Size(r * 2, r * 2))) }
    val cut = Path().apply {
        addOval(Rect(
            Offset(cx + r * 0.46f - 0.92f * r, cy - r * 0.30f - 0.92f * r),
            Size(0.92f * r * 2, 0.92f * r * 2),
        ))
    }
    val crescent = Path().apply { op(moon, cut, PathOperation.Difference) }
    drawPath(crescent, WxPalette.moon)
    // The two star dots use fixed fractions of the canvas and ignore scale, so they stay put when
    // the moon shrinks.
    drawCircle(WxPalette.moon.copy(alpha = 0.85f), size.minDimension * 0.022f,
        Offset(size.width * 0.22f, size.height * 0.26f))
    drawCircle(WxPalette.moon.copy(alpha = 0.6f), size.minDimension * 0.016f,
        Offset(size.width * 0.30f, size.height * 0.60f))
}

/** A cloud shape centered horizontally at height fraction y, scaled by w. */
private fun cloudPath(drawScope: DrawScope, y: Float, w: Float): Path {
    // The outline is three overlapping ovals plus a rectangle across the lower part, all in one
    // path so they fill as a single shape. The middle oval reaches highest, to cy - 1.35r. With y
    // = 0.38 and w = 0.95 on a 100px canvas, cy is 38, r is about 16.2, and the top lands near
    // 16px.
    val s = drawScope.size
    val cx = s.width * 0.5f
    val cy = s.height * y
    val r = s.minDimension * 0.17f * w
    return Path().apply {
        addOval(Rect(Offset(cx - r * 2.0f, cy - r * 0.55f), Size(r * 1.9f, r * 1.9f)))
        addOval(Rect(Offset(cx - r * 1.05f, cy - r * 1.35f), Size(r * 2.5f, r * 2.5f)))
        addOval(Rect(Offset(cx + r * 0.35f, cy - r * 0.5f), Size(r * 1.8f, r * 1.8f)))
        addRect(Rect(Offset(cx - r * 1.9f, cy + r * 0.35f), Size(r * 3.9f, r * 0.75f)))
    }
}

private fun DrawScope.drawCloud(y: Float, color: Color, w: Float = 1f) {
    drawPath(cloudPath(this, y, w), color)
}

/**
 * Sun or moon is painted first in the upper left, and the cloud drawn afterwards hides its lower
 * right part. The sun here has no core circle and thinner spokes than drawSun.
 */
private fun DrawScope.drawCelestialWithCloud(isDay: Boolean) {
    if (isDay) {
        val cx = size.width * 0.36f; val cy = size.height * 0.34f; val r = size.minDimension * 0.13f
        for (i in 0 until 8) {
            val a = Math.toRadians(i * 45.0)
            drawLine(WxPalette.sun,
                Offset(cx + (cos(a) * r * 1.5).toFloat(), cy + (sin(a) * r * 1.5).toFloat()),
                Offset(cx + (cos(a) * r * 2.1).toFloat(), cy + (sin(a) * r * 2.1).toFloat()),
                strokeWidth = size.minDimension * 0.042f, cap = StrokeCap.Round)
        }
        drawCircle(WxPalette.sun, r, Offset(cx, cy))
    } else {
        val cx = size.width * 0.36f; val cy = size.height * 0.34f; val r = size.minDimension * 0.16f
        val moon = Path().apply { addOval(Rect(Offset(cx - r, cy - r), Size(r * 2, r * 2))) }
        val cut = Path().apply {
            addOval(Rect(Offset(cx + r * 0.45f - 0.9f * r, cy - r * 0.30f - 0.9f * r), Size(0.9f * r * 2, 0.9f * r * 2)))
        }
        val crescent = Path().apply { op(moon, cut, PathOperation.Difference) }
        drawPath(crescent, WxPalette.moon)
    }
    drawPath(cloudPath(this, 0.60f, 0.95f), WxPalette.cloudLight) // cloud on top
}

/**
 * The smaller dark cloud sits higher and is drawn first, so the larger light cloud overlaps its
 * lower half.
 */
private fun DrawScope.drawOvercast() {
    drawPath(cloudPath(this, 0.40f, 0.82f), WxPalette.cloudDark)
    drawPath(cloudPath(this, 0.58f, 1.0f), WxPalette.cloudLight)
}

/**
 * The lines fall at 0.64, 0.75 and 0.86 of the height. Odd-indexed lines are inset 0.23 of the
 * width instead of 0.18, so the middle line is shorter.
 */
private fun DrawScope.drawFog() {
    drawPath(cloudPath(this, 0.38f, 0.92f), WxPalette.cloudMid)
    repeat(3) { i ->
        val y = size.height * (0.64f + i * 0.11f)
        val inset = size.width * (0.18f + (i % 2) * 0.05f)
        drawLine(WxPalette.fog, Offset(inset, y), Offset(size.width - inset, y),
            strokeWidth = size.minDimension * 0.055f, cap = StrokeCap.Round)
    }
}

/**
 * Drops are centred in equal slots across a span of 0.46 of the width. With drops = 3 on a 100px
 * canvas, x0 is 27 and the centres fall at about 34.7, 50 and 65.3. Odd drops drop 0.045 of the
 * height lower. Each stroke slants 0.06 of the width from upper right to lower left. light only
 * shortens the drops; heavy darkens the cloud and thickens the strokes. Zero drops leaves just the
 * cloud.
 */
private fun DrawScope.drawRain(drops: Int, light: Boolean = false, heavy: Boolean = false) {
    drawPath(cloudPath(this, 0.38f, 0.95f), if (heavy) WxPalette.cloudDark else WxPalette.cloudLight)
    val top = size.height * 0.64f
    val len = size.height * (if (light) 0.10f else 0.16f)
    val span = size.width * 0.46f
    val x0 = size.width * 0.5f - span / 2
    repeat(drops) { i ->
        val cx = x0 + span * (i + 0.5f) / drops
        val off = if (i % 2 == 0) 0f else size.height * 0.045f
        drawLine(WxPalette.rain,
            Offset(cx + size.width * 0.03f, top + off),
            Offset(cx - size.width * 0.03f, top + len + off),
            strokeWidth = size.minDimension * (if (heavy) 0.07f else 0.055f),
            cap = StrokeCap.Round)
    }
}

/**
 * Flakes use the same even slot spacing as rain, over 0.48 of the width, and alternate between
 * 0.72 and 0.81 of the height.
 */
private fun DrawScope.drawSnow(flakes: Int, grains: Boolean = false) {
    drawPath(cloudPath(this, 0.38f, 0.95f), WxPalette.cloudLight)
    val span = size.width * 0.48f
    val x0 = size.width * 0.5f - span / 2
    repeat(flakes) { i ->
        val cx = x0 + span * (i + 0.5f) / flakes
        val cy = size.height * (0.72f + (if (i % 2 == 0) 0f else 0.09f))
        if (grains) {
            drawCircle(WxPalette.snow, size.minDimension * 0.035f, Offset(cx, cy))
        } else {
            val arm = size.minDimension * 0.062f
            // Three lines rotated 0, 60 and 120 degrees about the flake centre make six arms. Each
            // rotate block applies its transform only to its own line.
            repeat(3) { d ->
                rotate(d * 60f, Offset(cx, cy)) {
                    drawLine(WxPalette.snow, Offset(cx - arm, cy), Offset(cx + arm, cy),
                        strokeWidth = size.minDimension * 0.028f, cap = StrokeCap.Round)
                }
            }
        }
    }
}

private fun DrawScope.drawThunder() {
    drawPath(cloudPath(this, 0.36f, 0.95f), WxPalette.cloudDark)
    // The closed six-point outline zigzags down from under the cloud to 0.97 of the height, near
    // the bottom edge.
    val bolt = Path().apply {
        moveTo(size.width * 0.54f, size.height * 0.58f)
        lineTo(size.width * 0.40f, size.height * 0.80f)
        lineTo(size.width * 0.50f, size.height * 0.80f)
        lineTo(size.width * 0.44f, size.height * 0.97f)
        lineTo(size.width * 0.64f, size.height * 0.72f)
        lineTo(size.width * 0.53f, size.height * 0.72f)
        close()
    }
    drawPath(bolt, WxPalette.bolt)
}

/**
 * One slanted rain stroke on the left and one six-arm flake on the right share the cloud, with
 * slightly thinner flake arms than drawSnow uses.
 */
private fun DrawScope.drawFreezingRain() {
    drawPath(cloudPath(this, 0.38f, 0.95f), WxPalette.cloudLight)
    drawLine(WxPalette.rain, Offset(size.width * 0.40f, size.height * 0.66f),
        Offset(size.width * 0.34f, size.height * 0.82f),
        strokeWidth = size.minDimension * 0.055f, cap = StrokeCap.Round)
    val cx = size.width * 0.63f; val cy = size.height * 0.78f
    val arm = size.minDimension * 0.060f
    repeat(3) { d ->
        rotate(d * 60f, Offset(cx, cy)) {
            drawLine(WxPalette.snow, Offset(cx - arm, cy), Offset(cx + arm, cy),
                strokeWidth = size.minDimension * 0.026f, cap = StrokeCap.Round)
        }
    }
}

private fun DrawScope.drawHail() {
    drawPath(cloudPath(this, 0.34f, 0.95f), WxPalette.cloudDark)
    // The bolt has the same shape as in drawThunder but is smaller and higher, leaving room for
    // the hailstones beside it.
    val bolt = Path().apply {
        moveTo(size.width * 0.57f, size.height * 0.56f)
        lineTo(size.width * 0.46f, size.height * 0.74f)
        lineTo(size.width * 0.55f, size.height * 0.74f)
        lineTo(size.width * 0.49f, size.height * 0.90f)
        lineTo(size.width * 0.66f, size.height * 0.68f)
        lineTo(size.width * 0.56f, size.height * 0.68f)
        close()
    }
    drawPath(bolt, WxPalette.bolt)
    // Each stone gets a semi-transparent white highlight, shifted up and left by 0.015 of the
    // smaller side, and drawn after the stone so it stays visible.
    listOf(0.28f to 0.70f, 0.36f to 0.86f, 0.76f to 0.74f).forEach { (fx, fy) ->
        drawCircle(WxPalette.hail, size.minDimension * 0.052f, Offset(size.width * fx, size.height * fy))
        drawCircle(Color.White.copy(alpha = 0.6f), size.minDimension * 0.020f,
            Offset(size.width * fx - size.minDimension * 0.015f, size.height * fy - size.minDimension * 0.015f))
    }
}

/**
 * Null is passed straight through, so WeatherCodes.describe decides the text for a missing code.
 */
fun shortCondition(code: Int?): String = WeatherCodes.describe(code)
