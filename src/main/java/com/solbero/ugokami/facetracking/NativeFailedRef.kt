/*
 * Wraps MainActivity.nativeFailed as a String-taking Function1, forwarding each message.
 */
package com.solbero.ugokami.facetracking

internal class NativeFailedRef(private val activity: MainActivity) : Function1<String, Unit> {
    override fun invoke(p1: String) = activity.nativeFailed(p1)
}
