package com.solbero.ugokami.facetracking

/**
 * Self-timing for the hand chain: how many units pass between hand rounds.
 *
 * The median of the last [window] face ages decides: above [slowMs] the
 * stride grows (up to [maxStride]); below [fastMs] it shrinks back toward
 * [base]. Holds no locks of its own.
 */
class HandCadence(
    private val slowMs: Long = 40,
    private val fastMs: Long = 30,
    private val window: Int = 30,
    val maxStride: Int = 4,
) {
    /** The stride asked for at rest. */
    var base: Int = 1
        private set

    /** The stride in force now; equals [base] when nothing is late. */
    var stride: Int = 1
        private set

    private val ages = LongArray(window)
    private var count = 0

    /** Start over at [base], clamped to 1..[maxStride]. */
    fun reset(base: Int) {
        // base is clamped together with stride, so stride starts equal to it.
        stride = base.coerceIn(1, maxStride)
        this.base = stride
        count = 0
    }

    /** Books one face age; every full window, moves the stride by its median. */
    fun feedFace(ageMs: Long) {
        // Ring slot. count restarts at 0 after every full window, so the stride moves once per
        // window, not per sample.
        ages[count % window] = ageMs
        count++
        if (count < window) return
        val sorted = ages.copyOf().also { it.sort() }
        // With an even window of 30 this takes the upper of the two middle ages.
        val median = sorted[window / 2]
        if (median > slowMs && stride < maxStride) {
            stride++
        } else if (median < fastMs) {
            // Stride never drops below base. A median between fastMs and slowMs leaves it
            // unchanged.
            if (stride > base) stride--
        }
        count = 0
    }

    /** Does unit [n] owe a round under the stride in force now? */
    fun due(n: Long): Boolean = n % stride == 0L

    /** The stride has reached [maxStride]. */
    val exhausted: Boolean get() = stride >= maxStride
}
