/*
 * Parses the native tracker's float output array into a Reading. A frame is rejected unless its
 * face flag is set and its Euler angles are finite. The iris point, or the box centre when there
 * is none, goes to a Place, which writes gaze and distance into the same channel array. blobs
 * slices per-slot byte payloads by mask and length, sensorPoints converts upright points through
 * Place.sensorOf, and handPoints copies hand keypoints. Every offset indexes one shared array of
 * at least OUT_SIZE floats.
 */
package com.solbero.ugokami.facetracking

import kotlin.math.max
import kotlin.math.min

/**
 * 原生端帧协议的解析处(JNI float 输出区 / blob 缓冲)。
 */
object NativeFrame {

    /** 输出区长度下限。 */
    const val OUT_SIZE = 256

    const val O_TIMES = 100
    const val O_HANDS = 110
    /**
     * Per side, a 1.0 flag at O_HAND_VALID + side, then 42 interleaved floats from O_HAND_PTS +
     * side * 42, so the right hand spans 192..233, inside OUT_SIZE.
     */
    const val O_HAND_VALID = 140
    const val O_HAND_FRAME = 146
    const val O_HAND_PRES = 148
    const val O_HAND_PTS = 150
    const val O_JNI = 130

    // blob 槽口径。
    const val BLOB_SLOTS = 3
    /**
     * Slot i occupies bytes i * 1024 until (i + 1) * 1024 of the blob buffer, whatever its real
     * length.
     */
    const val BLOB_SLOT = 1024
    /**
     * Indexed by slot number, so the order must match the native slot order.
     */
    private val BLOB_NAMES = arrayOf("hand_l", "hand_r", "pose")

    const val O_FACE = 0
    const val O_EULER = 1
    const val O_IRIS = 4
    const val O_NEAR = 8
    const val O_SIZE = 9
    const val O_BOX = 11
    const val O_MOUTH = 15
    const val O_EYES = 19
    const val O_ARKIT = 26
    const val ARKIT_COUNT = 52
    /** 468 网点 + 10 瞳点。 */
    const val POINTS = 478

    /**
     * 一帧读数。
     */
    class Reading(
        val raw: FloatArray,           // 欧拉角、视线 X/Y、距离 Z 与 ARKit 系数
        val mouth: FloatArray?,        // 口型 4 值;原生未给出时为 null
        val eyes: FloatArray?,         // 眼部量(EyeGeometry.NAMES 顺序);无效时为 null
        val lean: Float,               // 前后倾代偿量(钳 -1..1,未就绪为 NaN)
        val box: FloatArray,           // (l, t, r, b) sensor 归一化
        val irisX: Float,              // 瞳心 x(无瞳点时取框中心)
        val irisY: Float,              // 瞳心 y(无瞳点时取框中心)
        val irisPx: Float,             // 瞳点量值;无瞳点时为 0
        val uprightW: Float,           // upright 画面宽
        val uprightH: Float,           // upright 画面高
    )

    /**
     * 从输出区解析读数;人脸无效/非法→null。
     */
    fun read(out: FloatArray, sensorW: Int, sensorH: Int, turn: Int, place: Place): Reading? {
        if (out.size < OUT_SIZE || out[O_FACE] != 1.0f) return null
        /**
         * ARKit values land at raw[6..57], so Channels.COUNT must be at least 58.
         */
        val raw = FloatArray(Channels.COUNT)
        raw[0] = -out[O_EULER]
        raw[1] = -out[O_EULER + 1]
        raw[2] = -out[O_EULER + 2]
        // 欧拉角非有限则整帧丢弃
        if (!raw[0].isFinite() || !raw[1].isFinite() || !raw[2].isFinite()) return null
        val ix = out[O_IRIS]
        val iy = out[O_IRIS + 1]
        val hasIris = out[O_IRIS + 3] == 1.0f
        // 无瞳点时以框中心代替
        val sx = (out[O_BOX] + out[O_BOX + 2] * 0.5f).let { if (hasIris) ix else it }
        val sy = (out[O_BOX + 1] + out[O_BOX + 3] * 0.5f).let { if (hasIris) iy else it }
        val iw = out[O_SIZE]
        val ih = out[O_SIZE + 1]
        /**
         * fill writes raw[3..5] and advances the place's nearness baseline, so read must run once
         * per tracked frame. Lean stays NaN until the baseline is ready.
         */
        val lean = place.fill(sx, sy, iw, ih, out[O_NEAR], raw)
        // ARKit 系数写入 raw[6..],钳到 0..1
        for (i in 0 until ARKIT_COUNT) {
            val v = out[O_ARKIT + i]
            // Non-finite coefficients leave the zero from allocation. For example, 1.3 becomes 1.0
            // and -0.2 becomes 0.
            if (v.isFinite()) raw[6 + i] = v.coerceIn(0f, 1f)
        }
        var mouth: FloatArray? = null
        /**
         * A negative first mouth value marks mouth data as absent.
         */
        if (out[O_MOUTH] >= 0f) {
            mouth = floatArrayOf(out[O_MOUTH], out[O_MOUTH + 1], out[O_MOUTH + 2], out[O_MOUTH + 3])
        }
        var eyes: FloatArray? = null
        if (out[O_EYES] == 1.0f) {
            eyes = FloatArray(EyeGeometry.NAMES.size) { out[O_EYES + 1 + it] }
        }
        val bl = Place.sensorOf(out[O_BOX], out[O_BOX + 1], sensorW.toFloat(), sensorH.toFloat(), turn)
        val br = Place.sensorOf(
            out[O_BOX] + out[O_BOX + 2], out[O_BOX + 1] + out[O_BOX + 3],
            sensorW.toFloat(), sensorH.toFloat(), turn,
        )
        val box = floatArrayOf(min(bl[0], br[0]), min(bl[1], br[1]), max(bl[0], br[0]), max(bl[1], br[1]))
        return Reading(
            raw, mouth, eyes, lean, box, sx, sy, if (hasIris) out[O_IRIS + 2] else 0f,
            out[O_SIZE], out[O_SIZE + 1],
        )
    }

    /**
     * 按槽解析 blob:各槽长度在 out[142..144];只取 mask 中 (2 shl 槽号) 位已置的槽。
     */
    fun blobs(mask: Int, out: FloatArray, blobs: ByteArray): List<Pair<String, ByteArray>> {
        val res = ArrayList<Pair<String, ByteArray>>(BLOB_SLOTS)
        for (slot in 0 until BLOB_SLOTS) {
            // Slot 0 needs mask bit value 2, slot 1 needs 4 and slot 2 needs 8. Bit value 1 is
            // ignored here.
            if ((mask and (2 shl slot)) == 0) continue
            val len = out[142 + slot].toInt()
            // Slots are skipped when they are empty, longer than a slot, or not fully inside the
            // buffer.
            if (len <= 0 || len > BLOB_SLOT || blobs.size < (slot + 1) * BLOB_SLOT) continue
            res.add(BLOB_NAMES[slot] to blobs.copyOfRange(slot * BLOB_SLOT, slot * BLOB_SLOT + len))
        }
        return res
    }

    /** upright 2D 点序列 → sensor 归一化坐标(into 可复用;长度失配时换新)。 */
    fun sensorPoints(
        upright: FloatArray, sensorW: Int, sensorH: Int, turn: Int, into: FloatArray?,
    ): FloatArray {
        val n = upright.size / 2
        // into is reused only when its size matches exactly, so callers must keep the returned
        // array. An odd trailing value in upright is dropped.
        val res = if (into != null && into.size == n * 2) into else FloatArray(n * 2)
        val w = sensorW.toFloat()
        val h = sensorH.toFloat()
        for (i in 0 until n) {
            val s = Place.sensorOf(upright[i * 2], upright[i * 2 + 1], w, h, turn)
            res[i * 2] = s[0]
            res[i * 2 + 1] = s[1]
        }
        return res
    }

    /** 手关键点(21 点,xy 交错):side 0=L/1=R;该侧未检到→null。 */
    fun handPoints(out: FloatArray, side: Int): FloatArray? {
        // side is not bounds-checked and must be 0 or 1.
        if (out[O_HAND_VALID + side] != 1.0f) return null
        return FloatArray(42) { out[O_HAND_PTS + side * 42 + it] }
    }
}
