/*
 * Stand-in for CameraX (not served here): binds use cases to the stand-in front camera.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FrontCamera
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    val availableCameraInfos: List<CameraInfo> get() = listOf(FrontCamera.device)

    /** Binds the use cases to the front camera, which runs while [owner] is started. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        require(selector.lensFacing == CameraSelector.LENS_FACING_FRONT) { "No camera faces that way" }
        FrontCamera.device.bind(owner, useCases.toList())
        return FrontCamera.device
    }

    fun unbindAll() = FrontCamera.device.unbindAll()

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
