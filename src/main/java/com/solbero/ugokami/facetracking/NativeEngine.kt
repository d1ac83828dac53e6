package com.solbero.ugokami.facetracking

import java.nio.ByteBuffer

/**
 * JNI bindings to the native engine. Loading the library is lazy and safe to fail: [available] is
 * false when it cannot be loaded, and [loadError] says why.
 */
object NativeEngine {
    /** Execution device for a model pass. */
    enum class Device(val code: Int) { AUTO(0), CPU(1), NNAPI(2) }

    /** Where the CPU provider's kernels come from. */
    enum class Kernels(val code: Int) { XNNPACK(0), ORT(1) }

    /** The reason [available] is false, or null. */
    @Volatile var loadError: String? = null
        private set

    /**
     * Evaluated once on first read; a failed load is remembered and never retried.
     */
    val available: Boolean by lazy {
        try {
            System.loadLibrary("ugokami_engine")
            true
        } catch (e: Throwable) {
            // Set before false is returned, so a reader seeing false also finds the reason.
            loadError = e.message ?: e.toString()
            false
        }
    }

    /**
     * Check available first; without the loaded library every external call throws
     * UnsatisfiedLinkError.
     */
    @JvmStatic external fun nativeCreate(
        models: String, faceDevice: Int, faceKernels: Int, faceThreads: Int,
        handDevice: Int, handKernels: Int, handThreads: Int, faceCheck: Boolean,
    ): Long

    @JvmStatic external fun nativeDestroy(handle: Long)

    @JvmStatic external fun nativeProcess(
        handle: Long,
        y: ByteBuffer, u: ByteBuffer, v: ByteBuffer,
        yStride: Int, uvStride: Int, uvStep: Int,
        sensorW: Int, sensorH: Int, turn: Int, focal: Float,
        out: ByteBuffer, points: ByteBuffer, blobs: ByteBuffer,
    ): Int

    @JvmStatic external fun nativeDetail(handle: Long): String

    @JvmStatic external fun nativeStatus(handle: Long): String?

    @JvmStatic external fun nativeLastError(): String

    /**
     * The big-core count, or `0` when it cannot be read (then [threadsFor] falls back to 2).
     */
    @JvmStatic external fun nativeBigCores(): Int

    @JvmStatic external fun nativeRecentre(handle: Long)

    @JvmStatic external fun nativeCalibrate(handle: Long, step: String, value: Float): String

    @JvmStatic external fun nativeSetHands(handle: Long, on: Boolean)

    /**
     * A count of 0 or less means unknown and gives 2; otherwise 1 becomes 2 and 8 becomes 4.
     */
    fun threadsFor(bigCores: Int): Int = if (bigCores <= 0) 2 else bigCores.coerceIn(2, 4)
}
