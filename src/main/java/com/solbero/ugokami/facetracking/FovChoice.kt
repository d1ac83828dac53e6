package com.solbero.ugokami.facetracking

import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.tan

/**
 * Holds the client's latest field-of-view request and resolves the focal
 * length a frame is rendered through.
 */
class FovChoice {

    /** The client's latest accepted field-of-view control. */
    data class Ask(
        val degrees: Float,
        val kind: String,
        val source: String,
        val width: Int,
        val height: Int,
        val zoom: Float,
    )

    /** What one frame will render through: a focal length and its word. */
    data class InUse(val focal: Float, val source: String)

    @Volatile var ask: Ask? = null
        private set

    /** Keep a client control that survived its grammar and range; lose the old one. */
    fun take(c: Wire.Command.Fov) {
        // Manual controls need kind horizontal or diagonal. Estimated ones need kind "mode" and a
        // positive frame size, because they are matched to that frame size later.
        val good = (c.source == "manual" &&
                (c.kind == "horizontal" || c.kind == "diagonal")) ||
                (c.source == "estimated" && c.kind == "mode" &&
                        c.width > 0 && c.height > 0)
        // Only 10..170° inclusive is kept. A rejected control still clears the previous ask rather
        // than leaving it in force.
        ask = if (good && c.degrees >= 10f && c.degrees <= 170f) {
            Ask(c.degrees, c.kind, c.source, c.width, c.height, c.zoom)
        } else {
            null
        }
    }

    /** Forget every word about the lens. */
    fun clear() { ask = null }

    companion object {
        /** A zoom this close still renders the frame it was charted on. */
        const val ZOOM_SAME = 0.015f
        /** 16:9, the sensor aspect [forMode] assumes. */
        const val SENSOR_ASPECT = 16f / 9f

        /**
         * The focal length one frame renders through.
         *
         * A manual choice wins and scales with the zoom. An estimate is used
         * only for the same frame size and (when it carries one) the same
         * zoom. Otherwise the driver's own focal length, else a 60° default.
         */
        fun resolve(
            ask: Ask?, cameraFocal: Float, w: Int, h: Int, zoom: Float,
        ): InUse {
            val long = maxOf(w, h)
            // A zero, negative, NaN or infinite zoom counts as 1.
            val z = if (zoom > 0f && zoom.isFinite()) zoom else 1f
            if (ask != null && ask.source == "manual" && w > 0 && h > 0) {
                val short = minOf(w, h)
                // Converted to a horizontal angle over the long side and clamped again, since a
                // diagonal conversion can leave the accepted range.
                val hor = forMode(ask.degrees, ask.kind, long, short)
                    .coerceIn(10f, 170f)
                // Focal length scales linearly with zoom: at zoom 2 it is twice the unzoomed
                // value.
                return InUse(CameraFov.focalFromHfov(hor, long) * z, "manual")
            }
            // A zoom of 0 or less on the estimate means it carries none, so any current zoom
            // matches.
            if (ask != null && ask.source == "estimated" &&
                ask.width == w && ask.height == h &&
                (ask.zoom <= 0f || abs(ask.zoom - z) <= ZOOM_SAME)
            ) {
                // An estimate is charted over the width w, not the long side.
                return InUse(
                    CameraFov.focalFromHfov(ask.degrees.coerceIn(10f, 170f), w),
                    "estimated",
                )
            }
            if (cameraFocal > 0f && cameraFocal.isFinite()) {
                return InUse(cameraFocal, "driver")
            }
            // Fallback is 60° over the long side.
            return InUse(CameraFov.focalFromHfov(CameraFov.DEFAULT_HFOV, long), "default")
        }

        /**
         * The client's number taken as a horizontal angle for a frame of
         * [w]×[h] px on a 16:9 sensor. "mode" is already the client's own
         * estimate, so it passes through unchanged.
         */
        fun forMode(degrees: Float, kind: String, w: Int, h: Int): Float {
            // Zero, negative and NaN degrees pass through unchanged, as does an unusable frame
            // size.
            if (!(degrees > 0f) || w <= 0 || h <= 0 || kind == "mode") {
                return degrees
            }
            val aspect = w.toDouble() / h
            val tan = tan(degrees * 0.5 * Math.PI / 180.0)
            // Half-diagonal over half-height ratio of a 16:9 sensor, about 2.04.
            val diag = Math.sqrt(1.0 + SENSOR_ASPECT.toDouble() * SENSOR_ASPECT)
            val (th, tv) = if (kind == "diagonal") {
                tan / diag to tan * SENSOR_ASPECT / diag
            } else {
                tan / SENSOR_ASPECT to tan
            }
            // Frames at least 16:9 use the vertical tangent. For kind horizontal on 1920×1080, tv
            // equals tan, so 60° comes back as 60°.
            val fof = if (aspect < SENSOR_ASPECT) th * aspect else tv
            return (2.0 * atan(fof) * 180.0 / Math.PI).toFloat()
        }

        /** The zoom as text with two decimals; an unusable zoom reads as 1. */
        fun zoomText(zoom: Float): String {
            val z = if (zoom > 0f && zoom.isFinite()) zoom else 1f
            // Locale.ROOT keeps the decimal point a dot whatever the device locale.
            return "%.2f".format(Locale.ROOT, z)
        }
    }
}
