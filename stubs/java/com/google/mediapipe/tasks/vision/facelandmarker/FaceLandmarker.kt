/*
 * Stand-in for MediaPipe's Face Landmarker (an inference engine, not here): in live-stream mode
 * it answers each frame with the face that standin.Scene shows, or with no face.
 */
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.LiveTask
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.Optional
import standin.Scene

class FaceLandmarker private constructor(context: Context, private val options: FaceLandmarkerOptions) :
    LiveTask<FaceLandmarkerResult>(context, options.base, options.mode, options.results, options.errors) {

    /**
     * The image's pixels and the rotation in processing are ignored; the answer is built from
     * Scene.current() at the moment the worker thread runs, not from the frame.
     */
    fun detectAsync(image: MPImage, processing: ImageProcessingOptions, timestampMs: Long) = live(image, timestampMs)

    override fun answer(timestampMs: Long): FaceLandmarkerResult {
        val scene = Scene.current()
        val points = scene.points ?: return FaceLandmarkerResult(timestampMs, emptyList(), Optional.empty(), Optional.empty())
        val mesh = List(Scene.FACE_POINTS) { NormalizedLandmark(points[it * 3], points[it * 3 + 1], points[it * 3 + 2]) }
        val shapes = if (options.blendshapes) Optional.of(listOf(scene.shapes.map { Category(it.key, it.value) })) else Optional.empty()
        val matrices = if (options.matrices) Optional.of(listOfNotNull(scene.matrix)) else Optional.empty()
        // At most one face is returned here whatever setNumFaces asks, where MediaPipe returns up
        // to that many. With faces at 0, the landmark list is empty while blendshapes and matrices
        // still carry the scene's data.
        return FaceLandmarkerResult(timestampMs, List(minOf(1, options.faces)) { mesh }, shapes, matrices)
    }

    class FaceLandmarkerOptions private constructor(
        val base: BaseOptions, val mode: RunningMode, val faces: Int, val blendshapes: Boolean, val matrices: Boolean,
        val results: OutputHandler.ResultListener<FaceLandmarkerResult, MPImage>?, val errors: ErrorListener?,
    ) {
        class Builder internal constructor() {
            private var base = BaseOptions.builder().build()
            private var mode = RunningMode.IMAGE
            private var faces = 1
            private var blendshapes = false
            private var matrices = false
            private var results: OutputHandler.ResultListener<FaceLandmarkerResult, MPImage>? = null
            private var errors: ErrorListener? = null

            fun setBaseOptions(options: BaseOptions) = apply { base = options }
            fun setRunningMode(mode: RunningMode) = apply { this.mode = mode }
            fun setNumFaces(n: Int) = apply { faces = n }
            fun setOutputFaceBlendshapes(on: Boolean) = apply { blendshapes = on }
            fun setOutputFacialTransformationMatrixes(on: Boolean) = apply { matrices = on }
            fun setResultListener(listener: OutputHandler.ResultListener<FaceLandmarkerResult, MPImage>) = apply { results = listener }
            fun setErrorListener(listener: ErrorListener) = apply { errors = listener }
            fun build() = FaceLandmarkerOptions(base, mode, faces, blendshapes, matrices, results, errors)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(context, options)
    }
}

class FaceLandmarkerResult internal constructor(
    private val timestamp: Long,
    private val landmarks: List<List<NormalizedLandmark>>,
    private val blendshapes: Optional<List<List<Category>>>,
    private val matrices: Optional<List<FloatArray>>,
) {
    fun timestampMs() = timestamp
    fun faceLandmarks() = landmarks
    fun faceBlendshapes() = blendshapes
    fun facialTransformationMatrixes() = matrices
}
