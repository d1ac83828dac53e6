package com.solbero.ugokami.facetracking

import android.content.Context
import java.io.File
import java.io.IOException

object ModelAssets {
    const val ASSETS = "models"

    val FILES =
        listOf(
            "face_detector.onnx",
            "face_landmarks_detector.onnx",
            "face_blendshapes.onnx",
            "face_geometry.txt",
            "hand_detector.onnx",
            "hand_landmarks.onnx",
            "pose_detector.onnx",
            "pose_landmarks.onnx",
        )

    @Volatile var error: String? = null
        private set

    /** The private per-version folder once every model is ready, else null (see `error` for why). */
    fun ready(context: Context, version: Long): File? {
        val root = context.filesDir
        val dir = File(root, "models-$version")
        // The marker is written last, so its presence means every file of this version was copied.
        if (File(dir, ".complete").isFile) return dir
        try {
            // The result is not checked; a folder that cannot be made fails the first copy
            // instead.
            dir.mkdirs()
            FILES.forEach { name ->
                val target = File(dir, name)
                val part = File(dir, "$name.part")
                context.assets.open("$ASSETS/$name").use { input ->
                    part.outputStream().use { output -> input.copyTo(output, 1 shl 16) }
                }
                // Renamed into place only after the full copy, so a crash mid-copy never leaves a
                // half-written model under its final name.
                if (!part.renameTo(target)) throw IOException("cannot write ${target.path}")
            }
            // Written only after every rename succeeds, which is what the check above relies on.
            File(dir, ".complete").writeText(version.toString())
        } catch (e: Exception) {
            // The folder keeps no marker, so the next call retries the whole copy.
            error = e.message ?: e.toString()
            return null
        }
        // A version bump leaves the copy under the previous one behind; remove it.
        root
            .listFiles()
            ?.filter { it.isDirectory && it.name.startsWith("models-") && it.name != dir.name }
            ?.forEach { it.deleteRecursively() }
        // Cleanup runs only after a full copy, so a failed copy never deletes the previous
        // version.
        return dir
    }
}
