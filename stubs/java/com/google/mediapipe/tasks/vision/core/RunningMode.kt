/*
 * Stand-in for MediaPipe Tasks (not served here): vision task modes and options.
 */
package com.google.mediapipe.tasks.vision.core

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import java.util.concurrent.Executors

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }

class ImageProcessingOptions private constructor(val rotationDegrees: Int) {
    class Builder internal constructor() {
        private var rotation = 0

        fun setRotationDegrees(degrees: Int) = apply { rotation = degrees }
        /**
         * Any rotation is accepted here; MediaPipe's builder rejects one that is not a multiple of
         * 90 degrees.
         */
        fun build() = ImageProcessingOptions(rotation)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

/**
 * A live-stream task: it opens its model asset, as MediaPipe does, and answers each frame on its
 * own thread through the result listener, in timestamp order.
 */
abstract class LiveTask<R>(
    context: Context,
    base: BaseOptions,
    private val mode: RunningMode,
    private val results: OutputHandler.ResultListener<R, MPImage>?,
    private val errors: ErrorListener?,
) : AutoCloseable {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "stand-in-mediapipe").apply { isDaemon = true } }
    private var last = Long.MIN_VALUE

    init {
        require(mode != RunningMode.LIVE_STREAM || results != null) { "A live stream needs a result listener" }
        context.assets.open(base.modelAssetPath).close()
    }

    protected abstract fun answer(timestampMs: Long): R

    protected fun live(image: MPImage, timestampMs: Long) {
        check(mode == RunningMode.LIVE_STREAM) { "Not in live-stream mode" }
        require(timestampMs > last) { "Timestamps must increase: $timestampMs after $last" }
        last = timestampMs
        worker.execute {
            try {
                results!!.run(answer(timestampMs), image)
            } catch (e: RuntimeException) {
                errors?.onError(e) ?: throw e
            }
        }
    }

    override fun close() {
        worker.shutdown()
    }
}
