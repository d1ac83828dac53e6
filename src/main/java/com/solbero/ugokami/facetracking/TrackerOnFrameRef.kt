/*
 * Wraps MainActivity.onFrame as a Function5, passing all five arguments through in order, nullable
 * arrays included.
 */
package com.solbero.ugokami.facetracking

internal class TrackerOnFrameRef(private val activity: MainActivity) :
    Function5<FloatArray?, Long, FloatArray?, Float, FloatArray?, Unit> {
    override fun invoke(p1: FloatArray?, p2: Long, p3: FloatArray?, p4: Float, p5: FloatArray?) =
        activity.onFrame(p1, p2, p3, p4, p5)
}
