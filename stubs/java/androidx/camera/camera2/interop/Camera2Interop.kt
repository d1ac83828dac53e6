/*
 * Stand-in for CameraX's Camera2 interop (not served here): the asked capture options, the
 * session's capture callback, and the camera's characteristics.
 */
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import androidx.camera.core.CameraInfo
import androidx.camera.core.ExtendableBuilder
import androidx.camera.core.FrontCamera

class Camera2Interop private constructor() {
    class Extender<T>(private val builder: ExtendableBuilder<T>) {
        fun <V> setCaptureRequestOption(key: CaptureRequest.Key<V>, value: V) = apply {
            builder.config.requestOptions[key] = value
        }

        fun setSessionCaptureCallback(callback: CameraCaptureSession.CaptureCallback) = apply {
            builder.config.sessionCallback = callback
        }
    }
}

class Camera2CameraInfo private constructor(private val info: FrontCamera) {
    fun <T> getCameraCharacteristic(key: CameraCharacteristics.Key<T>): T? = info.characteristic(key)

    companion object {
        // Any CameraInfo but the front camera device fails this cast with ClassCastException;
        // CameraX accepts any Camera2-backed camera info.
        @JvmStatic
        fun from(info: CameraInfo) = Camera2CameraInfo(info as FrontCamera)
    }
}
