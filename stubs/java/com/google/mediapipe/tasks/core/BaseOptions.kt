/*
 * Stand-in for MediaPipe Tasks (not served here): task options and listeners.
 */
package com.google.mediapipe.tasks.core

/**
 * Holds a task's model path and delegate, plus the shapes of its result and error listeners.
 */
enum class Delegate { CPU, GPU }

class BaseOptions private constructor(val modelAssetPath: String, val delegate: Delegate) {
    class Builder internal constructor() {
        private var path = ""
        private var delegate = Delegate.CPU

        fun setModelAssetPath(path: String) = apply { this.path = path }
        fun setDelegate(delegate: Delegate) = apply { this.delegate = delegate }
        fun build() = BaseOptions(path, delegate)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class OutputHandler private constructor() {
    fun interface ResultListener<R, I> {
        fun run(result: R, input: I)
    }
}

fun interface ErrorListener {
    fun onError(e: RuntimeException)
}
