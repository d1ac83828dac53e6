/*
 * Turns one face's landmark triples and pose matrix into a Reading. The pose must fill the channel
 * block; the iris midpoint is taken upright and placed. The mesh bounds and the optional mouth,
 * eye and iris measures are added only when enough landmarks exist.
 */
package com.solbero.ugokami.facetracking

import kotlin.math.max
import kotlin.math.min

internal object FaceMath {

    const val FACE_OVAL_LAST = 468

    /**
     * Maps both corners upright, divides by the upright size in a[2] and a[3], and mirrors x;
     * upright x of 100 and 300 with width 400 give left 0.25 and right 0.75.
     */
    fun mirroredUprightBox(box: FloatArray, width: Int, height: Int, turn: Int): FloatArray {
        val w = width.toFloat()
        val h = height.toFloat()
        val a = Place.upright(box[0], box[1], w, h, turn)
        val b = Place.upright(box[2], box[3], w, h, turn)
        return floatArrayOf(
            1f - max(a[0], b[0]) / a[2],
            min(a[1], b[1]) / a[3],
            1f - min(a[0], b[0]) / a[2],
            max(a[1], b[1]) / a[3]
        )
    }

    /** One face from its landmarks and pose matrix. `null` when there are too few landmarks or no pose. */
    @Suppress("CyclomaticComplexMethod")
    fun read(
        points: FloatArray,
        matrix: FloatArray,
        width: Int,
        height: Int,
        turn: Int,
        place: Place
    ): Reading? {
        // points.size / 3 is the landmark count, which must exceed IRIS_RIGHT so both iris indices
        // can be read.
        if (points.size / 3 <= Place.IRIS_RIGHT) return null
        val raw = FloatArray(Channels.COUNT)
        if (!HeadPose.fill(matrix, raw, turn)) return null
        val w = width.toFloat()
        val h = height.toFloat()
        val x = { i: Int -> points[i * 3] }
        val y = { i: Int -> points[i * 3 + 1] }
        val z = { i: Int -> points[i * 3 + 2] }
        val bx = (x(Place.IRIS_LEFT) + x(Place.IRIS_RIGHT)) * 0.5f
        val by = (y(Place.IRIS_LEFT) + y(Place.IRIS_RIGHT)) * 0.5f
        val up = Place.upright(bx, by, w, h, turn)
        val lean = place.fill(
            up[0], up[1], up[2], up[3],
            HeadPose.distance(matrix).let { if (it > 0f) 1f / it else 0f },
            raw
        )
        // The iris pixel measure needs more than 477 landmarks, and points are scaled from
        // normalized coordinates to pixels.
        val irisPx = if (points.size / 3 > 477) {
            Hands.irisPx({ i -> x(i) * w }, { i -> y(i) * h })
        } else {
            0f
        }
        // Bounds of the face mesh, leaving out the iris points.
        var left = 1f
        // Starting from the opposite edges lets the first landmark set all four bounds, and it
        // keeps left and top at most 1 and right and bottom at least 0.
        var top = 1f
        var right = 0f
        var bottom = 0f
        for (k in 0 until min(points.size / 3, FACE_OVAL_LAST)) {
            left = min(left, x(k))
            right = max(right, x(k))
            top = min(top, y(k))
            bottom = max(bottom, y(k))
        }
        return Reading(
            raw = raw,
            mouth = if (points.size / 3 > MouthGeometry.LAST_INDEX) MouthGeometry.measure(x, y, w, h) else null,
            eyes = if (points.size / 3 > EyeGeometry.LAST_INDEX) {
                // normalFromMatrix returns null for a short or degenerate matrix, and that null is
                // passed on as it is.
                EyeGeometry.measure(x, y, z, w, h, FaceFrame.normalFromMatrix(matrix))
            } else {
                null
            },
            lean = lean,
            box = floatArrayOf(left, top, right, bottom),
            irisX = up[0],
            irisY = up[1],
            uprightW = up[2],
            uprightH = up[3],
            irisPx = irisPx
        )
    }

    /**
     * Everything read off one face.
     *
     * @property raw the [Channels] block, ready to set.
     * @property box the face's bounds in normalized picture coordinates.
     * @property irisPx the iris measure in pixels, `0` without the iris landmarks.
     */
    class Reading(
        val raw: FloatArray,
        val mouth: FloatArray?,
        val eyes: FloatArray?,
        val lean: Float,
        val box: FloatArray,
        val irisX: Float,
        val irisY: Float,
        val uprightW: Float,
        val uprightH: Float,
        val irisPx: Float
    )
}
