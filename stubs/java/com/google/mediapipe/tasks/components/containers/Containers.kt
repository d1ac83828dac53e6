/*
 * Stand-in for MediaPipe Tasks (not served here): result containers.
 */
package com.google.mediapipe.tasks.components.containers

/**
 * This Category lacks MediaPipe's index and display name.
 */
class Category(private val name: String, private val score: Float) {
    fun categoryName() = name
    fun score() = score
}

class NormalizedLandmark(private val x: Float, private val y: Float, private val z: Float) {
    fun x() = x
    fun y() = y
    fun z() = z
}

class Landmark(private val x: Float, private val y: Float, private val z: Float) {
    fun x() = x
    fun y() = y
    fun z() = z
}
