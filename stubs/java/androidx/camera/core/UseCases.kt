/*
 * Stand-in for CameraX (not served here): the use cases this app binds.
 */
package androidx.camera.core

import android.util.Size
import androidx.camera.core.impl.Config
import java.util.concurrent.Executor

/** A use case's builder, which interop options extend. */
interface ExtendableBuilder<T> {
    val config: Config
}

/** What a bound camera serves. */
abstract class UseCase internal constructor(internal val config: Config)

class Preview private constructor(config: Config) : UseCase(config) {
    @Volatile internal var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    /** Takes the frames to show. */
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    /** The size of the frames a preview is asked to show. */
    class SurfaceRequest internal constructor(val resolution: Size)

    class Builder : Config.Builder<Builder>(), ExtendableBuilder<Preview> {
        fun build() = Preview(config)
    }
}

class ImageAnalysis private constructor(config: Config) : UseCase(config) {
    @Volatile internal var analyzer: Analyzer? = null
    @Volatile internal var executor: Executor? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder : Config.Builder<Builder>(), ExtendableBuilder<ImageAnalysis> {
        fun setBackpressureStrategy(strategy: Int) = apply { config.backpressure = strategy }
        fun setOutputImageFormat(format: Int) = apply { config.format = format }
        fun build() = ImageAnalysis(config)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0

        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
    }
}
