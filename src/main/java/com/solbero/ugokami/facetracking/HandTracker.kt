package com.solbero.ugokami.facetracking

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.SystemClock
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

// turns frames into hand readings on its own thread.
internal class HandTracker(
    private val context: Context,
    private val pipeline: HandPipeline,
    private val onError: (String) -> Unit,
    private val perf: Perf? = null,
) {
    companion object {
        const val TAG = "UgokamiHands"
        const val MODEL = "hand_landmarker.task"

        // how long a read may stay pending before new frames are let
        // through anyway.
        const val STUCK_MS = 500L

        // how often the throughput line is logged.
        const val LOG_EVERY_MS = 5000L

        // presence threshold, lower than the detection threshold so a
        // found hand is kept more easily than a new one is found.
        const val KEEP_PRESENCE = 0.25f

        // how likely the hand sits on the left of the picture, from the
        // model's handedness; 0.5 when there's nothing to go on.
        fun leftOfPicture(category: String?, score: Float?): Float {
            // A non-finite score counts as no score. "Right" at 0.9 gives 0.9 and "Left" at 0.9
            // gives 0.1; any other label gives 0.5.
            if (category == null || score == null || !score.isFinite()) return 0.5f
            val s = score.coerceIn(0f, 1f)
            return when (category) {
                "Right" -> s
                "Left" -> 1f - s
                else -> 0.5f
            }
        }
    }

    // a single-thread executor runs the reads off the caller's thread.
    @Volatile private var worker: ExecutorService? = null
    @Volatile private var landmarker: HandLandmarker? = null
    @Volatile var failed: String? = null; private set
    @Volatile var onGpu = false; private set

    // how often a frame is read; reset differently on the GPU and on
    // the processor.
    val cadence = HandCadence()

    // off by default; nothing is read until this is on.
    @Volatile var enabled = false

    // when a read gets put in, so a compute that's still working on an
    // old frame doesn't leave the rest of them waiting for nothing.
    @Volatile private var pendingTs = -1L
    @Volatile private var pendingAt = 0L
    private fun open(): Boolean {
        var last = ""
        // The graphics chip is tried first and the processor second. A missing native library
        // comes as an Error, not an Exception, so it is caught on its own and the processor still
        // gets a try. Only when both throw does failed keep the last message, and wants() turns
        // every frame away from then on.
        for (on in listOf(Delegate.GPU, Delegate.CPU)) {
            try {
                landmarker = create(on)
                if (worker == null) worker = Executors.newSingleThreadExecutor()
                onGpu = on == Delegate.GPU
                // Each open resets the cadence, with 1 on the graphics chip and 2 on the
                // processor.
                cadence.reset(if (onGpu) 1 else 2)
                Log.i(TAG, "hand landmarker on the ${if (onGpu) "graphics chip" else "processor"}")
                return true
            } catch (e: Exception) { last = e.message ?: e.toString() }
            catch (e: UnsatisfiedLinkError) { last = e.message ?: e.toString() }
        }
        failed = last
        return false
    }

    private fun create(on: Delegate): HandLandmarker = HandLandmarker.createFromOptions(
        context,
        HandLandmarker.HandLandmarkerOptions.builder()
            .setBaseOptions(
                BaseOptions.builder().setModelAssetPath(MODEL).setDelegate(on).build()
            )
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setNumHands(2)
            .setMinHandDetectionConfidence(0.5f)
            .setMinHandPresenceConfidence(KEEP_PRESENCE)
            .setMinTrackingConfidence(0.5f)
            .setResultListener { result, image -> deliver(result, image.width, image.height) }
            .setErrorListener { e ->
                pendingTs = -1L
                onError(e.message ?: e.toString())
            }
            .build(),
    )

    fun close() {
        // The draw in hand finishes before the reader closes under it.
        worker?.apply { shutdown(); awaitTermination(1, TimeUnit.SECONDS) }
        worker = null
        landmarker?.close()
        landmarker = null
        // A reopen after close starts with no pending read and no old rate.
        pendingTs = -1L
        resultsPerSecond = 0
    }

    // a frame is worth turning only with the tracker on, a reader built,
    // and no read stuck on the last frame.
    fun wants(frame: Long): Boolean {
        if (!enabled || failed != null) return false
        // The reader is built lazily, on the first frame asked for while enabled.
        if (landmarker == null && !open()) return false
        // While a read is pending, frames are refused for up to STUCK_MS (500 ms) after it went
        // in. Past that they go through even though no result came.
        if (pendingTs >= 0 && SystemClock.uptimeMillis() - pendingAt < STUCK_MS) return false
        return cadence.due(frame)
    }

    private var source: Bitmap? = null
    private var target: Bitmap? = null
    private var canvas: Canvas? = null
    private val matrix = Matrix()
    private val values = FloatArray(9)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    // fill() is asked for the bitmap only when a reader and worker are
    // there to take the frame.
    fun submit(
        width: Int,
        height: Int,
        rotation: Int,
        ts: Long,
        fill: (Bitmap) -> Unit,
    ) {
        val lm = landmarker ?: return
        val exec = worker ?: return
        // The source bitmap is reused while the frame size stays the same; a new size makes a new
        // one.
        val bmp = source?.takeIf { it.width == width && it.height == height }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { source = it }
        fill(bmp)
        // Pending is marked before the work is queued, so wants() refuses frames during the draw
        // too.
        pendingTs = ts
        pendingAt = SystemClock.uptimeMillis()
        sourceW = width
        sourceH = height
        turn = rotation
        try {
            // Rotation goes in as an argument so the worker draws with this frame's value even if
            // turn changes meanwhile.
            exec.execute { draw(lm, bmp, rotation, ts) }
        } catch (_: RejectedExecutionException) {
            pendingTs = -1L // closed while a frame was coming in; let go of it.
        }
    }

    // the size of the upright frame last handed to the model, and the
    // frame it came from.
    @Volatile var width = 0; private set
    @Volatile var height = 0; private set
    @Volatile var turn = 0; private set
        @Volatile var sourceW = 0; private set
        @Volatile var sourceH = 0; private set

    // how many times a second the worker put a reading in the pipeline.
    @Volatile var resultsPerSecond = 0; private set

    // the camera's horizontal view for the last drawn frame, from the
    // driver's focal length or a 60 degree fallback.
    @Volatile var hfov = Float.NaN; private set

    // whether the last hfov came from the driver's focal length.
    @Volatile var fromDriver = false; private set

    // the driver's focal length for a frame size; NaN or zero when it
    // gave none.
    @Volatile var focalOf: (Int, Int) -> Float = { _, _ -> Float.NaN }

    // timing sums since the last log line, for draws on the worker and
    // results from the callbacks.
    private var sumDraw = 0L
    private var nDraws = 0
    private var sumDelay = 0L
    private var nResults = 0
    private var statsFrom = SystemClock.uptimeMillis()

    // draws the frame upright into the target, then hands it to the model.
    private fun draw(lm: HandLandmarker, frame: Bitmap, turn: Int, ts: Long) {
        val t0 = SystemClock.uptimeMillis()
        val size = HandFrame.size(frame.width, frame.height, turn)
        val out = target?.takeIf { it.width == size[0] && it.height == size[1] }
            ?: Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888).also {
                target = it
                canvas = Canvas(it)
            }
        HandFrame.matrix(frame.width, frame.height, turn, size[0], size[1]).copyInto(values)
        matrix.setValues(values)
        canvas?.drawBitmap(frame, matrix, paint)
        width = size[0]
        height = size[1]
        // A negative turn is folded into 0..359, so -90 reads as 270. Side is the edge that ends
        // up horizontal: a 1280x720 frame turned 90 gives 720.
        val side = when ((turn % 360 + 360) % 360) {
            90, 270 -> frame.height
            else -> frame.width
        }
        // the focal length the driver reports lands the camera's own
        // horizontal view; without one the 60 it's been is the answer.
        val f = focalOf(frame.width, frame.height)
        // A NaN focal length fails f > 0 as well, so NaN and zero both take the fallback.
        fromDriver = f > 0f
        hfov = if (fromDriver) {
            CameraFov.hfov(f, side)
        } else {
            // The fallback puts 60 degrees across the longer edge, then measures the view over
            // side, which on a turned frame is the shorter edge.
            CameraFov.hfov(CameraFov.focalFromHfov(CameraFov.DEFAULT_HFOV, maxOf(frame.width, frame.height)), side)
        }
        val drawn = SystemClock.uptimeMillis()
        // Draw runs on the worker and deliver on the reader's callback, so the sums are shared
        // under this lock.
        synchronized(this) {
            sumDraw += drawn - t0
            nDraws++
        }
        perf?.handDraw((drawn - t0).toFloat())
        try {
            // In LIVE_STREAM mode the reader needs rising timestamps. A failure here clears the
            // pending read so frames aren't held back.
            lm.detectAsync(BitmapImageBuilder(out).build(), ts)
        } catch (e: RuntimeException) {
            pendingTs = -1L
            onError(e.message ?: e.toString())
        }
    }

    // turns a result into per-hand readings for the pipeline, and logs
    // throughput every LOG_EVERY_MS.
    private fun deliver(result: HandLandmarkerResult, rw: Int, rh: Int) {
        val ts = result.timestampMs()
        val now = SystemClock.uptimeMillis()
        // when the latest frame went into the reader.
        val since = pendingAt
        // Only the result for the frame still pending clears it; a late result for an older frame
        // leaves the newer read waiting.
        if (ts == pendingTs) pendingTs = -1L
        val hands = result.landmarks()
        val world = result.worldLandmarks()
        val sides = result.handedness()
        val reads = ArrayList<HandSides.Reading>(2)
        for (h in hands.indices) {
            val lm = hands[h]
            val w = world.getOrNull(h) ?: continue
            // A hand without world points, or with fewer than 21 points, is skipped. The pipeline
            // is still called, with an empty list when none remain.
            if (lm.size < Hands.POINTS || w.size < Hands.POINTS) continue
            val norm = FloatArray(63)
            val wrld = FloatArray(63)
            for (p in 0 until Hands.POINTS) {
                // Normalized points are scaled to pixels of the upright frame: x 0.5 with rw 720
                // gives 360.
                norm[p * 3 + 0] = lm[p].x() * rw
                norm[p * 3 + 1] = lm[p].y() * rh
                norm[p * 3 + 2] = lm[p].z() * rw // depth shares x's pixel scale
                wrld[p * 3 + 0] = w[p].x()
                wrld[p * 3 + 1] = w[p].y()
                wrld[p * 3 + 2] = w[p].z()
            }
            reads += HandSides.Reading(
                norm,
                wrld,
                leftOfPicture(sides.getOrNull(h)?.firstOrNull()?.categoryName(),
                    sides.getOrNull(h)?.firstOrNull()?.score()),
            )
        }
        pipeline.hands(reads, ts, since, rw, rh, now)
        // one reading, frame in to gesture out, and its place in the stride.
        perf?.handResult(now - since, cadence.stride)
        synchronized(this) {
            nResults++
            sumDelay += now - since
            // one line every five seconds: the average time spent per frame
            // in each place.
            if (now - statsFrom >= LOG_EVERY_MS) {
                val span = (now - statsFrom) / 1000f
                // The rate is cut to a whole number: 47 results over 5.2 s gives 9.
                resultsPerSecond = (nResults / span).toInt()
                val c = pipeline.counts()
                // nDraws can be zero between lines, so both averages divide by at least 1.
                Log.i(
                    TAG,
                    "hands: %.1f results/s on the %s, frame to result %.1f ms, draw %.1f ms (%dx%d), one frame in %d; reflected %d, held %d, refused %d, let go %d, palms on the face %d".format(
                        Locale.ROOT,
                        nResults / span,
                        if (onGpu) "GPU" else "CPU",
                        sumDelay / nResults.coerceAtLeast(1).toFloat(),
                        sumDraw / nDraws.coerceAtLeast(1).toFloat(),
                        rw, rh, cadence.stride,
                        c[0], c[1], c[2], c[3], c[4],
                    ),
                )
                nResults = 0
                sumDelay = 0
                sumDraw = 0
                nDraws = 0
                statsFrom = now
            }
        }
    }
}
