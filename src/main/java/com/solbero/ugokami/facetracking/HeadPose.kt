package com.solbero.ugokami.facetracking

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// turns a face transform matrix into head angles and placement, upright
// for the picture's rotation.
internal object HeadPose {
    // the resting distance along z, and the span along z that makes one
    // unit of output.
    const val REST_Z_CM = -50f
    const val PLACE_Z_CM = 20f

    // the span along x and y that makes one unit of output.
    const val PLACE_XY_CM = 40f

    // fills out with yaw, pitch and roll in degrees, then x, y and z
    // placement; false when the matrix can't give them.
    fun fill(sensor: FloatArray, out: FloatArray, rotationDegrees: Int = 0): Boolean {
        if (sensor.size < 16) return false
        // undo the picture's rotation before reading the angles.
        val m = upright(sensor, rotationDegrees)
        val l0 = norm(m[0], m[1], m[2])
        val l1 = norm(m[4], m[5], m[6])
        val l2 = norm(m[8], m[9], m[10])
        // A row of zero length has no direction to read, so the angles can't be taken.
        if (l0 < 1e-6f || l1 < 1e-6f || l2 < 1e-6f) return false

        val z0x = m[8] / l2
        val z0y = m[9] / l2
        val z0z = m[10] / l2
        val x0y = m[1] / l0

        val y1z = m[5] / l1
        // The clamp keeps rounding just past ±1 from making asin return NaN.
        val elev = deg(Math.asin((-z0y).coerceIn(-1f, 1f).toDouble()).toFloat())
        val yaw = deg(Math.atan2(z0x.toDouble(), z0z.toDouble()).toFloat())
        val roll = deg(Math.atan2(x0y.toDouble(), y1z.toDouble()).toFloat())
        // NaN here comes from non-finite entries in the matrix.
        if (elev.isNaN() || yaw.isNaN() || roll.isNaN()) return false

        out[0] = -yaw; out[1] = -elev; out[2] = -roll
        // placement: x and y scaled by PLACE_XY_CM, z offset from
        // REST_Z_CM and scaled by PLACE_Z_CM.
        out[3] = -m[12] / PLACE_XY_CM
        out[4] = m[13] / PLACE_XY_CM
        // At rest (m[14] = -50) z is 0, and m[14] = -30 gives 1. An x of 20 cm gives -0.5.
        out[5] = (m[14] - REST_Z_CM) / PLACE_Z_CM
        return true
    }

    // rotates the first two entries of each row by the picture's
    // rotation; a rotation of 0 returns the matrix unchanged.
    fun upright(m: FloatArray, rotationDegrees: Int): FloatArray {
        val turn = ((rotationDegrees % 360) + 360) % 360
        // A turn of 0 hands back the same array, not a copy. A turn of -90 is folded to 270 first.
        if (turn == 0) return m
        // Right angles use exact values, so 90 maps x to y and y to -x with no rounding.
        val (c, s) = when (turn) { 90 -> 0f to -1f; 180 -> -1f to 0f; 270 -> 0f to 1f; else -> {val a = Math.toRadians(-turn.toDouble()); cos(a).toFloat() to sin(a).toFloat()} }
        val o = m.copyOf()
        for (row in 0 until 4) {
            val x = m[row * 4]
            val y = m[row * 4 + 1]
            o[row * 4] = c * x - s * y
            o[row * 4 + 1] = s * x + c * y
        }
        return o
    }

    // how far off the face is, in cm, from the matrix's translation;
    // 0 when the matrix is too short or the length isn't finite.
    fun distance(sensor: FloatArray): Float {
        if (sensor.size < 16) return 0f
        val l = norm(sensor[12], sensor[13], sensor[14])
        return if (l.isFinite()) l else 0f
    }

    private fun norm(x: Float, y: Float, z: Float) =
        sqrt(x * x + y * y + z * z)

    /**
     * 180 / π, degrees per radian.
     */
    private fun deg(r: Float) = r * 57.29578f
}
