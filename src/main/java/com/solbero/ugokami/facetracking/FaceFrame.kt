/*
 * Builds a right-handed frame on the face from landmark points and an optional face normal, then
 * measures other vectors in it. of() normalizes the normal, or uses +z when it is missing or
 * degenerate. It takes u as the in-plane direction from left to right, and v as n × u, turned to
 * point from the lip midpoint toward the left/right midpoint. It keeps two in-plane lengths, nose
 * and eyes, as scales for later measures. normalFromMatrix turns a pose matrix into a normal that
 * of() can take.
 */
package com.solbero.ugokami.facetracking

import kotlin.math.sqrt

internal class FaceFrame private constructor(
    val n: FloatArray,
    val u: FloatArray,
    val v: FloatArray,
    val nose: Float,
    val eyes: Float
) {
    /**
     * Removes the part of d along the unit normal n, leaving its projection onto the face plane;
     * for n = (0,0,1) and d = (3,4,5) it gives (3,4,0).
     */
    fun flat(d: FloatArray): FloatArray {
        val along = dot(d, n)
        return floatArrayOf(d[0] - along * n[0], d[1] - along * n[1], d[2] - along * n[2])
    }

    fun len(d: FloatArray): Float = length(flat(d))
    /**
     * u and v are unit, perpendicular to n and to each other, so alongU and alongV give d's two
     * coordinates in the face plane.
     */
    fun alongU(d: FloatArray): Float = dot(d, u)
    fun alongV(d: FloatArray): Float = dot(d, v)

    companion object {
        @Suppress("LongMethod")
        fun of(p: (Int) -> FloatArray, normal: FloatArray?): FaceFrame? {
            val n = if (normal == null || normal.size < 3) {
                floatArrayOf(0f, 0f, 1f)
            } else {
                val length = length(normal)
                // A non-finite or near-zero normal cannot be normalized, so it falls back to +z
                // like a missing one.
                if (!length.isFinite() || length <= 1e-6f) floatArrayOf(0f, 0f, 1f)
                else floatArrayOf(normal[0] / length, normal[1] / length, normal[2] / length)
            }
            val left = p(33)
            val right = p(263)
            val uRaw = flatOf(n, sub(right, left))
            val uLen = length(uRaw)
            // The negated comparison also returns null for a NaN length, as well as when left and
            // right nearly coincide once flattened.
            if (!(uLen > 0.001f)) return null
            val u = floatArrayOf(uRaw[0] / uLen, uRaw[1] / uLen, uRaw[2] / uLen)
            // n and u are unit and perpendicular, so v is unit too; n = (0,0,1) and u = (1,0,0)
            // give v = (0,1,0).
            var v = cross(n, u)
            val lipTop = p(13)
            val lipBottom = p(14)
            val upHint = sub(
                floatArrayOf(
                    (left[0] + right[0]) * 0.5f,
                    (left[1] + right[1]) * 0.5f,
                    (left[2] + right[2]) * 0.5f
                ),
                floatArrayOf(
                    (lipTop[0] + lipBottom[0]) * 0.5f,
                    (lipTop[1] + lipBottom[1]) * 0.5f,
                    (lipTop[2] + lipBottom[2]) * 0.5f
                )
            )
            // The cross product fixes v only up to sign; if upHint has a negative y in the example
            // above, v becomes (0,-1,0).
            if (dot(upHint, v) < 0f) v = floatArrayOf(-v[0], -v[1], -v[2])
            val nose = length(flatOf(n, sub(p(168), p(2))))
            if (!nose.isFinite() || nose <= 0.001f || !uLen.isFinite()) return null
            return FaceFrame(n, u, v, nose, uLen)
        }

        private fun flatOf(n: FloatArray, d: FloatArray): FloatArray {
            val along = dot(d, n)
            return floatArrayOf(d[0] - along * n[0], d[1] - along * n[1], d[2] - along * n[2])
        }

        // Reads elements 8–10 as the direction and 12–14 as the position, and returns null when
        // the array is short or the direction is near zero.
        fun normalFromMatrix(m: FloatArray): FloatArray? {
            if (m.size < 16) return null
            var camera = floatArrayOf(m[8], m[9], m[10])
            val cameraLen = length(camera)
            if (!cameraLen.isFinite() || cameraLen <= 1e-6f) return null
            camera = floatArrayOf(camera[0] / cameraLen, camera[1] / cameraLen, camera[2] / cameraLen)
            val origin = floatArrayOf(m[12], m[13], m[14])
            val originLen = length(origin)
            if (originLen.isFinite() && originLen > 1e-6f) {
                // When the position is non-zero, the direction is turned by the rotation that
                // carries the unit vector toward the origin onto +z.
                camera = turnOnto(
                    camera,
                    floatArrayOf(-origin[0] / originLen, -origin[1] / originLen, -origin[2] / originLen),
                    floatArrayOf(0f, 0f, 1f)
                )
            }
            // Negating y and z is a half turn about the x axis.
            return floatArrayOf(camera[0], -camera[1], -camera[2])
        }

        // Rotates x by the turn that carries from onto to, using Rodrigues' formula; sinA and cosA
        // equal the angle's sine and cosine only when from and to are unit vectors.
        internal fun turnOnto(x: FloatArray, from: FloatArray, to: FloatArray): FloatArray {
            val axis = cross(from, to)
            val sinA = length(axis)
            val cosA = dot(from, to)
            if (sinA < 1e-7f) {
                // Parallel inputs leave no axis: the same direction returns a copy of x, and
                // opposite directions return a half turn about x.
                return if (cosA > 0f) x.copyOf() else floatArrayOf(x[0], -x[1], -x[2])
            }
            val k = floatArrayOf(axis[0] / sinA, axis[1] / sinA, axis[2] / sinA)
            val crossed = cross(k, x)
            val along = (1f - cosA) * dot(k, x)
            return floatArrayOf(
                x[0] * cosA + crossed[0] * sinA + k[0] * along,
                x[1] * cosA + crossed[1] * sinA + k[1] * along,
                x[2] * cosA + crossed[2] * sinA + k[2] * along
            )
        }

        internal fun sub(a: FloatArray, b: FloatArray): FloatArray = floatArrayOf(a[0] - b[0], a[1] - b[1], a[2] - b[2])
        internal fun dot(a: FloatArray, b: FloatArray): Float = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
        internal fun cross(a: FloatArray, b: FloatArray): FloatArray = floatArrayOf(
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]
        )

        internal fun length(a: FloatArray): Float = sqrt(dot(a, a))
    }
}
