/*
 * Watches frame ages in a ring buffer of `frames` entries. It returns true once when the window's
 * median exceeds slowMs, then stays silent until reset.
 */
package com.solbero.ugokami.facetracking

/**
 * 帧龄中位数侦测:凑满 frames 帧后,若窗口内 ageMs 的中位数超过 slowMs,报告一次。
 */
class Pace(private val slowMs: Long, private val frames: Int) {

    private val ages = LongArray(frames)
    private var count = 0
    private var said = false

    /** 清空计数,之后可再次报告。 */
    fun reset() { count = 0; said = false }

    /** 返 true=本窗口中位龄刚过线(此后静默)。 */
    fun feed(ageMs: Long): Boolean {
        if (said) return false
        ages[count % frames] = ageMs
        count++
        if (count < frames) return false
        val sorted = ages.copyOf().also(LongArray::sort)
        // With an even window this takes the upper middle; for 4 frames it uses sorted[2].
        if (sorted[frames / 2] > slowMs) { said = true; return true }
        return false
    }
}
