/*
 * Wraps MainActivity.onFace as a Function1 over a nullable FloatArray, nulls included.
 */
package com.solbero.ugokami.facetracking

internal class TrackerOnFaceRef(private val activity: MainActivity) : Function1<FloatArray?, Unit> {
    override fun invoke(p1: FloatArray?) = activity.onFace(p1)
}
