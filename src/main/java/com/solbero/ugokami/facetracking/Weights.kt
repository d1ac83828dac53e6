package com.solbero.ugokami.facetracking

/**
 * The user's per-channel weighting: a multiplier and a cap for every channel, applied to the
 * raw channel values.
 */
class Weights {
    val weight = FloatArray(Channels.COUNT) { DEFAULT_WEIGHT }

    val max = FloatArray(Channels.COUNT) { Channels.defaultMax(it) }

    /** Weighted and then capped, signed channels on both sides. */
    @Synchronized
    fun apply(raw: FloatArray, out: FloatArray) {
        for (i in 0 until Channels.COUNT) {
            // A NaN input becomes 0, since a NaN times any weight is still a NaN.
            val scaled = if (raw[i].isNaN()) 0f else raw[i] * weight[i]
            val cap = max[i]
            out[i] = when {
                // Signed channels clamp to ±cap and the others to 0..cap, so a negative raw value
                // on an unsigned channel becomes 0.
                Channels.isSigned(i) -> scaled.coerceIn(-cap, cap)
                else -> scaled.coerceIn(0f, cap)
            }
        }
    }

    @Synchronized
    fun set(ch: Int, w: Float, m: Float) {
        // The weight is held to 0..10 and the max to 0..the channel's limit, whatever the caller
        // sends.
        weight[ch] = w.coerceIn(0f, 10f)
        max[ch] = m.coerceIn(0f, Channels.maxLimit(ch))
    }

    @Synchronized
    fun reset() {
        for (i in 0 until Channels.COUNT) {
            weight[i] = DEFAULT_WEIGHT
            max[i] = Channels.defaultMax(i)
        }
    }

    /**
     * Persistent key-value storage for the weights.
     */
    interface Store {
        fun getFloat(key: String, default: Float): Float

        fun putFloats(values: Map<String, Float>)
    }

    @Synchronized
    fun load(store: Store) {
        // Loading goes through set, so stored values are clamped too. A missing key gives the
        // default.
        for (i in 0 until Channels.COUNT) {
            val name = Channels.ALL[i]
            set(
                i,
                store.getFloat(weightKey(name), DEFAULT_WEIGHT),
                store.getFloat(maxKey(name), Channels.defaultMax(i)),
            )
        }
    }

    @Synchronized
    fun save(store: Store) {
        val values = HashMap<String, Float>()
        for (i in 0 until Channels.COUNT) {
            val name = Channels.ALL[i]
            values[weightKey(name)] = weight[i]
            values[maxKey(name)] = max[i]
        }
        store.putFloats(values)
    }

    /** Whether anything would move, so a no-op SET pushes nothing. */
    @Synchronized
    fun setIfChanged(ch: Int, w: Float, m: Float): Boolean {
        val (oldW, oldM) = weight[ch] to max[ch]
        set(ch, w, m)
        // The comparison is made after clamping. With the weight at 10, a SET of 12 clamps to 10
        // and reports no change.
        return weight[ch] != oldW || max[ch] != oldM
    }

    /** Resets every channel and returns whether anything was not at its default. */
    @Synchronized
    fun resetIfChanged(): Boolean {
        var changed = false
        for (i in 0 until Channels.COUNT) {
            // Checked before the reset, which always runs.
            if (weight[i] != DEFAULT_WEIGHT || max[i] != Channels.defaultMax(i)) changed = true
        }
        reset()
        return changed
    }

    /** Runs [block] on the live arrays while holding the lock. */
    @Synchronized
    fun <T> read(block: (weight: FloatArray, max: FloatArray) -> T): T = block(weight, max)

    companion object {
        /** Weight on first run and after a reset. */
        const val DEFAULT_WEIGHT = 1f

        fun weightKey(name: String) = "weight.$name"

        fun maxKey(name: String) = "max.$name"
    }
}
