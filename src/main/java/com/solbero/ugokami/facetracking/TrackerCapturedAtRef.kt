/*
 * Wraps MainActivity.capturedAt as a Long-to-Long Function1, forwarding each call.
 */
package com.solbero.ugokami.facetracking

internal class TrackerCapturedAtRef(private val activity: MainActivity) : Function1<Long, Long> {
    override fun invoke(p1: Long): Long = activity.capturedAt(p1)
}
