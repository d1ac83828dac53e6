/*
 * Stand-in for MediaPipe's Hand Landmarker (an inference engine, not here): in live-stream mode it
 * answers each frame with the hands that standin.Scene shows, up to the number asked for.
 */
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.Landmark
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.LiveTask
import com.google.mediapipe.tasks.vision.core.RunningMode
import standin.Scene

/**
 * Each hand's 21 landmarks come from consecutive float triples of the scene's arrays, and its
 * handedness from one label-and-score category.
 */
class HandLandmarker private constructor(context: Context, private val options: HandLandmarkerOptions) :
    LiveTask<HandLandmarkerResult>(context, options.base, options.mode, options.results, options.errors) {

    fun detectAsync(image: MPImage, timestampMs: Long) = live(image, timestampMs)

    override fun answer(timestampMs: Long): HandLandmarkerResult {
        val hands = Scene.current().hands.take(options.hands)
        return HandLandmarkerResult(
            timestampMs,
            hands.map { h -> List(21) { NormalizedLandmark(h.points[it * 3], h.points[it * 3 + 1], h.points[it * 3 + 2]) } },
            hands.map { h -> List(21) { Landmark(h.world[it * 3], h.world[it * 3 + 1], h.world[it * 3 + 2]) } },
            hands.map { h -> listOf(Category(h.label, h.score)) },
        )
    }

    class HandLandmarkerOptions private constructor(
        val base: BaseOptions, val mode: RunningMode, val hands: Int,
        val results: OutputHandler.ResultListener<HandLandmarkerResult, MPImage>?, val errors: ErrorListener?,
    ) {
        class Builder internal constructor() {
            private var base = BaseOptions.builder().build()
            private var mode = RunningMode.IMAGE
            private var hands = 1
            private var results: OutputHandler.ResultListener<HandLandmarkerResult, MPImage>? = null
            private var errors: ErrorListener? = null

            fun setBaseOptions(options: BaseOptions) = apply { base = options }
            fun setRunningMode(mode: RunningMode) = apply { this.mode = mode }
            fun setNumHands(n: Int) = apply { hands = n }
            /**
             * These three setters ignore their value here, unlike MediaPipe, which uses it as a
             * score threshold.
             */
            fun setMinHandDetectionConfidence(c: Float) = this
            fun setMinHandPresenceConfidence(c: Float) = this
            fun setMinTrackingConfidence(c: Float) = this
            fun setResultListener(listener: OutputHandler.ResultListener<HandLandmarkerResult, MPImage>) = apply { results = listener }
            fun setErrorListener(listener: ErrorListener) = apply { errors = listener }
            /**
             * Builds without checks here, while MediaPipe's build throws when live-stream mode has
             * no result listener.
             */
            fun build() = HandLandmarkerOptions(base, mode, hands, results, errors)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: HandLandmarkerOptions) = HandLandmarker(context, options)
    }
}

class HandLandmarkerResult internal constructor(
    private val timestamp: Long,
    private val landmarks: List<List<NormalizedLandmark>>,
    private val world: List<List<Landmark>>,
    private val handedness: List<List<Category>>,
) {
    fun timestampMs() = timestamp
    fun landmarks() = landmarks
    fun worldLandmarks() = world
    fun handedness() = handedness
}
