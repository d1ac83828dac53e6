/*
 * Stand-in for CameraX (not served here): the members this app calls, over the stand-in front
 * camera in FrontCamera.kt.
 */
package androidx.camera.core

import android.graphics.Bitmap
import java.nio.ByteBuffer

/** One camera frame, closed by whoever takes it. */
interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo
    override fun close()

    /** The RGBA frame as a bitmap. */
    fun toBitmap(): Bitmap {
        val plane = planes[0]
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val rows = ByteBuffer.allocate(width * height * 4)
        val src = plane.buffer.duplicate()
        for (y in 0 until height) {
            src.position(y * plane.rowStride)
            for (x in 0 until width * 4) rows.put(src.get())
        }
        rows.rewind()
        bitmap.copyPixelsFromBuffer(rows)
        return bitmap
    }

    interface PlaneProxy {
        val rowStride: Int
        val pixelStride: Int
        val buffer: ByteBuffer
    }
}

interface ImageInfo {
    val timestamp: Long
    val rotationDegrees: Int
}
