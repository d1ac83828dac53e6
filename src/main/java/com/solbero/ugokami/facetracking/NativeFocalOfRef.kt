/*
 * Wraps MainActivity.focalOf as an (Int, Int)-to-Float Function2, forwarding each call.
 */
package com.solbero.ugokami.facetracking

internal class NativeFocalOfRef(private val activity: MainActivity) : Function2<Int, Int, Float> {
    override fun invoke(p1: Int, p2: Int): Float = activity.focalOf(p1, p2)
}
