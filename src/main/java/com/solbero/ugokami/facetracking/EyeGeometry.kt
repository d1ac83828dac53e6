package com.solbero.ugokami.facetracking

// Six lid and brow scalars, each normalised by the nose length. Their order
// matches NAMES.
object EyeGeometry {

    /**
     * Index i here names out[i] in measure.
     */
    val NAMES = arrayOf(
        "eye_gap_l", "eye_gap_r",
        "brow_inner_l", "brow_inner_r",
        "brow_outer_l", "brow_outer_r",
    )

    // Upper/lower lid landmark pairs and brow landmark groups.
    val LIDS_LEFT = arrayOf(intArrayOf(387, 373), intArrayOf(386, 374), intArrayOf(385, 380))
    val LIDS_RIGHT = arrayOf(intArrayOf(160, 144), intArrayOf(159, 145), intArrayOf(158, 153))
    val BROW_INNER_LEFT = intArrayOf(336, 296, 285, 295)
    val BROW_OUTER_LEFT = intArrayOf(300, 293, 276, 283)
    val BROW_INNER_RIGHT = intArrayOf(107, 66, 55, 65)
    val BROW_OUTER_RIGHT = intArrayOf(70, 63, 46, 53)
    const val CORNER_INNER_LEFT = 362
    const val CORNER_INNER_RIGHT = 133
    /** Highest face landmark index used here. */
    const val LAST_INDEX = 387

    // Landmark indices read by these measurements, plus 468..477.
    val MEASURED: Set<Int> = buildSet {
        addAll(listOf(33, 263, 362, 133, 168, 2, 291, 61))
        MouthGeometry.GAP_PAIRS.forEach { addAll(it.toList()) }
        (LIDS_LEFT + LIDS_RIGHT).forEach { addAll(it.toList()) }
        listOf(BROW_INNER_LEFT, BROW_OUTER_LEFT, BROW_INNER_RIGHT, BROW_OUTER_RIGHT)
            .forEach { addAll(it.toList()) }
        addAll(468..477)
    }

    private fun gap(f: FaceFrame, p: (Int) -> FloatArray, pairs: Array<IntArray>): Float {
        var acc = 0f
        // Adds f.alongV of each upper-minus-lower lid difference.
        for (pr in pairs) acc += f.alongV(FaceFrame.sub(p(pr[0]), p(pr[1])))
        // Averaged over the pairs and divided by nose. For example, 6 + 6 + 9 over 3 pairs with
        // nose 50 gives 21 / 150 = 0.14. A zero nose yields a non-finite value, which measure
        // rejects.
        return acc / (pairs.size * f.nose)
    }

    // `corner` is the eye corner the brow's mean position is measured from.
    private fun browGap(p: (Int) -> FloatArray, f: FaceFrame, idx: IntArray, corner: Int): Float {
        var sx = 0f; var sy = 0f; var sz = 0f
        for (i in idx) { val q = p(i); sx += q[0]; sy += q[1]; sz += q[2] }
        // Mean position of the brow landmarks.
        val inv = 1f / idx.size
        val c = p(corner)
        // Vector from the eye corner to that mean.
        val toBrow = floatArrayOf(sx * inv - c[0], sy * inv - c[1], sz * inv - c[2])
        return f.alongV(toBrow) / f.nose
    }

    /**
     * Returns null if any value is not finite.
     */
    internal fun measure(p: (Int) -> FloatArray, f: FaceFrame): FloatArray? {
        val out = FloatArray(6)
        out[0] = gap(f, p, LIDS_LEFT)
        out[1] = gap(f, p, LIDS_RIGHT)
        out[2] = browGap(p, f, BROW_INNER_LEFT, CORNER_INNER_LEFT)
        out[3] = browGap(p, f, BROW_INNER_RIGHT, CORNER_INNER_RIGHT)
        out[4] = browGap(p, f, BROW_OUTER_LEFT, 263)
        out[5] = browGap(p, f, BROW_OUTER_RIGHT, 33)
        // A NaN or infinite value (for example from a zero nose) makes the whole result null, so
        // callers get all six values or none.
        if (!out.all { it.isFinite() }) return null
        return out
    }

    /**
     * Scales normalised x, y, z landmark coordinates to pixels (z by width)
     * before measuring.
     */
    fun measure(x: (Int) -> Float, y: (Int) -> Float, z: (Int) -> Float, width: Float, height: Float, normal: FloatArray?): FloatArray? {
        // x, y and z are scaled separately, so the measurements work in pixel units for non-square
        // frames.
        val p = { i: Int -> floatArrayOf(x(i) * width, y(i) * height, z(i) * width) }
        // No frame means nothing is measured.
        val frame = FaceFrame.of(p, normal) ?: return null
        return measure(p, frame)
    }
}
