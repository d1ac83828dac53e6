package com.solbero.ugokami.facetracking

import java.util.Locale
import kotlin.math.atan
import kotlin.math.tan

// Conversions between focal length in pixels and horizontal field of view,
// and the JSON line that reports them.
object CameraFov {

    // Default horizontal field of view, in degrees.
    const val DEFAULT_HFOV = 60f

    /**
     * Focal length in stream pixels, or NaN when any input is missing.
     * A finite positive `zoom` multiplies the result.
     */
    fun focalPx(
        focalMm: Float, physicalW: Float, pixelW: Int, activeW: Int, activeH: Int,
        streamW: Int, streamH: Int, zoom: Float,
    ): Float {
        // Written as !(x > 0f) so that NaN inputs are rejected as well.
        if (!(focalMm > 0f) || !(physicalW > 0f) || pixelW <= 0 || activeW <= 0
            || activeH <= 0 || streamW <= 0 || streamH <= 0
        ) return Float.NaN
        // Focal length in full-width sensor pixels. For example, 4 mm * 4000 px / 6.4 mm gives
        // 2500.
        val fullW = focalMm * pixelW / physicalW
        // The stream is taken as a centre crop of the active array at the
        // stream's aspect ratio.
        val cropW = minOf(activeW.toFloat(), activeH * streamW.toFloat() / streamH)
        val zoomMultiplier = if (zoom > 0f && zoom.isFinite()) zoom else 1f
        // Rescales to stream pixels. For example, active 4000x3000 with a 1920x1080 stream gives
        // cropW = min(4000, 5333) = 4000, so 2500 * 1920 / 4000 = 1200.
        return fullW * streamW / cropW * zoomMultiplier
    }

    fun hfov(focalPx: Float, width: Int): Float = if (focalPx > 0f && width > 0)
        /**
         * For example, focalPx 1200 and width 1920 give 2 * atan(0.8), which is about 77.3
         * degrees.
         */
        Math.toDegrees(2.0 * atan(0.5 * width / focalPx)).toFloat() else Float.NaN

    // Inverse of hfov.
    fun focalFromHfov(hfovDeg: Float, width: Int): Float =
        (0.5 * width / tan(Math.toRadians(hfovDeg.toDouble() / 2.0))).toFloat()

    /**
     * Builds the report line by hand; optional keys are left out when unknown.
     */
    fun report(
        hfovDeg: Float, source: String, width: Int, height: Int,
        driver: Float = Float.NaN, zoom: Float = Float.NaN,
        calibrate: Boolean? = null,
    ): String = buildString {
        // Locale.ROOT keeps the decimal separator a '.', whatever the device locale.
        append("{\"hfov\": ${"%.1f".format(Locale.ROOT, hfovDeg)}")
        append(", \"source\": \"$source\"")
        append(", \"width\": $width, \"height\": $height")
        // JSON has no NaN, so an unknown driver is left out.
        if (driver.isFinite()) append(", \"driver\": ${"%.1f".format(Locale.ROOT, driver)}")
        if (zoom.isFinite() && zoom > 0f) append(", \"zoom\": ${FovChoice.zoomText(zoom)}")
        // Left out when null.
        if (calibrate != null) append(", \"calibrate\": $calibrate")
        append("}")
    }
}
