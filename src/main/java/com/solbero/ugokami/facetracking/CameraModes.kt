package com.solbero.ugokami.facetracking

import kotlin.math.abs
import kotlin.math.roundToInt

// Picks the camera session mode (output size and AE fps range) from what
// Camera2 reports. Pure functions only.
object CameraModes {

    // Nanoseconds per frame -> fps (rounded). 0 or less means "not measured" -> Int.MAX_VALUE.
    fun fpsOf(minFrameNs: Long): Int =
        if (minFrameNs <= 0) Int.MAX_VALUE
        else (1_000_000_000.0 / minFrameNs).roundToInt()

    // Sizes are int[] {w, h}; true when the size is roughly 16:9.
    private fun is16x9(s: IntArray) = abs(s[0] * 9 - s[1] * 16) <= s[1] / 20

    // Largest size within the wanted bounds, else the smallest size overall.
    private fun pickSizeFrom(wantW: Int, wantH: Int, sizes: List<IntArray>): IntArray? =
        sizes.filter { it[0] <= wantW && it[1] <= wantH }.maxByOrNull { it[0].toLong() * it[1] }
            ?: sizes.minByOrNull { it[0].toLong() * it[1] }

    fun pickSize(sizes: List<IntArray>, wantW: Int = 1920, wantH: Int = 1080): IntArray? {
        // 16:9 sizes are tried first. Other ratios are considered only when no 16:9 size is
        // listed.
        val byRatio = pickSizeFrom(wantW, wantH, sizes.filter(::is16x9))
        return byRatio ?: pickSizeFrom(wantW, wantH, sizes)
    }

    // [lo, hi]: largest ceiling not above cap; at that ceiling a fixed range,
    // else the one with the highest floor.
    fun pickRange(ranges: List<IntArray>, cap: Int): IntArray? {
        // Drops ranges above cap, inverted ranges, and ranges whose ceiling is not positive.
        val usable = ranges.filter { it[1] <= cap && it[0] <= it[1] && it[1] > 0 }
        val top = usable.maxOfOrNull { it[1] } ?: return null
        val atTop = usable.filter { it[1] == top }
        // For example, with cap 30 and ranges [15,30], [30,30], [24,60], the result is [30,30].
        // Without [30,30] it would be [15,30].
        return atTop.firstOrNull { it[0] == it[1] }
            ?: atTop.maxByOrNull { it[0] }
    }

    /**
     * size and range are null when nothing fits. sizeMaxFps is Int.MAX_VALUE when unknown.
     */
    class Choice(val size: IntArray?, val range: IntArray?, val sizeMaxFps: Int)

    fun choose(
        sizes: Map<IntArray, Long>,   // size -> min frame ns
        ranges: List<IntArray>,
        cap: Int,
        wantW: Int = 1920,
        wantH: Int = 1080,
    ): Choice {
        val size = pickSize(sizes.keys.toList(), wantW, wantH)
        /**
         * size is one of the map's own key arrays, so the lookup by array identity finds it. A
         * missing or non-positive duration counts as no fps limit.
         */
        val sizeFps = if (size == null) Int.MAX_VALUE else fpsOf(sizes[size] ?: 0L)
        // Prefer a range that does not make the size unreachable.
        val range = pickRange(ranges, minOf(cap, sizeFps))
            ?: pickRange(ranges, cap)
        return Choice(size, range, sizeFps)
    }

    // Human-readable list of the AE ranges and the YUV sizes with their max fps.
    fun describe(sizes: Map<IntArray, Long>, ranges: List<IntArray>): String {
        val rangeText = ranges.joinToString(", ") { "${it[0]}-${it[1]}" }
        // Sorted largest area first. Areas are taken as Long so w * h cannot overflow Int.
        val sizeText = sizes.entries.sortedByDescending { it.key[0].toLong() * it.key[1] }
            .joinToString(", ") {
                val f = fpsOf(it.value)
                "${it.key[0]}x${it.key[1]} (${if (f == Int.MAX_VALUE) "?" else f})"
            }
        return "AE ranges: $rangeText; YUV sizes (max fps): $sizeText"
    }
}
