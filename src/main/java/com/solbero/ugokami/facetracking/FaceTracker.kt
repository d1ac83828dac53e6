/*
 * Feeds camera frames to a single-face MediaPipe landmarker in live-stream mode and fans each
 * asynchronous result out to callbacks as blendshape values, mouth, lean, eye, box and landmark
 * readings. Frames enter through analyze on the camera thread. It stamps each frame with a
 * strictly increasing millisecond timestamp, records the frame's rotations and hand-off time in
 * two short queues, and can also submit the same pixels to a hand tracker. Results arrive in
 * deliver, which looks up those queue entries by timestamp to recover the rotations and the
 * result's age. open must succeed before frames are analysed; it starts on the CPU delegate, and
 * deliver may later request a switch to GPU that analyze carries out on the next frame.
 */
package com.solbero.ugokami.facetracking

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import androidx.camera.core.ImageProxy
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import kotlin.math.max

/**
 * Runs MediaPipe Face Landmarker over a camera feed and turns each result into
 * blendshape channels, mouth, lean and eye readings.
 */
class FaceTracker internal constructor(
    private val context: Context,
    private val onFrame: (values: FloatArray?, timestampMs: Long, mouth: FloatArray?, lean: Float, eyes: FloatArray?) -> Unit,
    private val onError: (String) -> Unit,
    private val onFace: (FloatArray?) -> Unit = {},
    private val onEngine: (Boolean) -> Unit = {},
    private val onPoints: (FloatArray?, Int, Int, Int, Int) -> Unit = { _, _, _, _, _ -> },
    private val hands: HandTracker? = null,
    private val pipeline: HandPipeline? = null,
    private val perf: Perf? = null,
) {
    // MODEL is the asset path given to the landmarker; SLOW_MS and SPEED_FRAMES are used only to
    // configure the Pace instance that decides when to request the GPU switch.
    companion object {
        const val MODEL = "face_landmarker.task"
        const val SPEED_FRAMES = 90
        const val SLOW_MS = 40L
    }

    // Set by recentre from any thread and cleared by deliver, which then resets place before
    // building the next reading.
    @Volatile private var recentreDue = false

    // Null before open succeeds and after close; analyze drops frames while it is null.
    @Volatile private var landmarker: FaceLandmarker? = null
    // Raised by deliver when CPU results are slow and consumed once by analyze, so the delegate
    // swap happens on the analysis thread between frames.
    @Volatile private var toGpu = false

    /** Camera rotation in degrees for each display surface rotation; null until it is known. */
    @Volatile var frontTurns: IntArray? = null
    /** The rotation the phone is held at; it sets the rotation the face is detected at. */
    @Volatile var phoneRotation: Int = 0
    /** The rotation the app draws at. */
    @Volatile var displayRotation: Int = 0

    @Volatile var onGpu = false
        private set

    // Returns a focal length for a stream size; the default NaN fails the greater-than-zero test
    // in deliver, which then falls back to a field-of-view estimate.
    @Volatile var focalOf: (Int, Int) -> Float = { _, _ -> Float.NaN }

    /**
     * Maps a frame's timestamp to its capture time on the elapsed-realtime clock,
     * in nanoseconds; non-positive when unknown.
     */
    @Volatile var capturedAt: (Long) -> Long = { -1L }

    // Entries are (timestamp, held rotation, display rotation), capped at 16 and trimmed by turnOf
    // as results arrive.
    private val turns = ArrayDeque<Triple<Long, Int, Int>>()
    // Entries are (timestamp, uptime at hand-off), used to measure result age; this queue is
    // guarded by the turns lock as well.
    private val handed = ArrayDeque<Pair<Long, Long>>()
    private var buffer: Bitmap? = null

    /** MediaPipe needs timestamps strictly increasing across the whole session. */
    private var lastTimestamp = 0L

    fun recentre() {
        recentreDue = true
    }

    private val place = Place()
    private val pace = Pace(SLOW_MS, SPEED_FRAMES)
    // Counts the frames fully analysed since open; hands.wants uses it to decide which frames it
    // takes.
    private var frames = 0L

    // Returns null on success or the last delegate's error message. CPU is tried first and GPU
    // only if CPU creation fails, and onGpu records which one was built. Any previous landmarker
    // is closed and the tracking state is reset first.
    fun open(): String? {
        close()
        place.reset()
        pace.reset()
        frames = 0
        var issue = ""
        for (delegate in listOf(Delegate.CPU, Delegate.GPU)) {
            try {
                landmarker = create(delegate)
                onGpu = delegate == Delegate.GPU
                return null
            } catch (e: Exception) {
                issue = e.message ?: e.toString()
            } catch (e: UnsatisfiedLinkError) {
                // A missing native library throws an Error rather than an
                // Exception; fall back to the next delegate.
                issue = e.message ?: e.toString()
            }
        }
        return issue
    }

    // Builds a one-face live-stream landmarker with blendshapes and transformation matrices
    // enabled; results go to deliver with the frame size MediaPipe reports, and asynchronous
    // errors go to onError.
    private fun create(delegate: Delegate): FaceLandmarker {
        val options = FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetPath(MODEL).setDelegate(delegate).build())
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setNumFaces(1)
            .setOutputFaceBlendshapes(true)
            .setOutputFacialTransformationMatrixes(true)
            .setResultListener { result, image -> deliver(result, image.width, image.height) }
            .setErrorListener { e -> onError(e.message ?: e.toString()) }
            .build()
        return FaceLandmarker.createFromOptions(context, options)
    }

    fun close() {
        landmarker?.close()
        landmarker = null
    }

    /** Called on CameraX's analysis thread. */
    fun analyze(image: ImageProxy) {
        val t0 = System.nanoTime()
        val imagedAt = capturedAt(image.imageInfo.timestamp)
        // Capture-to-arrival latency in milliseconds, or NaN when capturedAt cannot place the
        // frame.
        perf?.arrived(if (imagedAt > 0L) (SystemClock.elapsedRealtimeNanos() - imagedAt) / 1_000_000f else Float.NaN)
        var converted = true
        if (toGpu) {
            toGpu = false
            try {
                // The GPU instance is built before the old one is closed, so a failure leaves the
                // current landmarker running; toGpu is already cleared, so each request is tried
                // once.
                val next = create(Delegate.GPU)
                landmarker?.close()
                landmarker = next
                onGpu = true
                onEngine(true)
            } catch (e: Exception) {
                // Keep running on the current delegate.
            } catch (e: UnsatisfiedLinkError) {
            }
        }
        // Without a landmarker the frame is released and nothing else runs, so frames and perf
        // stay untouched.
        val landmarker = landmarker ?: run { image.close(); return }
        val imageRotation = image.imageInfo.rotationDegrees
        val measure = frontTurns
        // The held rotation drives detection, while the display rotation is only passed on to
        // onPoints; until frontTurns is known, both use the rotation CameraX reports.
        val heldTurns = if (measure != null) measure[Orientation.surfaceIndex(phoneRotation)] else imageRotation
        val displayTurns = if (measure != null) measure[Orientation.surfaceIndex(displayRotation)] else imageRotation

        val sensorTime = image.imageInfo.timestamp
        val stamp = if (sensorTime > 0L) sensorTime / 1_000_000L else SystemClock.uptimeMillis()
        // Example: two sensor timestamps that round to the same millisecond, 1000 after 1000,
        // become 1000 and 1001.
        val timestamp = if (stamp > lastTimestamp) stamp else lastTimestamp + 1
        lastTimestamp = timestamp

        var faceNanos: Long
        var handNanos: Long
        try {
            val w = image.width
            val h = image.height
            val plane = image.planes[0]
            // A tightly packed RGBA direct buffer of exactly w*h*4 bytes is wrapped as an MPImage
            // without copying; anything else is copied to a bitmap and counts as converted.
            val shared = plane.pixelStride == 4 && plane.rowStride == w * 4 && plane.buffer.isDirect && plane.buffer.capacity() == w * h * 4
            val copied = if (shared) null else pixels(image)
            if (shared) converted = false
            val face = if (shared) ByteBufferImageBuilder(plane.buffer, w, h, MPImage.IMAGE_FORMAT_RGBA).build() else BitmapImageBuilder(copied!!).build()

            // Remember each frame's rotations and hand-off time so results can
            // be matched back to them by timestamp.
            synchronized(turns) {
                turns.addLast(Triple(timestamp, heldTurns, displayTurns))
                // Sixteen entries bound both queues when results for some timestamps never come
                // back.
                while (turns.size > 16) turns.removeFirst()
                handed.addLast(timestamp to SystemClock.uptimeMillis())
                while (handed.size > 16) handed.removeFirst()
            }
            try {
                // Detection runs at the held rotation; a synchronous failure is reported, and the
                // hand submission below still runs.
                landmarker.detectAsync(face, ImageProcessingOptions.builder().setRotationDegrees(heldTurns).build(), timestamp)
                perf?.faceHanded()
            } catch (e: RuntimeException) {
                onError(e.message ?: e.toString())
            }
            faceNanos = System.nanoTime() - t0
            if (hands != null && hands.wants(frames)) {
                val t1 = System.nanoTime()
                try {
                    // The fill callback copies from the converted bitmap when one exists;
                    // otherwise it rewinds the camera buffer and copies from it directly.
                    hands.submit(w, h, heldTurns, timestamp) { target ->
                        if (copied != null) Canvas(target).drawBitmap(copied, 0f, 0f, null)
                        else { plane.buffer.rewind(); target.copyPixelsFromBuffer(plane.buffer) }
                    }
                } catch (e: RuntimeException) {
                    onError(e.message ?: e.toString())
                }
                handNanos = System.nanoTime() - t1
            } else {
                handNanos = 0L
            }
        } finally {
            // The ImageProxy is closed even if conversion or submission throws.
            image.close()
        }
        frames++
        perf?.analysed(faceNanos.toFloat() / 1_000_000f, handNanos.toFloat() / 1_000_000f, (System.nanoTime() - t0).toFloat() / 1_000_000f, converted)
    }

    /** Reused every frame to avoid allocating at camera rate. */
    private fun pixels(image: ImageProxy): Bitmap {
        val plane = image.planes[0]
        val w = image.width
        val h = image.height
        // Frames with padded rows or other strides go through toBitmap, whose result is not
        // cached.
        if (plane.pixelStride != 4 || plane.rowStride != w * 4) return image.toBitmap()
        // The cached bitmap is reused while the frame size stays the same and is replaced when the
        // size changes.
        val bitmap = buffer?.takeIf { it.width == w && it.height == h }
            ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { buffer = it }
        // Rewinding starts the copy at the first pixel, whatever the buffer's current position.
        plane.buffer.rewind()
        bitmap.copyPixelsFromBuffer(plane.buffer)
        return bitmap
    }

    // Returns the (held, display) rotations recorded for ts and drops every entry at or before it.
    // If ts has no entry, the newest entry's rotations are used, or 0 and 0 when the queue is
    // empty. Example: with 100, 133 and 166 queued, ts 133 removes 100 and 133 and returns the
    // pair stored for 133.
    private fun turnOf(ts: Long): Pair<Int, Int> {
        var reading = 0 to 0
        synchronized(turns) {
            turns.lastOrNull()?.let { reading = it.second to it.third }
            while (turns.isNotEmpty() && turns.first().first <= ts) turns.removeFirst().let {
                if (it.first == ts) reading = it.second to it.third
            }
        }
        return reading
    }

    // Returns the milliseconds since the frame stamped ts was handed to the landmarker, or -1 when
    // it has no entry; older entries are discarded on the way.
    private fun ageOf(ts: Long): Long {
        var age = -1L
        synchronized(turns) {
            while (handed.isNotEmpty() && handed.first().first <= ts) handed.removeFirst().let {
                if (it.first == ts) age = SystemClock.uptimeMillis() - it.second
            }
        }
        return age
    }

    // Runs from the landmarker's result listener. Every result ends in exactly one onFrame call,
    // with nulls and a NaN lean when no face reading is produced.
    private fun deliver(result: FaceLandmarkerResult, streamWidth: Int, streamHeight: Int) {
        val t0 = System.nanoTime()
        val ts = result.timestampMs()
        val (turn, display) = turnOf(ts)
        val age = ageOf(ts)
        if (recentreDue) {
            recentreDue = false
            place.reset()
        }
        if (age >= 0) hands?.cadence?.feedFace(age)
        // This only applies on CPU with a known age. When pace reports slowness and the hand
        // tracker is enabled with a cadence that is not exhausted, pace is reset; otherwise the
        // GPU switch is requested for the next analyze call.
        if (!onGpu && age >= 0 && pace.feed(age)) {
            if (hands != null && hands.enabled && !hands.cadence.exhausted) pace.reset() else toGpu = true
        }

        val transforms = result.facialTransformationMatrixes()
        val blend = result.faceBlendshapes()
        val meshes = result.faceLandmarks()
        // A reading needs both a transformation matrix and a landmark set; FaceMath.read can still
        // return null, which takes the no-face path.
        val reading = if (transforms.isPresent && transforms.get().isNotEmpty() && meshes.isNotEmpty()) {
            val mesh = meshes[0]
            // Landmarks are flattened into x, y, z triples, so flat holds three floats per point.
            val flat = FloatArray(mesh.size * 3)
            for (i in mesh.indices) {
                val p = mesh[i]
                flat[i * 3] = p.x(); flat[i * 3 + 1] = p.y(); flat[i * 3 + 2] = p.z()
            }
            FaceMath.read(flat, transforms.get()[0], streamWidth, streamHeight, turn, place)?.let { it to flat }
        } else null

        if (reading == null) {
            onFace(null)
            onPoints(null, streamWidth, streamHeight, turn, display)
            perf?.faceResult(age, (System.nanoTime() - t0).toFloat() / 1_000_000f, onGpu)
            onFrame(null, ts, null, Float.NaN, null)
            return
        }
        val (face, mesh) = reading
        val values = face.raw

        // Pass the mirrored iris position and size to the hand pipeline; without a
        // known focal length, assume a 60 degree horizontal field of view.
        pipeline?.let {
            // Both iris coordinates become fractions of the upright size, with x measured from the
            // opposite edge.
            if (face.irisPx > 0f) {
                val focal = focalOf(streamWidth, streamHeight).let { v -> if (v > 0f) v else CameraFov.focalFromHfov(CameraFov.DEFAULT_HFOV, max(streamWidth, streamHeight)) }
                it.face(ts, 1f - face.irisX / face.uprightW, face.irisY / face.uprightH, face.irisPx, focal, values[1], SystemClock.uptimeMillis(),
                    FaceMath.mirroredUprightBox(face.box, streamWidth, streamHeight, turn))
            }
        }

        onFace(face.box)
        // The preview gets the landmarks as x, y pairs, without z.
        onPoints(FloatArray(mesh.size / 3 * 2) { i -> val s = (i / 2) * 3 + i % 2; mesh[s] }, streamWidth, streamHeight, turn, display)
        if (blend.isPresent && blend.get().isNotEmpty()) {
            for (category in blend.get()[0]) {
                val index = Channels.indexOfShape(category.categoryName())
                // Scores overwrite face.raw in place at the channel matching each blendshape name;
                // names without a channel are skipped.
                if (index >= 0) values[index] = category.score()
            }
        }
        perf?.faceResult(age, (System.nanoTime() - t0).toFloat() / 1_000_000f, onGpu)
        onFrame(values, ts, face.mouth, face.lean, face.eyes)
    }

}
