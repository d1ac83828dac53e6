/*
 * Runs a native face and hand tracking engine over CameraX YUV frames. The engine handle is
 * created on the first frame. Each later frame first applies the hands flag, recentre requests and
 * queued calibrations, then calls nativeProcess with the three planes, turn and focal length.
 * Results are read from direct buffers into values, published through volatile fields, and
 * delivered to the onFace, onPoints and onFrame callbacks. Other threads only set flags, lambdas
 * and the calibration queue, which analyze reads at the next frame; a recorded failure stops all
 * later processing.
 */
package com.solbero.ugokami.facetracking

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Runs face and hand tracking on camera frames through the native engine.
 */
class NativeTracker(
    private val context: Context,
    private val version: Long,
    private val settings: Settings,
    private val onFrame: (FloatArray?, Long, FloatArray?, Float, FloatArray?,
                          List<Pair<String, ByteArray>>) -> Unit,
    private val onFailed: (String) -> Unit,
    private val onFace: (FloatArray?) -> Unit = {},
    private val onPoints: (FloatArray?, Int, Int, Int, Int) -> Unit =
        { _, _, _, _, _ -> },
    private val perf: Perf? = null,
    private val onCalibration: (String) -> Unit = {},
) {

    /** Devices, kernels and thread counts the native engine is created with. */
    class Settings(
        val faceDevice: NativeEngine.Device = NativeEngine.Device.AUTO,
        val faceKernels: NativeEngine.Kernels = NativeEngine.Kernels.XNNPACK,
        val handDevice: NativeEngine.Device = NativeEngine.Device.AUTO,
        val handKernels: NativeEngine.Kernels = NativeEngine.Kernels.XNNPACK,
        val faceThreads: Int = 2,
        val handThreads: Int = 2,
    )

    // Read once per frame and compared with handsSet, so nativeSetHands is only called when the
    // value changes.
    @Volatile
    var handsWanted = false

    // When false, onPoints receives null and the point buffer is not copied out.
    @Volatile
    var pointsShown = true

    // Surface rotation used to pick the turn sent to the engine from frontTurns; ignored while
    // frontTurns is null.
    @Volatile
    var phoneRotation: Int = 0

    // The turn sent with the last successful nativeProcess; it is not updated when processing
    // fails.
    @Volatile
    var turn: Int = 0
        private set

    /** Dimensions and scale of the newest native result. */
    @Volatile
    var width: Int = 0
        private set

    @Volatile
    var height: Int = 0
        private set

    @Volatile
    var zoom: Float = 1f
        private set

    /** Size of the camera frame last handed to the engine. */
    @Volatile
    var sensorW: Int = 0
        private set

    @Volatile
    var sensorH: Int = 0
        private set

    // Set when create succeeds and cleared by close.
    @Volatile
    var loaded = false
        private set

    // Engine description from nativeDetail, also searched for the NNAPI markers below.
    @Volatile
    var detail: String = ""
        private set

    // True when detail says either the hand detector or the hand landmarks run on nnapi.
    @Volatile
    var handsOnNnapi = false
        private set

    // Turns the engine's growing processed count into a rate sampled at least RATE_MS apart. The
    // first call, or a count lower than the baseline, only resets the baseline. For example, 100
    // at 0 ms and 160 at 2000 ms gives (60 * 1000 / 2000) = 30.
    private fun rate(processed: Float) {
        val now = SystemClock.uptimeMillis()
        if (rateProcessed < 0f || processed < rateProcessed) {
            rateProcessed = processed
            rateFrom = now
            return
        }
        if (now - rateFrom >= RATE_MS) {
            handsPerSecond =
                ((processed - rateProcessed) * 1000f / (now - rateFrom)).toInt()
            rateProcessed = processed
            rateFrom = now
        }
    }

    /** Front-camera turns, indexed by surface rotation. */
    @Volatile
    var frontTurns: IntArray? = null

    // Newest line drained from nativeStatus.
    @Volatile
    var lastStatus: String? = null
        private set

    // Only queues the request; analyze applies queued requests in order between frames.
    fun calibrate(step: String, value: Float) {
        calibrations.add(step to value)
    }

    // Every path, including early returns and exceptions, reaches the finally block, so the image
    // is always closed.
    fun analyze(image: ImageProxy) {
        val t0 = System.nanoTime()
        try {
        // Once failed is set, frames are closed without any processing.
        if (failed) return
        // create reports its own failure through fail before returning false.
        if (handle == 0L && !create()) return
        // Capture-to-analysis latency, when the capture time is known.
        val imagedAt = capturedAt(image.imageInfo.timestamp)
        // Latency in milliseconds, or NaN when capturedAt cannot map the timestamp.
        val ingress = if (imagedAt > 0)
            (SystemClock.elapsedRealtimeNanos() - imagedAt) / 1e6f
        else Float.NaN
        perf?.arrived(ingress)
        // Frames without three YUV planes are dropped but still closed.
        if (image.planes.size < 3) return
        val y = image.planes[0]
        val u = image.planes[1]
        val v = image.planes[2]
        val inputW = image.width
        val inputH = image.height
        // Turn for the phone's rotation, else the image's own rotation.
        val rotation = image.imageInfo.rotationDegrees
        val front = frontTurns
        val heldTurns = if (front != null) front[Orientation.surfaceIndex(phoneRotation)] else rotation
        // Turn for the display's rotation, passed on with the points.
        val displayTurns = if (front != null) front[Orientation.surfaceIndex(displayRotation)] else rotation
        val wanted = handsWanted
        // handsSet starts null, so the first frame after create always sends the flag.
        if (wanted != handsSet) {
            NativeEngine.nativeSetHands(handle, wanted)
            handsSet = wanted
        }
        // The flag is cleared before the reset, so a recentre call that arrives during this frame
        // is kept for the next one.
        if (recentreDue) {
            recentreDue = false
            place.reset()
            NativeEngine.nativeRecentre(handle)
        }
        // Live calibration lands at the gate between frames, never
        // mid-inference.
        while (true) {
            val request = calibrations.poll() ?: break
            val status = NativeEngine.nativeCalibrate(handle, request.first, request.second)
            if (status.isNotEmpty()) {
                Log.i(TAG, "calibration: $status")
                onCalibration(status)
            }
        }
        // At a quarter turn the frame's sides swap. For example, 640x480 at 90 gives uprightW
        // 480 and uprightH 640.
        val uprightW = if (heldTurns % 180 != 0) inputH else inputW
        val uprightH = if (heldTurns % 180 != 0) inputW else inputH
        // Zoom and camera focal are queried per frame; FovChoice.resolve combines them with
        // fov.ask and the upright size into the focal in use and its source label.
        val offered = zoomOf()
        val cameraFocal = focalOf(inputW, inputH)
        val inUse = FovChoice.resolve(
            fov.ask, cameraFocal, uprightW, uprightH, offered)
        val focal = inUse.focal
        val stamp = image.imageInfo.timestamp
        // Timestamp in nanoseconds converted to milliseconds, with uptime as a fallback when it is
        // not positive.
        val nowMs = if (stamp > 0) stamp / 1_000_000L else SystemClock.uptimeMillis()
        val status = NativeEngine.nativeProcess(
            handle,
            y.buffer, u.buffer, v.buffer,
            y.rowStride, u.rowStride, u.pixelStride,
            inputW, inputH, heldTurns, focal,
            out, pts, blobBuf,
        )
        // A negative status is treated as fatal and latches failed.
        if (status < 0) {
            fail(NativeEngine.nativeLastError())
            return
        }
        // Rewound before reading, because asFloatBuffer starts its view at the current position.
        out.rewind()
        out.asFloatBuffer().get(values)
        sensorW = inputW
        sensorH = inputH
        turn = heldTurns
        width = values[NativeFrame.O_SIZE].toInt()
        height = values[NativeFrame.O_SIZE + 1].toInt()
        hfov = CameraFov.hfov(focal, width)
        fovSource = inUse.source
        cameraHfov = if (cameraFocal > 0f) CameraFov.hfov(cameraFocal, width) else Float.NaN
        zoom = offered
        // Status bits 1 to 3 mark blob payloads. For example, status 2 gives 2 and 0xe = 2, so the
        // blob bytes are copied; status 1 skips them.
        val extras = if ((status and 0xe) != 0) {
            blobBuf.rewind()
            blobBuf.get(blobBytes)
            NativeFrame.blobs(status, values, blobBytes)
        } else emptyList()
        handW = values[NativeFrame.O_HAND_FRAME].toInt()
        handH = values[NativeFrame.O_HAND_FRAME + 1].toInt()
        hands = arrayOf(
            NativeFrame.handPoints(values, 0),
            NativeFrame.handPoints(values, 1),
        )
        // Slot 115 is the hand detector's processed count.
        rate(values[115])
        // Returns null when there is no face, and then every callback receives nulls.
        val frame = NativeFrame.read(values, inputW, inputH, heldTurns, place)
        perf?.native(values, ingress)
        if (frame == null) {
            onFace(null)
            onPoints(null, inputW, inputH, heldTurns, displayTurns)
            onFrame(null, nowMs, null, Float.NaN, null, extras)
        } else {
            onFace(frame.box)
            if (pointsShown) {
                pts.rewind()
                pts.asFloatBuffer().get(upright)
                // sensorPts is reused as the output array across frames, so listeners are given a
                // copy.
                sensorPts = NativeFrame.sensorPoints(upright, inputW, inputH, heldTurns, sensorPts)
                onPoints(sensorPts!!.copyOf(), inputW, inputH, heldTurns, displayTurns)
            } else {
                onPoints(null, inputW, inputH, heldTurns, displayTurns)
            }
            onFrame(frame.raw, nowMs, frame.mouth, frame.lean, frame.eyes, extras)
        }
        // Drain the engine's pending status lines.
        while (true) {
            // Loops until nativeStatus returns null.
            val line = NativeEngine.nativeStatus(handle) ?: break
            lastStatus = line
            Log.i(TAG, line)
        }
        } finally {
            // Always release the frame and record the time spent.
            image.close()
            perf?.analysed((System.nanoTime() - t0) / 1e6f, 0f,
                (System.nanoTime() - t0) / 1e6f, false)
        }
    }

    // Checks the library, then the model files, then creates the engine; each failure goes through
    // fail.
    private fun create(): Boolean {
        if (!NativeEngine.available) {
            fail(NativeEngine.loadError ?: "no native engine")
            return false
        }
        val models = ModelAssets.ready(context, version)
        if (models == null) {
            fail(ModelAssets.error ?: "models missing")
            return false
        }
        val h = NativeEngine.nativeCreate(
            models.absolutePath,
            settings.faceDevice.code, settings.faceKernels.code, settings.faceThreads,
            settings.handDevice.code, settings.handKernels.code, settings.handThreads,
            true,
        )
        if (h == 0L) {
            fail(NativeEngine.nativeLastError())
            return false
        }
        handle = h
        place.reset()
        // Forces the hands flag to be sent again to the new engine.
        handsSet = null
        detail = NativeEngine.nativeDetail(h)
        handsOnNnapi = detail.contains("hand detector nnapi") ||
            detail.contains("hand landmarks nnapi")
        loaded = true
        Log.i(TAG, "native engine: $detail (face ${settings.faceDevice}/" +
            "${settings.faceKernels} x${settings.faceThreads}, hands " +
            "${settings.handDevice}/${settings.handKernels} x" +
            "${settings.handThreads})")
        return true
    }

    // failed latches; onFailed is called on each call to fail.
    private fun fail(why: String) {
        failed = true
        Log.w(TAG, "native engine: $why")
        onFailed(why)
    }

    // Zeroing handle means a later analyze builds a fresh engine, unless failed is set.
    fun close() {
        if (handle != 0L) NativeEngine.nativeDestroy(handle)
        handle = 0
        loaded = false
    }

    private var handle = 0L
    private var failed = false
    private val place = Place()
    // Direct buffers in native order for the engine to write into: OUT_SIZE floats at 4 bytes
    // each.
    private val out = ByteBuffer.allocateDirect(NativeFrame.OUT_SIZE * 4)
        .order(ByteOrder.nativeOrder())
    // 956 floats of points, the same length as upright.
    private val pts = ByteBuffer.allocateDirect(956 * 4)
        .order(ByteOrder.nativeOrder())
    private val blobBuf = ByteBuffer.allocateDirect(768 * 4)
    private val values = FloatArray(NativeFrame.OUT_SIZE)
    private val upright = FloatArray(956)
    private val blobBytes = ByteArray(768 * 4)
    // Allocated by NativeFrame.sensorPoints on first use, then passed back in to be reused.
    private var sensorPts: FloatArray? = null
    @Volatile private var recentreDue = false
    private val calibrations =
        ConcurrentLinkedQueue<Pair<String, Float>>()
    // null means no hands flag has been sent to the current engine.
    private var handsSet: Boolean? = null

    /** Re-centres the tracking baselines on the next frame. */
    fun recentre() { recentreDue = true }

    // Given frame width and height; the default NaN means the focal length is unknown.
    @Volatile
    var focalOf: (Int, Int) -> Float = { _, _ -> Float.NaN }

    @Volatile
    var zoomOf: () -> Float = { 1f }

    @Volatile
    var fov: FovChoice = FovChoice()

    /** Maps a frame timestamp to its capture time; non-positive when unknown. */
    @Volatile
    var capturedAt: (Long) -> Long = { -1L }

    // Horizontal field of view from the focal in use and the result width.
    @Volatile
    var hfov: Float = Float.NaN
        private set

    /** Where the field of view in use came from. */
    @Volatile
    var fovSource: String = "default"
        private set

    /** Field of view from the camera's own focal length, NaN when unknown. */
    @Volatile
    var cameraHfov: Float = Float.NaN
        private set

    // -1 means rate has no baseline yet.
    private var rateProcessed = -1f
    private var rateFrom = 0L

    /** Points of hand slots 0 and 1. */
    @Volatile
    var hands: Array<FloatArray?> = arrayOf(null, null)
        private set

    /** Hand-detector frames per second. */
    @Volatile
    var handsPerSecond: Int = 0
        private set

    /** Frame size the hand points refer to. */
    @Volatile
    var handW: Int = 0
        private set

    @Volatile
    var handH: Int = 0
        private set

    // Surface rotation that selects displayTurns, which is only passed on to onPoints.
    @Volatile
    var displayRotation: Int = 0

companion object {
    const val TAG = "UgokamiEngine"
    /**
     * Minimum window between rate samples, in milliseconds.
     */
    const val RATE_MS = 2_000L
}

}
