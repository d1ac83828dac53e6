package com.solbero.ugokami.facetracking

import kotlin.math.abs
import kotlin.math.max

/**
 * Decides when to point the camera's metering at the face, and when to cancel it.
 */
internal class FaceMetering {

    private var metered: FloatArray? = null
    /**
     * Half of MIN_VALUE keeps nowMs minus it from overflowing, so the first face meters at once.
     */
    private var lastAskMs = Long.MIN_VALUE / 2
    private var lastFaceMs = Long.MIN_VALUE / 2

    /** One of the two commands, or `null` to leave the light alone. */
    sealed class Action {
        /** Meter the light here. */
        data class Meter(val x: Float, val y: Float, val size: Float) : Action()

        /** Face gone long enough — drop the face metering. */
        object Cancel : Action()
    }

    /** A new reading on the face's place, or `null`, and the command to send, if any. */
    fun decide(box: FloatArray?, nowMs: Long): Action? {
        if (box == null) {
            // Cancel only if something was metered. Setting lastAskMs makes the next Meter wait
            // EVERY_MS.
            return if (metered != null && nowMs - lastFaceMs > LOST_MS) {
                // Face lost for too long: cancel the metering; a returning face is metered afresh.
                metered = null
                lastAskMs = nowMs
                Action.Cancel
            } else {
                null
            }
        }
        lastFaceMs = nowMs
        val x = (box[0] + box[2]) * 0.5f
        val y = (box[1] + box[3]) * 0.5f
        // Example: box (0.4,0.3,0.6,0.6) gives centre (0.5,0.45) and size 0.3. It meters again
        // past a 0.075 move or a 0.06 size change.
        val size = max(box[2] - box[0], box[3] - box[1]).coerceIn(MIN_SIZE, 1f)
        val last = metered
        if (last == null ||
            abs(x - last[0]) > MOVE * last[2] ||
            abs(y - last[1]) > MOVE * last[2] ||
            abs(size - last[2]) > GROW * last[2]
        ) {
            // A change inside EVERY_MS is not queued. metered stays old, so later frames retry.
            if (nowMs - lastAskMs >= EVERY_MS) {
                metered = floatArrayOf(x, y, size)
                lastAskMs = nowMs
                return Action.Meter(x, y, size)
            }
        }
        return null
    }

    /** Start over, forgetting the metered face. */
    fun reset() {
        metered = null
        lastAskMs = Long.MIN_VALUE / 2
        lastFaceMs = Long.MIN_VALUE / 2
    }

    companion object {
        // Share of the metered size the centre may move before metering again.
        const val MOVE = 0.25f

        // Share of the metered size the size may change before metering again.
        const val GROW = 0.20f

        // Least time between two metering commands.
        const val EVERY_MS = 1000L

        // How long the face may be missing before the metering is cancelled.
        const val LOST_MS = 3000L

        // Smallest metering size, as a share of the frame.
        const val MIN_SIZE = 0.05f
    }
}
