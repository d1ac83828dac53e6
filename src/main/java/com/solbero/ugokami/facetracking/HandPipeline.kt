package com.solbero.ugokami.facetracking

/**
 * The whole of hand tracking's state, behind one lock.
 *
 * Face readings come in through [face], detector output through [hands];
 * [blobs], [points] and [counts] read it back. Everything per-hand lives
 * in the [HandSides] inside.
 */
class HandPipeline {
    private val sides = HandSides()
    private val heads = Hands.HeadHistory()
    private val pitch = Hands.PitchNeutral()
    // Half of Long.MIN_VALUE, so nowMs - lastFaceMs cannot overflow.
    private var lastFaceMs = Long.MIN_VALUE / 2
    private var headU = -1f // head's u position from the last face reading; -1 when none
    private var faceBox: FloatArray? = null
    /** A face has been seen since the last reset. */
    private var faceEver = false

    /**
     * Written under the lock; volatile so unlocked reads see the latest value.
     */
    @Volatile var active = false
        private set

    fun reset() = synchronized(this) {
        sides.reset()
        heads.clear()
        pitch.reset()
        faceEver = false
        // Back to the sentinel, so the first hands call after reset sees no fresh face.
        lastFaceMs = Long.MIN_VALUE / 2
        headU = -1f
        faceBox = null
    }

    /** Restart the neutral pitch. */
    fun recentre() = synchronized(this) { pitch.reset() }

    /** The neutral pitch currently sent, and how many samples it has seen. */
    fun neutralPitch(): Pair<Float, Int> = synchronized(this) { pitch.sent() to pitch.samples }

    fun setActive(on: Boolean) = synchronized(this) {
        if (on != active) {
            active = on
            // Toggling drops all per-hand state so hands from before the switch never carry over.
            sides.reset()
        }
    }

    /**
     * One face reading. Readings with an iris of 0.5 px or less, or a
     * non-finite position, are dropped without touching the state. The
     * head's scale is derived from an assumed 11.7 mm iris.
     */
    fun face(
        frame: Long,
        u: Float,
        v: Float,
        irisPx: Float,
        focalPx: Float,
        headPitchUp: Float,
        nowMs: Long,
        faceBox: FloatArray? = null,
    ) = synchronized(this) {
        // The negated comparison also rejects a NaN iris.
        if (!(irisPx > 0.5f) || !u.isFinite() || !v.isFinite()) {
            return@synchronized
        }
        // The pitch is fed before the anchor is pushed, so the anchor's neutral pitch includes
        // this sample.
        pitch.feed(headPitchUp)
        heads.push(
            Hands.HeadAnchor(
                frame, u, v, focalPx * Hands.IRIS_M / irisPx, pitch.sent(),
            ),
        )
        headU = u
        this.faceBox = faceBox
        faceEver = true
        lastFaceMs = nowMs
    }

    /** One detect's output, processed only while active. */
    fun hands(
        readings: List<HandSides.Reading>, frame: Long, tReadMs: Long,
        w: Int, h: Int, nowMs: Long,
    ) = synchronized(this) {
        // Detector output is dropped while inactive; face readings still accumulate.
        if (!active) return@synchronized
        // A face older than 500 ms is stale: its u position and box are withheld.
        val fresh = nowMs - lastFaceMs < 500
        val freshHeadU = if (fresh) headU else -1f
        // The face box as x, y, width, height in image px; stale faces pass null.
        val head = if (fresh) faceBox?.let {
            // Corners x0, y0, x1, y1 in 0..1 become a pixel box: [0.25, 0.25, 0.75, 0.5] on
            // 640×480 gives 160, 120, 320, 120.
            floatArrayOf(
                it[0] * w, it[1] * h, (it[2] - it[0]) * w, (it[3] - it[1]) * h,
            )
        } else null
        sides.process(
            readings, frame, tReadMs, frame / 1000.0, w, h, freshHeadU, head,
        )
    }

    /** Palms currently on the face. */
    fun palmsOnFace(): Int = synchronized(this) { sides.onFace }

    fun blobs(
        hasFace: Boolean, nowMs: Long,
    ): List<Pair<String, ByteArray>> = synchronized(this) {
        if (!active) return@synchronized emptyList()
        Hands.packetBlobs(
            hasFace, (nowMs - lastFaceMs).toDouble(), faceEver, sides.outs, nowMs,
            heads,
        )
    }

    /** Per side, the 21 image x,y pairs of a valid hand, or null. */
    fun points(): Array<FloatArray?> = synchronized(this) {
        Array(2) { s ->
            val o = sides.outs[s]
            // Inactive returns null for both sides even if outs still hold hands.
            if (!active || !o.valid) return@Array null
            // img holds x, y, z per landmark; keep x and y.
            FloatArray(42) { e ->
                o.img[(e / 2) * 3 + (e % 2)]
            }
        }
    }

    /** (reflected, held, refused, dropped, palms on the face). */
    fun counts(): IntArray = synchronized(this) {
        intArrayOf(sides.reflected, sides.held, sides.refused, sides.dropped, sides.onFace)
    }
}
