/*
 * Turns the face's upright position and size into gaze X/Y and distance Z inside a shared channel
 * array. It learns a per-instance nearness baseline: a running mean over the first LEARN valid
 * samples, then a slow drift. Output starts after READY samples. The nearness/baseline ratio is
 * smoothed and forwarded only when it moves beyond HOLD. Companion functions convert between
 * sensor-normalized and upright coordinates for 0/90/180/270.
 */
package com.solbero.ugokami.facetracking

import kotlin.math.abs
import kotlin.math.max

/**
 * 脸在画面里的位置 → 视线 X/Y 与前后距离 Z。
 * Z 以学到的 nearness 基线为中性点,并带滞回死区(HOLD)。
 */
class Place {
    private var neutral = 0f
    private var samples = 0
    private var ratio = 1f
    /** 上次送出的 nearness/基线 比值。 */
    private var sentRatio = 1f

    /**
     * After reset, Z reads 0 and lean reads NaN until READY new valid samples arrive.
     */
    fun reset() { neutral = 0f; samples = 0; ratio = 1f; sentRatio = 1f }

    val ready get() = samples >= READY

    /**
     * 写入视线 X/Y(out[3]、out[4])与距离 Z(out[5]);
     * 返回前后倾代偿量(-1..1),基线未就绪或 nearness 非法时为 NaN。
     */
    fun fill(irisX: Float, irisY: Float, width: Float, height: Float, nearness: Float, out: FloatArray): Float {
        // Normalizes by half the longer side. In 640x480, an iris at x=640 gives -(640-320)/320 =
        // -1, and at y=0 gives (240-0)/320 = 0.75.
        val dist = max(width, height) * 0.5f
        if (dist > 0f) {
            out[3] = -(irisX - width * 0.5f) / dist
            out[4] = (height * 0.5f - irisY) / dist
        }
        out[5] = 0f
        if (!nearness.isFinite() || nearness <= 0f) return Float.NaN
        // Running mean: the first sample sets neutral exactly, and after k samples neutral is
        // their average.
        if (samples < LEARN) { neutral += (nearness - neutral) / (samples + 1); samples++ }
        else neutral += (nearness - neutral) * DRIFT // 基线慢漂移
        if (!ready) return Float.NaN
        val wantRatio = nearness / neutral
        ratio += (wantRatio - ratio) * SMOOTH
        // Hysteresis: a ratio drift of 0.005 from the last sent value is held, while 0.013 is
        // forwarded.
        if (abs(ratio - sentRatio) > HOLD) sentRatio = ratio
        // A sent ratio of 1.2 gives Z 0.5, and lean (1 - 1.2) * 6 = -1.2, clamped to -1.
        out[5] = ((sentRatio - 1f) * Z_GAIN).coerceIn(-1f, 1f)
        return ((1f - sentRatio) * LEAN_GAIN).coerceIn(-1f, 1f)
    }

    companion object {
        /** 瞳点索引。 */
        const val IRIS_LEFT = 468
        const val IRIS_RIGHT = 473
        /** 比值滞回死区。 */
        const val HOLD = 0.012f
        /** 学习基线的样本数。 */
        const val LEARN = 90
        /** 开始输出前所需样本数。 */
        const val READY = 30
        /** 前后倾代偿增益。 */
        const val LEAN_GAIN = 6f
        /** 学满后基线的慢漂移率。 */
        const val DRIFT = 0.0005f
        /** 比值平滑系数。 */
        const val SMOOTH = 0.15f
        /** 距离 Z 增益。 */
        const val Z_GAIN = 2.5f

        /** sensor 归一化坐标 → upright 像素坐标及 upright 宽高。 */
        fun upright(x: Float, y: Float, width: Float, height: Float, rotationDegrees: Int): FloatArray {
            val px = x * width; val py = y * height
            return when (((rotationDegrees % 360) + 360) % 360) {
                // At 90 and 270 the upright width is the sensor height.
                90 -> floatArrayOf(height - py, px, height, width)
                180 -> floatArrayOf(width - px, height - py, width, height)
                270 -> floatArrayOf(py, width - px, height, width)
                else -> floatArrayOf(px, py, width, height)
            }
        }

        /** upright 坐标 → sensor 归一化坐标。 */
        fun sensorOf(ux: Float, uy: Float, width: Float, height: Float, rotationDegrees: Int): FloatArray {
            // Inverse of upright; width and height are sensor dimensions.
            val (px, py) = when (((rotationDegrees % 360) + 360) % 360) {
                90 -> uy to (height - ux)
                180 -> (width - ux) to (height - uy)
                270 -> (width - uy) to ux
                else -> ux to uy
            }
            return floatArrayOf(px / width, py / height)
        }
    }
}
