package com.solbero.ugokami.facetracking

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Maps the camera-native frame the hand detector reads into the upright,
 * mirrored image space of the protocol (origin top-left, x right, y down).
 */
object HandFrame {
    /** The longest side the upright frame is scaled down to. */
    const val LONG_SIDE = 1280

    /**
     * The upright size of a [w]×[h] frame under [rotation], scaled down so
     * its long side is at most [LONG_SIDE]; each side at least 1.
     */
    fun size(w: Int, h: Int, rotation: Int): IntArray {
        // Normalises negatives: -90 becomes 270.
        val r = ((rotation % 360) + 360) % 360
        val dw = if (r == 90 || r == 270) h else w
        val dh = if (r == 90 || r == 270) w else h
        // Never scales up. 1920×1080 at 0 gives 1280×720; 4000×3000 at 90 gives 960×1280.
        val s = min(1f, LONG_SIDE.toFloat() / max(dw, dh))
        return intArrayOf(max(1, (dw * s).roundToInt()), max(1, (dh * s).roundToInt()))
    }

    /**
     * Row-major 3×3 matrix from the [w]×[h] frame into the mirrored,
     * rotated [tw]×[th] image.
     */
    fun matrix(w: Int, h: Int, rotation: Int, tw: Int, th: Int): FloatArray {
        val r = ((rotation % 360) + 360) % 360
        val landscape = r == 90 || r == 270
        val dw = if (landscape) h else w
        val dh = if (landscape) w else h
        val sx = tw / dw.toFloat()
        val sy = th / dh.toFloat()
        // Rotations other than 90, 180 and 270 take the unrotated, x-mirrored branch.
        return when (r) {
            90 -> floatArrayOf(0f, sx, 0f, sy, 0f, 0f, 0f, 0f, 1f)
            // At 180 the rotation cancels the mirror in x, so only y flips.
            180 -> floatArrayOf(sx, 0f, 0f, 0f, -sy, sy * h, 0f, 0f, 1f)
            270 -> floatArrayOf(0f, -sx, sx * h, -sy, 0f, sy * w, 0f, 0f, 1f)
            else -> floatArrayOf(-sx, 0f, sx * w, 0f, sy, 0f, 0f, 0f, 1f)
        }
    }
}
