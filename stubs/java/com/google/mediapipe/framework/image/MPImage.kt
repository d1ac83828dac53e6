/*
 * Stand-in for MediaPipe Tasks (not served here): an image handed to a landmarker.
 */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap
import java.nio.ByteBuffer

open class MPImage internal constructor(val width: Int, val height: Int) {
    companion object {
        const val IMAGE_FORMAT_RGBA = 2
    }
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap.width, bitmap.height)
}

class ByteBufferImageBuilder(private val buffer: ByteBuffer, private val width: Int, private val height: Int, private val format: Int) {
    fun build() = MPImage(width, height)
}
