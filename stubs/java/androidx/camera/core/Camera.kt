/*
 * Stand-in for CameraX (not served here): a bound camera, its controls and what it tells.
 */
package androidx.camera.core

import androidx.lifecycle.LiveData
import com.google.common.util.concurrent.ListenableFuture

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}

interface CameraControl {
    fun setZoomRatio(ratio: Float): ListenableFuture<Void?>
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult>
    fun cancelFocusAndMetering(): ListenableFuture<Void?>
}

interface CameraInfo {
    val lensFacing: Int
    val sensorRotationDegrees: Int
    val zoomState: LiveData<ZoomState>
}

interface ZoomState {
    val zoomRatio: Float
    val maxZoomRatio: Float
    val minZoomRatio: Float
}

class FocusMeteringResult internal constructor(val isFocusSuccessful: Boolean)

/** A place in the frame, 0..1 each way, and the share of the frame it covers. */
open class MeteringPoint internal constructor(val x: Float, val y: Float, val size: Float)

abstract class MeteringPointFactory {
    abstract fun createPoint(x: Float, y: Float, size: Float): MeteringPoint
}

/** Points on a surface of the given size, as the analysed frames see it. */
class SurfaceOrientedMeteringPointFactory(private val width: Float, private val height: Float) :
    MeteringPointFactory() {
    override fun createPoint(x: Float, y: Float, size: Float) = MeteringPoint(x / width, y / height, size)
}

class FocusMeteringAction private constructor(val meteringPointsAe: List<MeteringPoint>) {
    class Builder(private val point: MeteringPoint, private val flags: Int) {
        fun build() = FocusMeteringAction(if (flags and FLAG_AE != 0) listOf(point) else emptyList())
    }

    companion object {
        const val FLAG_AE = 2
    }
}
