/*
 * Runs the app's single screen. It binds the front camera, feeds each analysis frame to either the
 * native engine or the MediaPipe face tracker, and turns each tracked result into weighted packets
 * sent to the PC over the link. Frames run on a single-thread analysis executor: the analyzer
 * calls a tracker, the tracker calls onFrame and onFace, and those share @Volatile fields with the
 * main thread. startAll has to open the tracker before bindCamera, because the bind snapshots
 * which engine gets frames. A main-thread tick redraws the status every TICK_MS until stopAll
 * clears running.
 */
package com.solbero.ugokami.facetracking

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.graphics.ImageFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

/**
 * The one screen: starts the camera, a face tracker and the link to the PC, and hands each
 * tracked frame on, weighted, to the PC. It is its own lifecycle owner for the camera.
 */
class MainActivity : Activity(), LifecycleOwner {
    /**
     * The activity feeds its own callbacks into this registry, so bindToLifecycle and the zoom
     * observer follow the activity's state.
     */
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    private lateinit var preview: PreviewView
    private lateinit var points: PointsOverlay
    private lateinit var start: Button
    private lateinit var address: EditText
    private lateinit var addressError: TextView
    private lateinit var status: TextView
    private lateinit var engine: TextView
    private lateinit var detail: TextView
    private lateinit var handsState: TextView
    private lateinit var trackerEngine: Button
    private lateinit var compute: Button
    private lateinit var rotate: Button
    private lateinit var frameRate: Button
    private lateinit var zoomLabel: TextView
    private lateinit var zoomBar: SeekBar
    private lateinit var perfView: TextView
    private lateinit var mainPage: View
    private lateinit var weightsPage: View
    private lateinit var dimCover: View

    /**
     * Tracker and link callbacks arrive off the main thread and go through this handler to touch
     * views.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val weights = Weights()
    private lateinit var store: Weights.Store
    private lateinit var page: WeightsPage
    /**
     * Remote gets the weights, one random Int drawn per activity instance, and an uptime clock.
     */
    private val remote = Remote(weights, Random.nextInt()) { SystemClock.uptimeMillis() }
    private lateinit var link: Link
    /** The app's version code, which names the native engine's copy of the models. */
    private var version = 0L
    private lateinit var perf: Perf
    private val pipeline = HandPipeline()
    private val fov = FovChoice()
    private val relay = CalibrationRelay()
    private val metering = FaceMetering()
    private lateinit var hands: HandTracker
    private lateinit var face: FaceTracker
    /**
     * Written on the main thread and read from tracker threads. It is null while MediaPipe does
     * the tracking or nothing is running.
     */
    @Volatile private var native: NativeTracker? = null

    /**
     * Set by each successful bind and cleared by stopAll. Zoom and metering do nothing while it is
     * null.
     */
    private var camera: Camera? = null
    private var provider: ProcessCameraProvider? = null
    /**
     * Created by the first bind and reused by later rebinds, so frames keep one thread until
     * stopAll shuts it down.
     */
    private var analysisThread: ExecutorService? = null
    /**
     * Runs face.open off the main thread. It is shut down only in onDestroy.
     */
    private val background = Executors.newSingleThreadExecutor()

    /** What the camera tells of itself, read when it is bound. */
    @Volatile private var focalMm = Float.NaN
    /**
     * Sensor width in millimetres, or NaN when unreported. It is passed to CameraFov.focalPx
     * together with the pixel and active-array widths below, which stay 0 when absent.
     */
    @Volatile private var physicalW = Float.NaN
    private var pixelW = 0
    private var activeW = 0
    private var activeH = 0
    /**
     * True only when the sensor's timestamps come from the realtime clock.
     */
    @Volatile private var realtimeStamps = false
    /**
     * The live zoom ratio, taken from the camera's zoom state and read by the trackers and the
     * calibration relay.
     */
    @Volatile private var zoom = 1f
    /**
     * The requested analysis size, used by onFrame to work out the field of view on the MediaPipe
     * path.
     */
    @Volatile private var frameSize = Size(0, 0)

    /**
     * Async callbacks check this flag and drop results that land after stopAll.
     */
    private var running = false
    /**
     * The parsed PC address, or null when the field was left blank. It is passed as is to
     * link.start.
     */
    private var typed: InetSocketAddress? = null
    @Volatile private var useNative = false
    /** Why the native engine last fell back to MediaPipe, shown until the next choice. */
    private var fellBack: String? = null
    /**
     * Index into COMPUTE. It has an effect only with the native engine.
     */
    private var computeChoice = 0
    /**
     * Either Orientation.AUTO or a fixed turn. WAYS[rotation / 90] assumes fixed turns are
     * multiples of 90.
     */
    private var rotation = Orientation.AUTO
    /**
     * True caps CameraModes at 30 fps. False passes Int.MAX_VALUE, so the cap no longer limits the
     * choice.
     */
    private var frameRate30 = true
    /**
     * The local switch. Hands also run while remote.handsWanted() is true.
     */
    private var handsOn = false
    private var perfFolded = false
    @Volatile private var pointsShown = true
    /**
     * Set by onFace and read by the tick to add the no-face line.
     */
    @Volatile private var faceSeen = false
    /**
     * Numbers every built frame, starting at 1. Frames built with no target still use up a number.
     */
    private val sequence = AtomicInteger()
    /**
     * The last frame's raw and weighted values for the weights page, both null while no face is
     * seen.
     */
    @Volatile private var lastRaw: FloatArray? = null
    @Volatile private var lastSent: FloatArray? = null

    /** The rotation the phone is held at, as the orientation listener follows it. */
    @Volatile var phoneRotation: Int = 0

    /**
     * Enabled in onResume and disabled in onPause.
     */
    private var orientation: MainActivityOrientationListener? = null

    /**
     * Forwards ON_CREATE to the registry, finds the views, loads the weights, then builds the link
     * and trackers and hooks up every control.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        preview = requireViewById<PreviewView>(R.id.preview)
        points = requireViewById<PointsOverlay>(R.id.points)
        start = requireViewById<Button>(R.id.start)
        address = requireViewById<EditText>(R.id.pc_address)
        addressError = requireViewById<TextView>(R.id.address_error)
        status = requireViewById<TextView>(R.id.status)
        engine = requireViewById<TextView>(R.id.engine)
        detail = requireViewById<TextView>(R.id.detail)
        handsState = requireViewById<TextView>(R.id.hands_state)
        trackerEngine = requireViewById<Button>(R.id.tracker_engine)
        compute = requireViewById<Button>(R.id.compute)
        rotate = requireViewById<Button>(R.id.rotate)
        frameRate = requireViewById<Button>(R.id.frame_rate)
        zoomLabel = requireViewById<TextView>(R.id.zoom_label)
        zoomBar = requireViewById<SeekBar>(R.id.zoom)
        perfView = requireViewById<TextView>(R.id.perf)
        mainPage = requireViewById<View>(R.id.main_page)
        weightsPage = requireViewById<View>(R.id.weights_page)
        dimCover = requireViewById<View>(R.id.dim_cover)

        // This adapter lets Weights persist through the "weights" preferences file. putFloats
        // writes every entry in one editor and commits it asynchronously.
        val prefs = getSharedPreferences("weights", MODE_PRIVATE)
        store = object : Weights.Store {
            override fun getFloat(key: String, default: Float) = prefs.getFloat(key, default)

            override fun putFloats(values: Map<String, Float>) {
                prefs.edit().apply { for ((k, v) in values) putFloat(k, v) }.apply()
            }
        }
        // Loading before page.build lets the page start from the saved values.
        weights.load(store)
        // Runs on a user edit: it saves the weights, then sends the change to the PC. The lambda
        // reads link only when it is called, after the link is assigned below.
        page = WeightsPage(this, weights) {
            weights.save(store)
            link.sendOne(remote.changedHere())
        }
        page.build(requireViewById<LinearLayout>(R.id.weights_list))

        // The version code picks the native engine's model copy. The version name and device model
        // identify this phone to the link.
        val info = packageManager.getPackageInfo(packageName, 0)
        version = info.longVersionCode
        link = Link(info.versionName ?: "", Build.MODEL)
        // Every command from the PC goes to remote. Each new connection is first sent the full
        // table.
        link.onCommand = { remote.handle(it) }
        link.onConnected = { link.sendOne(remote.table()) }
        // The flag is true when the first locale's language is French.
        perf = Perf({ SystemClock.uptimeMillis() }, resources.configuration.locales[0].language == "fr")
        // The save runs on the caller's thread, while the page resync is posted to the main
        // thread.
        remote.onApplied = {
            weights.save(store)
            ui.post { page.sync() }
        }
        // All three face and hand paths drop their reference pose, with native skipped when it is
        // absent.
        remote.onRecentre = {
            face.recentre()
            native?.recentre()
            pipeline.recentre()
        }
        // Only the native engine can calibrate. Otherwise the relay records a refusal at the
        // current zoom.
        remote.onCalibrate = { step, value ->
            val n = native
            if (useNative && n != null) n.calibrate(step, value) else relay.refuse(step, zoom)
        }
        remote.onFov = { fov.take(it) }

        // A hand tracker failure shows its message in the hands line.
        hands = HandTracker(this, pipeline, { e -> ui.post { handsState.text = getString(R.string.hands_failed, e) } }, perf)
        hands.focalOf = HandsFocalOfRef(this)
        // Wires the MediaPipe tracker to this activity for frames, errors, face boxes and engine
        // status, and to the overlay for its points.
        face = FaceTracker(
            this, TrackerOnFrameRef(this),
            { e -> ui.post { engine.text = getString(R.string.tracker_failed, e) } },
            TrackerOnFaceRef(this),
            { ui.post { showFaceEngine() } },
            { p, w, h, turn, shown -> points.show(p, w, h, turn, shown) },
            hands, pipeline, perf,
        )
        // Supplies the focal length in pixels and a capture-time mapping, both computed from the
        // camera data read at bind time.
        face.focalOf = TrackerFocalOfRef(this)
        face.capturedAt = TrackerCapturedAtRef(this)

        // A single button both starts and stops.
        start.setOnClickListener { if (running) stopAll() else tryStart() }
        // Switching to native is refused while the library is unavailable, and its load error, if
        // any, is shown. A real switch clears the fallback note, relabels the buttons and restarts
        // a running app.
        trackerEngine.setOnClickListener {
            if (!useNative && !NativeEngine.available) {
                engine.text = getString(R.string.engine_unavailable, NativeEngine.loadError ?: "")
            } else {
                useNative = !useNative
                fellBack = null
                choices()
                restart()
            }
        }
        // Cycles through the four choices, for example from index 3 to (3 + 1) % 4 = 0.
        compute.setOnClickListener {
            computeChoice = (computeChoice + 1) % COMPUTE.size
            choices()
            restart()
        }
        // A new rotation only changes the trackers' settings and needs no restart.
        rotate.setOnClickListener {
            rotation = Orientation.next(rotation)
            applyRotation()
        }
        // Only the camera is rebound, and the open tracker stays as it is.
        frameRate.setOnClickListener {
            frameRate30 = !frameRate30
            choices()
            if (running) bindCamera()
        }
        // Switching hands on here only adds to the PC's request, while switching off also ends it.
        requireViewById<CompoundButton>(R.id.hands).setOnCheckedChangeListener { _, on ->
            handsOn = on
            // Turned off here, hands stay off even while the PC's lease runs.
            if (!on) remote.endHands()
        }
        // The flag goes to the overlay and to the native engine, and showHands checks it too.
        requireViewById<CompoundButton>(R.id.show_points).setOnCheckedChangeListener { _, on ->
            pointsShown = on
            points.shown = on
            native?.pointsShown = on
        }
        // The bar's 0..100 maps linearly onto the camera's zoom range. For example, min 1, max 5
        // and progress 25 give 1 + 4 × 25 / 100 = 2.
        zoomBar.max = ZOOM_STEPS
        zoomBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Moves made by showZoom are not from the user and stop here, so the bar and the
                // zoom never feed back into each other.
                if (!fromUser) return
                // Nothing happens while no camera is bound or its zoom state is still unknown.
                val state = camera?.cameraInfo?.zoomState?.value ?: return
                val ratio = state.minZoomRatio + (state.maxZoomRatio - state.minZoomRatio) * progress / ZOOM_STEPS
                camera?.cameraControl?.setZoomRatio(ratio)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        // Syncing first shows the current weights, including changes the PC made while the page
        // was hidden.
        requireViewById<View>(R.id.weights).setOnClickListener {
            page.sync()
            mainPage.visibility = View.GONE
            weightsPage.visibility = View.VISIBLE
        }
        requireViewById<View>(R.id.back).setOnClickListener {
            weightsPage.visibility = View.GONE
            mainPage.visibility = View.VISIBLE
        }
        // Once confirmed, resets every weight, saves them, and tells the PC just as a single edit
        // would.
        requireViewById<View>(R.id.reset).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.reset_confirm)
                .setPositiveButton(R.string.reset_all) { _, _ ->
                    weights.reset()
                    weights.save(store)
                    page.sync()
                    link.sendOne(remote.changedHere())
                }
                .setNegativeButton(R.string.back, null)
                .show()
        }
        // The cover hides again on a tap anywhere on it.
        requireViewById<View>(R.id.dim).setOnClickListener { dimCover.visibility = View.VISIBLE }
        dimCover.setOnClickListener { dimCover.visibility = View.GONE }
        // Switches between the short and the full performance text.
        perfView.setOnClickListener {
            perfFolded = !perfFolded
            showPerf()
        }
        // Made once here, then switched on and off with resume and pause.
        orientation = MainActivityOrientationListener(this)
        detail.setText(R.string.how_to)
        choices()
        // Runs after the trackers exist, so they get the starting rotation.
        applyRotation()
    }

    /**
     * Forwards each activity callback to the registry in the order Android delivers them.
     */
    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        orientation?.enable()
    }

    /**
     * The listener is switched off before the registry leaves RESUMED.
     */
    override fun onPause() {
        orientation?.disable()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    /**
     * stopAll runs before ON_DESTROY so the camera and trackers close while the owner is still
     * alive.
     */
    override fun onDestroy() {
        stopAll()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        background.shutdown()
        super.onDestroy()
    }

    /** Shows each choice on its button. */
    private fun choices() {
        // Also disables the compute button when MediaPipe is chosen, since MediaPipe offers no
        // compute choice.
        trackerEngine.setText(if (useNative) R.string.engine_native else R.string.engine_mediapipe)
        compute.setText(if (useNative) COMPUTE[computeChoice] else R.string.compute_mediapipe)
        compute.isEnabled = useNative
        frameRate.setText(if (frameRate30) R.string.frame_rate_30 else R.string.frame_rate_auto)
    }

    /**
     * A blank field means no address. A non-blank one that fails to parse shows an error and
     * starts nothing. Otherwise the camera permission is checked, or asked for, before starting.
     */
    private fun tryStart() {
        val text = address.text.toString()
        val parsed = if (text.isBlank()) null else Link.parseAddress(text)
        if (text.isNotBlank() && parsed == null) {
            addressError.setText(R.string.bad_address)
            addressError.visibility = View.VISIBLE
            return
        }
        addressError.visibility = View.GONE
        typed = parsed
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
        } else {
            startAll()
        }
    }

    /**
     * An empty result, as from a cancelled request, counts as a denial through firstOrNull.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != CAMERA_REQUEST) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startAll()
        else status.setText(R.string.camera_denied)
    }

    /**
     * running is set first because later async steps check it. The tracker is opened before the
     * camera so the bind sees the native engine, and the status tick starts last.
     */
    private fun startAll() {
        running = true
        start.setText(R.string.stop)
        perf.reset()
        relay.clear()
        metering.reset()
        link.start(typed)
        openTracker()
        bindCamera()
        ui.post(tick)
    }

    /**
     * Does nothing when already stopped, so the calls from onDestroy, restart and a failed bind
     * can overlap safely. The camera is unbound before the analysis thread drains, so no new
     * frames arrive.
     */
    private fun stopAll() {
        if (!running) return
        running = false
        ui.removeCallbacks(tick)
        provider?.unbindAll()
        camera = null
        // The frame in hand finishes before the trackers close under it.
        analysisThread?.apply { shutdown(); awaitTermination(1, TimeUnit.SECONDS) }
        analysisThread = null
        face.close()
        hands.close()
        native?.close()
        native = null
        link.stop()
        start.setText(R.string.start)
        status.setText(R.string.status_stopped)
        perfView.setText(R.string.perf_waiting)
    }

    /** A change of engine or compute takes effect on a running app at once. */
    private fun restart() {
        // Only a running app restarts. Otherwise the new choice applies at the next start.
        if (!running) return
        stopAll()
        startAll()
    }

    /**
     * The native engine opens at once with the same device, kernels and thread count for both of
     * its model pairs. MediaPipe opens on the background thread, and its result is ignored if the
     * app was stopped in the meantime.
     */
    private fun openTracker() {
        engine.setText(R.string.engine_loading)
        if (useNative) {
            val threads = NativeEngine.threadsFor(NativeEngine.nativeBigCores())
            // Auto means the AUTO device with XNNPACK kernels, and NNAPI also keeps XNNPACK
            // kernels.
            val (device, kernels) = when (COMPUTE[computeChoice]) {
                R.string.compute_xnnpack -> NativeEngine.Device.CPU to NativeEngine.Kernels.XNNPACK
                R.string.compute_ort -> NativeEngine.Device.CPU to NativeEngine.Kernels.ORT
                R.string.compute_nnapi -> NativeEngine.Device.NNAPI to NativeEngine.Kernels.XNNPACK
                else -> NativeEngine.Device.AUTO to NativeEngine.Kernels.XNNPACK
            }
            native = NativeTracker(
                this, version, NativeTracker.Settings(device, kernels, device, kernels, threads, threads),
                { v, ts, mouth, lean, eyes, blobs -> onFrame(v, ts, mouth, lean, eyes, blobs) },
                NativeFailedRef(this), NativeOnFaceRef(this),
                { p, w, h, turn, shown -> points.show(p, w, h, turn, shown) },
                perf,
                { relay.answer(it, zoom) },
            ).apply {
                // Inside apply, this is the tracker, so the activity is named explicitly.
                focalOf = NativeFocalOfRef(this@MainActivity)
                capturedAt = NativeCapturedAtRef(this@MainActivity)
                zoomOf = { zoom }
                fov = this@MainActivity.fov
                pointsShown = this@MainActivity.pointsShown
            }
            engine.setText(R.string.engine_native_on)
        } else {
            background.execute {
                val error = face.open()
                ui.post {
                    if (!running) return@post
                    if (error != null) engine.text = getString(R.string.tracker_failed, error) else showFaceEngine()
                }
            }
        }
        // Pushes the current rotation to a freshly made native tracker.
        applyRotation()
    }

    /** Where MediaPipe reads the face, after why the native engine fell back, if it did. */
    private fun showFaceEngine() {
        // listOfNotNull drops the fallback line when there was none.
        engine.text = listOfNotNull(fellBack, getString(if (face.onGpu) R.string.engine_gpu else R.string.engine_cpu)).joinToString("\n")
    }

    /** Binds the front camera's preview and analysis at the size and AE range CameraModes picks. */
    private fun bindCamera() {
        // The provider comes back asynchronously on the main executor. A bind that resolves after
        // stop is dropped, and unbindAll lets a rebind replace the old use cases.
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            if (!running) return@addListener
            val cameras = future.get()
            provider = cameras
            cameras.unbindAll()
            try {
                // first() throws when there is no front camera, and the catch below stops
                // everything and shows why.
                val info = cameras.availableCameraInfos.first { it.lensFacing == CameraSelector.LENS_FACING_FRONT }
                val c2 = Camera2CameraInfo.from(info)
                val map = c2.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                // Maps each YUV output size to its minimum frame duration. The keys are arrays and
                // compare by identity. The !! only runs when the map is non-null, because an
                // absent map yields no sizes.
                val sizes = LinkedHashMap<IntArray, Long>()
                for (s in map?.getOutputSizes(ImageFormat.YUV_420_888).orEmpty()) {
                    sizes[intArrayOf(s.width, s.height)] = map!!.getOutputMinFrameDuration(ImageFormat.YUV_420_888, s)
                }
                val ranges = c2.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                    .orEmpty().map { intArrayOf(it.lower, it.upper) }
                // CameraModes picks a size and an AE range from these, under the frame-rate cap.
                val choice = CameraModes.choose(sizes, ranges, if (frameRate30) 30 else Int.MAX_VALUE)
                // When no size is chosen, 1280×720 is requested.
                val size = choice.size ?: intArrayOf(1280, 720)
                // Uses the first listed focal length, or NaN when there is none.
                focalMm = c2.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull() ?: Float.NaN
                physicalW = c2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)?.width ?: Float.NaN
                pixelW = c2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)?.width ?: 0
                c2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)?.let {
                    activeW = it.width()
                    activeH = it.height()
                }
                realtimeStamps = c2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE) ==
                    CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME
                val sensor = c2.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION) ?: info.sensorRotationDegrees
                // Sensor orientation plus each quarter turn. For example, 270 gives 270, 0, 90,
                // 180. Each tracker picks one entry by Orientation.surfaceIndex.
                val turns = IntArray(4) { (sensor + it * 90) % 360 }
                face.frontTurns = turns
                native?.frontTurns = turns
                val range = choice.range
                // For example "1280x720, 30-30", or a "?" range when none was chosen.
                perf.asked = "${size[0]}x${size[1]}, " + if (range != null) "${range[0]}-${range[1]}" else "?"

                val previewBuilder = Preview.Builder()
                // Only the latest frame is kept while the analyzer is busy. The native engine
                // takes YUV and MediaPipe takes RGBA, which is one reason an engine switch goes
                // through restart.
                val analysisBuilder = ImageAnalysis.Builder()
                    .setTargetResolution(Size(size[0], size[1]))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(
                        if (useNative) ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888
                        else ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888,
                    )
                // Every completed capture reports to perf. The AE range is forced only when one
                // was chosen.
                val extender = Camera2Interop.Extender(analysisBuilder).setSessionCaptureCallback(captured)
                if (range != null) extender.setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(range[0], range[1]))
                frameSize = Size(size[0], size[1])
                val previewCase = previewBuilder.build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                val analysis = analysisBuilder.build()
                // A rebind keeps the existing thread.
                val thread = analysisThread ?: Executors.newSingleThreadExecutor().also { analysisThread = it }
                // Snapshots the engine at bind time, so frames keep going to it until the next
                // bind.
                val tracker = native
                analysis.setAnalyzer(thread) { image -> if (tracker != null) tracker.analyze(image) else face.analyze(image) }
                val bound = cameras.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, previewCase, analysis)
                camera = bound
                metering.reset()
                // The observer takes untyped values and casts each to ZoomState.
                bound.cameraInfo.zoomState.observe(this, LifecycleObserverAdapter { value: Any? -> showZoom(value as ZoomState) })
            } catch (e: Exception) {
                // Any failure while binding stops the app and shows the exception's message.
                stopAll()
                status.text = getString(R.string.camera_failed, e.message ?: e.toString())
            }
        }, mainExecutor)
    }

    /**
     * Passes each capture's timestamp, frame duration, exposure, ISO and AE range to perf. Missing
     * values arrive as 0, or as -1 for the range.
     */
    private val captured = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            val range = result.get(CaptureResult.CONTROL_AE_TARGET_FPS_RANGE)
            perf.camera(
                result.get(CaptureResult.SENSOR_TIMESTAMP) ?: 0L,
                result.get(CaptureResult.SENSOR_FRAME_DURATION) ?: 0L,
                result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: 0L,
                result.get(CaptureResult.SENSOR_SENSITIVITY) ?: 0,
                range?.lower ?: -1, range?.upper ?: -1,
            )
        }
    }

    /**
     * Stores the ratio for the trackers and moves the bar by the inverse of the bar listener's
     * mapping. For example, ratio 2 with a 1..5 range gives 25. A fixed-zoom camera, with a span
     * of 0, leaves the bar alone.
     */
    private fun showZoom(state: ZoomState) {
        zoom = state.zoomRatio
        zoomLabel.text = getString(R.string.zoom, FovChoice.zoomText(state.zoomRatio))
        val span = state.maxZoomRatio - state.minZoomRatio
        if (span > 0f) zoomBar.progress = Math.round((state.zoomRatio - state.minZoomRatio) / span * ZOOM_STEPS)
    }

    /** Maps a frame's timestamp to elapsed-realtime nanoseconds, or -1 on another clock. */
    fun capturedAt(timestamp: Long): Long = if (realtimeStamps) timestamp else -1L

    /** The camera's focal length in pixels of a [w]×[h] stream, at the zoom in force. */
    fun focalOf(w: Int, h: Int): Float = CameraFov.focalPx(focalMm, physicalW, pixelW, activeW, activeH, w, h, zoom)

    /** Sets the rotation the trackers read the picture at, from the choice and the phone. */
    fun applyRotation() {
        // Combines the chosen rotation with the phone's. The display rotation index of 0..3
        // becomes degrees by × 90.
        val used = Orientation.used(rotation, phoneRotation)
        face.phoneRotation = used
        native?.phoneRotation = used
        @Suppress("DEPRECATION")
        val shown = windowManager.defaultDisplay.rotation * 90
        face.displayRotation = shown
        native?.displayRotation = shown
        // A fixed rotation of 270 shows WAYS[3].
        rotate.text = if (rotation == Orientation.AUTO) getString(R.string.rotate_auto)
        else getString(R.string.rotate_fixed, getString(WAYS[rotation / 90]))
    }

    /** The face's box, for the metering, or null without one. */
    fun onFace(box: FloatArray?) {
        // faceSeen updates even while no camera is bound. metering.decide returns an AE-only
        // metering point on a 1×1 surface, a cancel, or null to leave metering as it is.
        faceSeen = box != null
        val control = camera?.cameraControl ?: return
        when (val action = metering.decide(box, SystemClock.uptimeMillis())) {
            is FaceMetering.Action.Meter -> control.startFocusAndMetering(
                FocusMeteringAction.Builder(
                    SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(action.x, action.y, action.size),
                    FocusMeteringAction.FLAG_AE,
                ).build(),
            )
            FaceMetering.Action.Cancel -> control.cancelFocusAndMetering()
            null -> {}
        }
    }

    /** The native engine failed: carry on with MediaPipe. */
    fun nativeFailed(message: String) {
        // Runs on the main thread. It is ignored once native is already off, so repeated failures
        // restart only once, and it falls back to MediaPipe with the reason shown.
        ui.post {
            if (!useNative) return@post
            useNative = false
            fellBack = getString(R.string.engine_fell_back, message)
            choices()
            restart()
        }
    }

    /** One tracked frame, weighted and sent to the PC. Called on the tracker's thread. */
    fun onFrame(
        values: FloatArray?, timestampMs: Long, mouth: FloatArray?, lean: Float, eyes: FloatArray?,
        blobs: List<Pair<String, ByteArray>>? = null,
    ) {
        // t0 times the building of packets. Hand tracking runs through MediaPipe only when the
        // native engine is off, and the native engine is told what is wanted. The native engine
        // supplies its own extra blobs; otherwise the hand pipeline supplies them.
        val t0 = System.nanoTime()
        val wanted = handsOn || remote.handsWanted()
        hands.enabled = wanted && !useNative
        pipeline.setActive(wanted && !useNative)
        native?.handsWanted = wanted
        val now = SystemClock.uptimeMillis()
        val extras = blobs ?: pipeline.blobs(values != null, now)
        showHands()
        val n = native
        // The native engine reports its own field of view. On the MediaPipe path, width and height
        // swap for a 90° or 270° turn, so 1280×720 at 90 becomes 720×1280, and the PC's requested
        // FOV is resolved against the camera's focal length.
        val fovLine = if (n != null) {
            CameraFov.report(n.hfov, n.fovSource, n.width, n.height, n.cameraHfov, n.zoom, true)
        } else {
            val size = frameSize
            val turn = face.frontTurns?.get(Orientation.surfaceIndex(face.phoneRotation)) ?: 0
            val w = if (turn % 180 != 0) size.height else size.width
            val h = if (turn % 180 != 0) size.width else size.height
            val camera = focalOf(size.width, size.height)
            val used = FovChoice.resolve(fov.ask, camera, w, h, zoom)
            CameraFov.report(CameraFov.hfov(used.focal, w), used.source, w, h, CameraFov.hfov(camera, w), zoom, false)
        }
        val seq = sequence.incrementAndGet()
        // Keeps only the low 32 bits of the timestamp.
        val captureMs = timestampMs.toInt()
        // Any calibration answer that is due rides on this frame.
        val calibration = relay.due()
        val packets = if (values != null) {
            // A fresh array per frame holds the weighted values. The raw values go along only
            // while the PC asks for them.
            val sent = FloatArray(Channels.COUNT)
            weights.apply(values, sent)
            lastRaw = values
            lastSent = sent
            Wire.frame(
                sent, seq, captureMs, remote.revision, if (remote.rawWanted()) values else null,
                mouth, lean, eyes, extras, fovLine, calibration,
            )
        } else {
            lastRaw = null
            lastSent = null
            Wire.noFace(seq, captureMs, remote.revision, extras, fovLine, calibration)
        }
        val t1 = System.nanoTime()
        // With no target, the frame is built but counted as dropped.
        if (link.target() == null) {
            perf.sendDropped()
            return
        }
        link.send(packets)
        // Reports build time and send time in milliseconds.
        perf.sent((t1 - t0) / 1e6f, (System.nanoTime() - t1) / 1e6f)
    }

    /**
     * Draws nothing while points are hidden. Otherwise both hands are drawn from whichever engine
     * runs.
     */
    private fun showHands() {
        if (!pointsShown) return
        val n = native
        if (n != null) {
            points.showHands(n.hands[0], n.hands[1], n.handW, n.handH, n.sensorW, n.sensorH, n.turn)
        } else {
            val p = pipeline.points()
            points.showHands(p[0], p[1], hands.width, hands.height, hands.sourceW, hands.sourceH, hands.turn)
        }
    }

    /** Refreshes what the screen says, a few times a second while running. */
    private val tick = object : Runnable {
        // Stops once running is false, otherwise reschedules every 250 ms, about four times a
        // second. For the hands line, a native engine comes first, then a MediaPipe failure, then
        // waiting for the first frame size, then the rate.
        override fun run() {
            if (!running) return
            val s = link.status()
            status.text = when (s.state) {
                Link.State.STOPPED -> getString(R.string.status_stopped)
                Link.State.SEARCHING -> getString(R.string.status_searching)
                Link.State.SENDING -> getString(R.string.status_sending, s.to, getString(R.string.fps, s.framesPerSecond))
                Link.State.SENDING_UNANSWERED -> getString(R.string.status_unanswered, s.to)
            } + if (faceSeen) "" else "\n" + getString(R.string.no_face)
            val n = native
            detail.text = n?.detail ?: ""
            val wanted = handsOn || remote.handsWanted()
            handsState.text = when {
                !wanted -> ""
                n != null -> getString(R.string.hands_native, n.handsPerSecond)
                hands.failed != null -> getString(R.string.hands_failed, hands.failed)
                hands.width == 0 -> getString(R.string.hands_waiting)
                else -> getString(if (hands.onGpu) R.string.hands_gpu else R.string.hands_cpu, hands.resultsPerSecond)
            }
            if (perf.due(wanted, hands.onGpu) != null) showPerf()
            if (weightsPage.visibility == View.VISIBLE) page.refresh(lastRaw, lastSent)
            ui.postDelayed(this, TICK_MS)
        }
    }

    /**
     * An empty text means no measurement yet.
     */
    private fun showPerf() {
        val text = if (perfFolded) perf.lastShort else perf.lastText
        if (text.isEmpty()) perfView.setText(R.string.perf_waiting)
        else perfView.text = if (perfFolded) getString(R.string.perf_folded, text) else text
    }

    /**
     * COMPUTE's order is what computeChoice counts through and what openTracker maps. WAYS is
     * indexed by rotation / 90.
     */
    companion object {
        const val CAMERA_REQUEST = 1
        const val TICK_MS = 250L
        const val ZOOM_STEPS = 100
        val COMPUTE = intArrayOf(R.string.compute_auto, R.string.compute_xnnpack, R.string.compute_ort, R.string.compute_nnapi)
        val WAYS = intArrayOf(R.string.way_0, R.string.way_90, R.string.way_180, R.string.way_270)
    }
}
