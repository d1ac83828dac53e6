package com.solbero.ugokami.facetracking

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * The mouth's geometry as four small numbers: the lip gap, the mouth width and the two corner
 * lifts. The names are diagnostic only. Every signed quantity is oriented by the eye axis, so a
 * smile reads positive whichever way up the face turns out to be, and a non-finite one makes the
 * whole result null.
 */
object MouthGeometry {

    /** Diagnostic names of the four components, in order. */
    val NAMES = arrayOf("lip_gap", "mouth_width", "corner_lift_l", "corner_lift_r")

    // MediaPipe Face Mesh landmark indices.
    const val CORNER_LEFT = 291
    const val CORNER_RIGHT = 61
    const val EYE_LEFT = 263
    const val EYE_RIGHT = 33
    const val NOSE_TOP = 168
    const val NOSE_BOTTOM = 2
    const val LAST_INDEX = 317 // the highest index the reduction reads
    // Upper and lower lip landmarks across the seam; the gap is the mean distance of these pairs.
    const val SEAM_UP = 13
    const val SEAM_DOWN = 14
    val GAP_PAIRS = arrayOf(intArrayOf(SEAM_UP, SEAM_DOWN), intArrayOf(82, 87), intArrayOf(312, 317))

    /**
     * Scaling only; px and py differ just in which accessor and scale the caller passes.
     */
    private inline fun px(get: (Int) -> Float, scale: Float, i: Int) = get(i) * scale

    private inline fun py(get: (Int) -> Float, scale: Float, i: Int) = get(i) * scale

    /**
     * Reduce one frame's face mesh to the mouth geometry. The corner lifts are taken relative to
     * the lip-seam midpoint and scaled by the nose length; the mouth width is scaled by the eye
     * distance. [width] and [height] scale normalized coordinates into pixels. Returns `null` when
     * the eye axis or the nose is degenerate or any result is non-finite.
     */
    fun measure(
        x: (Int) -> Float,
        y: (Int) -> Float,
        width: Float,
        height: Float,
    ): FloatArray? {
        // These closures shadow the helpers, binding this frame's accessors and pixel scales.
        val px = { i: Int -> px(x, width, i) }
        val py = { i: Int -> py(y, height, i) }
        // Unit vector along the eye axis.
        val ax = px(EYE_LEFT) - px(EYE_RIGHT)
        val ay = py(EYE_LEFT) - py(EYE_RIGHT)
        // Also divides the width, so corners 60 px apart with eyes 100 px apart read 0.6.
        val axisLength = sqrt(ax * ax + ay * ay)
        // A negated comparison, so a NaN length also returns null.
        if (!(axisLength > 1.0e-3f)) return null
        val ux = ax / axisLength
        val uy = ay / axisLength
        // The mouth axis is the eye axis rotated 90 degrees, with its sign chosen so that it points
        // from the lip seam towards the eyes.
        val seamX = (px(SEAM_UP) + px(SEAM_DOWN)) * 0.5f
        val seamY = (py(SEAM_UP) + py(SEAM_DOWN)) * 0.5f
        // (-uy, ux) is the eye axis turned 90 degrees, so dot products measure perpendicular
        // offset.
        val mxRaw = -uy
        val myRaw = ux
        // Projects the seam-to-eye-midpoint vector onto that axis; negative means the axis points
        // away from the eyes.
        val side =
            (0.5f * (px(EYE_LEFT) + px(EYE_RIGHT)) - seamX) * mxRaw +
                (0.5f * (py(EYE_LEFT) + py(EYE_RIGHT)) - seamY) * myRaw
        val mx = if (side < 0f) -mxRaw else mxRaw
        val my = if (side < 0f) -myRaw else myRaw
        val nx = px(NOSE_TOP) - px(NOSE_BOTTOM)
        val ny = py(NOSE_TOP) - py(NOSE_BOTTOM)
        val noseLength = sqrt(nx * nx + ny * ny)
        // A negated comparison, so a NaN nose length also returns null.
        if (!(noseLength > 1.0e-3f)) return null
        var gap = 0f
        for ((upper, lower) in GAP_PAIRS) {
            val dx = px(upper) - px(lower)
            val dy = py(upper) - py(lower)
            gap += sqrt(dx * dx + dy * dy)
        }
        // Three pairs each 6 px apart with a 40 px nose give 18 / (3 * 40) = 0.15.
        gap /= GAP_PAIRS.size * noseLength
        // The width reads only along the eye axis and the corner lifts only along the mouth axis.
        val corner =
            floatArrayOf(
                gap,
                ((px(CORNER_LEFT) - px(CORNER_RIGHT)) * ux +
                    (py(CORNER_LEFT) - py(CORNER_RIGHT)) * uy) / axisLength,
                ((px(CORNER_LEFT) - seamX) * mx + (py(CORNER_LEFT) - seamY) * my) / noseLength,
                ((px(CORNER_RIGHT) - seamX) * mx + (py(CORNER_RIGHT) - seamY) * my) / noseLength,
            )
        // Any non-finite component makes the whole result unknown.
        for (i in corner.indices) if (!(abs(corner[i]) <= Float.MAX_VALUE)) return null
        return corner
    }
}
