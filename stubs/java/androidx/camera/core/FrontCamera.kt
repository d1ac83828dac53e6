/*
 * Stand-in for the phone's front camera (a device, not here) behind the CameraX stand-in: while
 * bound and its owner is started, it delivers plain grey frames at the camera's rate in the asked
 * format, with elapsed-realtime timestamps, the sensor's rotation and a capture result a frame.
 */
package androidx.camera.core

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraMetadataNative
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Handler
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.util.SizeF
import android.view.Surface
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer

class FrontCamera private constructor() : Camera, CameraControl, CameraInfo {
    /** The YUV sizes it offers, with their least frame durations. */
    private val sizes = listOf(
        Size(1920, 1080) to 16_666_666L, Size(1280, 720) to 16_666_666L, Size(640, 480) to 8_333_333L,
    )

    private val characteristics: Map<CameraCharacteristics.Key<*>, Any> by lazy {
        val yuv = ImageFormat.YUV_420_888
        mapOf(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP to StreamConfigurationMap(
                sizes.map { StreamConfiguration(yuv, it.first.width, it.first.height, false) }.toTypedArray(),
                sizes.map { StreamConfigurationDuration(yuv, it.first.width, it.first.height, it.second) }.toTypedArray(),
                emptyArray(), null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, false, false,
            ),
            CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES to
                arrayOf(Range(15, 30), Range(30, 30), Range(24, 60)),
            CameraCharacteristics.LENS_FACING to CameraCharacteristics.LENS_FACING_FRONT,
            CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS to floatArrayOf(2.2f),
            CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE to SizeF(4.6f, 3.45f),
            CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE to Size(4000, 3000),
            CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE to Rect(0, 0, 4000, 3000),
            CameraCharacteristics.SENSOR_ORIENTATION to SENSOR_DEGREES,
            CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE to
                CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME,
            CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE to Range(MIN_ZOOM, MAX_ZOOM),
        )
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> characteristic(key: CameraCharacteristics.Key<T>): T? = characteristics[key] as T?

    private var owner: LifecycleOwner? = null
    private var useCases: List<UseCase> = emptyList()
    private val watcher = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START) open()
        if (event == Lifecycle.Event.ON_STOP) shut()
    }
    @Volatile private var thread: Thread? = null

    /** The metering the app last asked for, null when cancelled. */
    @Volatile var metering: FocusMeteringAction? = null
        private set

    private val zoomLive = MutableLiveData<ZoomState>(state(MIN_ZOOM))

    internal fun bind(owner: LifecycleOwner, cases: List<UseCase>) {
        unbindAll()
        this.owner = owner
        useCases = cases
        // A new binding starts unzoomed.
        zoomLive.postValue(state(MIN_ZOOM))
        owner.lifecycle.addObserver(watcher)
    }

    internal fun unbindAll() {
        shut()
        owner?.lifecycle?.removeObserver(watcher)
        owner = null
        useCases = emptyList()
        metering = null
    }

    private fun open() {
        if (thread != null) return
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
        val config = analysis?.config ?: useCases.firstOrNull()?.config ?: return
        val asked = config.resolution ?: sizes[0].first
        // A size not listed falls back to 1920x1080 here, where CameraX picks the closest
        // supported size.
        val (size, least) = sizes.firstOrNull { it.first == asked } ?: sizes[0]
        @Suppress("UNCHECKED_CAST")
        val range = useCases.firstNotNullOfOrNull {
            it.config.requestOptions[CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE]
        } as Range<Int>? ?: Range(15, 30)
        // Frames come at a fixed pace: the range's upper end, capped by the size's least frame
        // duration. For example, (24, 60) at 1280x720 gives 16,666,666 ns (60 fps), and the
        // default (15, 30) gives 33,333,333 ns. A real camera's auto-exposure can vary the rate
        // within the range.
        val frameNs = maxOf(least, 1_000_000_000L / range.upper)
        val callbacks = useCases.mapNotNull { it.config.sessionCallback }
        val request = CaptureRequest.Builder(CameraMetadataNative(), false, -1, "1", emptySet()).apply {
            set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
        }.build()
        useCases.filterIsInstance<Preview>().forEach {
            it.surfaceProvider?.onSurfaceRequested(Preview.SurfaceRequest(size))
        }
        val frame = if (analysis != null) Frame(size, analysis.config.format) else null
        thread = Thread({
            var next = System.nanoTime()
            var sequence = 0
            while (thread === Thread.currentThread()) {
                next += frameNs
                val wait = next - System.nanoTime()
                if (wait > 0) try { Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt()) } catch (_: InterruptedException) { break }
                val stamp = SystemClock.elapsedRealtimeNanos()
                // Exposure is half the frame time and sensitivity a fixed 400 on every frame,
                // unlike a real camera, which reports what auto-exposure chose.
                val result = TotalCaptureResult(CameraMetadataNative(), sequence)
                (RESULTS.get(result) as CameraMetadataNative).apply {
                    set(CaptureResult.SENSOR_TIMESTAMP, stamp)
                    set(CaptureResult.SENSOR_FRAME_DURATION, frameNs)
                    set(CaptureResult.SENSOR_EXPOSURE_TIME, frameNs / 2)
                    set(CaptureResult.SENSOR_SENSITIVITY, 400)
                    set(CaptureResult.CONTROL_AE_TARGET_FPS_RANGE, range)
                }
                for (callback in callbacks) callback.onCaptureCompleted(Session, request, result)
                sequence++
                val analyzer = analysis?.analyzer
                val executor = analysis?.executor
                // Keeps only the latest: a frame still out with the analyser holds the next back.
                if (frame != null && analyzer != null && executor != null && frame.take(stamp)) {
                    executor.execute { analyzer.analyze(frame) }
                }
            }
        }, "stand-in-front-camera").apply { isDaemon = true }
        thread!!.start()
    }

    private fun shut() {
        val t = thread ?: return
        thread = null
        t.interrupt()
        t.join(1000)
    }

    override val cameraControl: CameraControl get() = this
    override val cameraInfo: CameraInfo get() = this
    override val lensFacing = CameraSelector.LENS_FACING_FRONT
    override val sensorRotationDegrees = SENSOR_DEGREES
    override val zoomState: LiveData<ZoomState> get() = zoomLive

    override fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
        val future = ResolvableFuture.create<Void?>()
        if (ratio !in MIN_ZOOM..MAX_ZOOM) {
            future.setException(IllegalArgumentException("Zoom $ratio is out of range"))
            return future
        }
        zoomLive.postValue(state(ratio))
        future.set(null)
        return future
    }

    /**
     * This only records the action, and the future completes at once with focus not successful;
     * CameraX runs the metering first and reports its outcome.
     */
    override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> {
        metering = action
        return ResolvableFuture.create<FocusMeteringResult>().apply { set(FocusMeteringResult(false)) }
    }

    override fun cancelFocusAndMetering(): ListenableFuture<Void?> {
        metering = null
        return ResolvableFuture.create<Void?>().apply { set(null) }
    }

    private fun state(ratio: Float) = object : ZoomState {
        override val zoomRatio = ratio
        override val maxZoomRatio = MAX_ZOOM
        override val minZoomRatio = MIN_ZOOM
    }

    /** The one reused frame: plain grey, in RGBA (one plane) or YUV_420_888 (three planes). */
    private class Frame(private val size: Size, private val asked: Int) : ImageProxy, ImageInfo {
        override val planes: Array<ImageProxy.PlaneProxy> =
            if (asked == ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888) {
                arrayOf(plane(size.width * 4, 4, size.width * size.height * 4, 0x80.toByte()))
            } else {
                val chroma = size.width / 2 * (size.height / 2)
                arrayOf(
                    plane(size.width, 1, size.width * size.height, 0x80.toByte()),
                    plane(size.width / 2, 1, chroma, 0x80.toByte()),
                    plane(size.width / 2, 1, chroma, 0x80.toByte()),
                )
            }
        @Volatile private var out = false
        @Volatile private var stamp = 0L

        fun take(at: Long): Boolean {
            if (out) return false
            out = true
            stamp = at
            for (p in planes) p.buffer.rewind()
            return true
        }

        override val width = size.width
        override val height = size.height
        override val imageInfo: ImageInfo get() = this
        /**
         * Closing only frees the one frame for reuse: its buffers stay readable and the same
         * object comes back with the next frame, whereas CameraX forbids using a closed
         * ImageProxy.
         */
        override fun close() { out = false }
        override val timestamp get() = stamp
        override val rotationDegrees = SENSOR_DEGREES

        private fun plane(row: Int, pixel: Int, bytes: Int, fill: Byte) = object : ImageProxy.PlaneProxy {
            private val data = ByteBuffer.allocateDirect(bytes).apply {
                while (hasRemaining()) put(fill)
                rewind()
            }
            override val rowStride = row
            override val pixelStride = pixel
            override val buffer: ByteBuffer = data
        }
    }

    /** The capture session the callbacks are told of; the app asks nothing of it. */
    private object Session : CameraCaptureSession() {
        /**
         * Asking this session for its device or for captures throws here, unlike a real capture
         * session.
         */
        override fun getDevice(): CameraDevice = throw UnsupportedOperationException()
        override fun prepare(surface: Surface) {}
        override fun prepare(maxCount: Int, surface: Surface) {}
        override fun tearDown(surface: Surface) {}
        override fun finalizeOutputConfigurations(configs: List<OutputConfiguration>) {}
        override fun capture(r: CaptureRequest, c: CaptureCallback?, h: Handler?) = throw UnsupportedOperationException()
        override fun captureBurst(r: List<CaptureRequest>, c: CaptureCallback?, h: Handler?) = throw UnsupportedOperationException()
        override fun setRepeatingRequest(r: CaptureRequest, c: CaptureCallback?, h: Handler?) = throw UnsupportedOperationException()
        override fun setRepeatingBurst(r: List<CaptureRequest>, c: CaptureCallback?, h: Handler?) = throw UnsupportedOperationException()
        override fun stopRepeating() {}
        override fun abortCaptures() {}
        override fun isReprocessable() = false
        override fun getInputSurface(): Surface? = null
        override fun close() {}
    }

    companion object {
        /** Mounted upright to the screen's natural orientation, so the scene reads as the picture. */
        const val SENSOR_DEGREES = 0
        const val MIN_ZOOM = 1f
        const val MAX_ZOOM = 4f

        @JvmStatic val device = FrontCamera()

        /** A result's metadata, filled in place: the result's constructor keeps a moved copy. */
        private val RESULTS = CaptureResult::class.java.getDeclaredField("mResults").apply { isAccessible = true }
    }
}
