package com.solbero.ugokami.facetracking

/**
 * Handles the remote-control commands: it owns the revision counter, applies weight changes,
 * keeps the raw and hands leases and forwards recentre, calibration and FOV requests.
 */
class Remote(private val weights: Weights, seed: Int, private val now: () -> Long) {
    /**
     * Masked so the revision is non-negative whatever the seed.
     */
    @Volatile var revision: Int = seed and 0x7FFFFFFF
        private set

    @Volatile private var leaseUntil: Long = 0L

    @Volatile private var handsUntil: Long = 0L

    @Volatile var recentres: Int = 0
        private set

    @Volatile private var lastRecentre: Int = 0

    /**
     * IDs of calibration steps already handled, newest last, bounded. The same step can arrive
     * more than once, and a step must fire exactly once.
     */
    private val calibrateIds = ArrayDeque<Int>()

    /** Called after a command changed the weights. */
    var onApplied: (() -> Unit)? = null

    /** Called once per distinct recentre request. */
    var onRecentre: (() -> Unit)? = null

    /** Called once per distinct calibration step. */
    var onCalibrate: ((step: String, value: Float) -> Unit)? = null

    /** Called on a FOV command. */
    var onFov: ((Wire.Command.Fov) -> Unit)? = null

    /** Answers every command, and returns the datagrams to send in reply. */
    fun handle(command: Wire.Command): List<ByteArray> = when (command) {
        is Wire.Command.Get -> listOf(table())
        is Wire.Command.Set -> {
            val ch = Channels.ALL.indexOf(command.name)
            if (ch >= 0 && weights.setIfChanged(ch, command.weight, command.max)) bump()
            // The ack goes out even for an unknown channel or a no-op SET, and the revision is
            // then unchanged.
            listOf(Wire.ack(command.id, revision), table())
        }
        is Wire.Command.Reset -> {
            if (weights.resetIfChanged()) bump()
            listOf(Wire.ack(command.id, revision), table())
        }
        is Wire.Command.Raw -> {
            // A lease lasts 3 s from the latest on command, so the client must keep renewing it.
            // An off command ends it at once.
            leaseUntil = if (command.on) now() + Wire.RAW_LEASE_MS else 0L
            emptyList<ByteArray>()
        }
        is Wire.Command.Hands -> {
            handsUntil = if (command.on) now() + Wire.HANDS_LEASE_MS else 0L
            emptyList<ByteArray>()
        }
        is Wire.Command.Recentre -> {
            // A repeated non-zero id is the same press arriving again.
            if (command.id == 0 || command.id != lastRecentre) {
                // Id 0 always fires. Recording it means a later resend of the previous id fires
                // again.
                lastRecentre = command.id
                recentres++
                onRecentre?.invoke()
            }
            emptyList<ByteArray>()
        }
        is Wire.Command.Calibrate -> {
            // Check and record are one step under the lock, so a step cannot get through twice.
            val fresh = synchronized(calibrateIds) {
                when {
                    // Id 0 is never recorded, so it fires every time.
                    command.id != 0 && command.id in calibrateIds -> false
                    else -> {
                        if (command.id != 0) {
                            calibrateIds.addLast(command.id)
                            // Only the newest 16 ids are kept, so an id that arrives again after
                            // 16 newer ones fires again.
                            while (calibrateIds.size > CALIBRATE_IDS) calibrateIds.removeFirst()
                        }
                        true
                    }
                }
            }
            // The callback runs outside the lock, so a slow handler does not hold up other
            // calibrate commands.
            if (fresh) onCalibrate?.invoke(command.step, command.value)
            emptyList<ByteArray>()
        }
        is Wire.Command.Fov -> {
            onFov?.invoke(command)
            emptyList<ByteArray>()
        }
    }

    /** The whole table, the answer and the push. */
    fun table(): ByteArray = weights.read { w, m -> Wire.table(revision, w, m) }

    /** Bumps the revision for a change made locally and returns the new table. */
    fun changedHere(): ByteArray {
        nextRevision()
        return table()
    }

    /** Whether the raw lease is still live. */
    fun rawWanted(): Boolean = now() < leaseUntil

    /** Whether the hands lease is still live. */
    fun handsWanted(): Boolean = now() < handsUntil

    /** Ends the hands lease. */
    fun endHands() {
        handsUntil = 0L
    }

    private fun bump() {
        nextRevision()
        onApplied?.invoke()
    }

    private fun nextRevision() {
        // The lock makes the read and increment one step, so two bumps cannot land on the same
        // value.
        synchronized(this) {
            // Wraps to 1 instead of overflowing to a negative value.
            revision = if (revision == Int.MAX_VALUE) 1 else revision + 1
        }
    }

    companion object {
        const val CALIBRATE_IDS = 16
    }
}
