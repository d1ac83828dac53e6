package com.solbero.ugokami.facetracking

import androidx.lifecycle.Observer

internal class LifecycleObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) = function(value)

    // Two adapters are equal when they wrap the same function.
    override fun equals(other: Any?): Boolean =
        other is LifecycleObserverAdapter && function == other.function

    /**
     * Hashes only the wrapped function, consistent with equals, so adapters over one function
     * match.
     */
    override fun hashCode(): Int = function.hashCode()
}
