/*
 * Stand-in for CameraX (not served here): what a use case's builder was asked for.
 */
package androidx.camera.core.impl

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.util.Size

class Config {
    var resolution: Size? = null
    var backpressure = 0
    var format = 1
    val requestOptions = HashMap<CaptureRequest.Key<*>, Any?>()
    var sessionCallback: CameraCaptureSession.CaptureCallback? = null

    @Suppress("UNCHECKED_CAST")
    open class Builder<B : Builder<B>> {
        open val config = Config()

        fun setTargetResolution(size: Size): B {
            config.resolution = size
            return this as B
        }
    }
}
