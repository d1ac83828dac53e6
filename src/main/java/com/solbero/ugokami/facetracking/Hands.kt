/*
 * Filters and packs tracked hands for sending, in a fixed order. packetBlobs first gates on face
 * presence, then takes each valid, fresh HandOut, matches it to a HeadAnchor from HeadHistory by
 * frame, checks that every value is finite, and packs it with writeBlob. The side and chirality
 * helpers keep per-hand state in SideState and ChirState, which the caller owns and passes back in
 * on every frame. OneEuro and PitchNeutral are small stateful filters whose state lives only
 * between their reset calls.
 */
package com.solbero.ugokami.facetracking

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Pure hand-tracking helpers: packet gating, face-overlap and hand-shape checks, chirality
 * verdicts with depth reflection, side tracking, head-anchor history and hand blob packing.
 */
object Hands {

    /** Hand blob layout: 137 little-endian floats (548 bytes), the version in the first float. */
    const val BLOB_FLOATS = 137
    /**
     * BLOB_FLOATS times 4 bytes: 137 × 4 = 548, which is the ByteBuffer size writeBlob allocates.
     */
    const val BLOB_BYTES = 548
    const val BLOB_VERSION = 1

    /** Landmarks per hand. */
    const val POINTS = 21

    /** Hand reads older than this are not sent. */
    const val FRESH_MS = 250.0
    /** Hands may still be sent this long after the face was last seen. */
    const val HOLD_MS = 500.0

    /** Chirality dead zone around zero. */
    const val CHIR_FLAT = 0.06f
    const val CHIR_DROP_FRAMES = 8              // consecutive bad verdicts before DROP
    const val CHIR_HOLD_FRAMES = 3              // bad verdicts that still HOLD before REFUSE
    const val SIDE_FRAMES = 10                  // contradicting frames before a side changes
    const val CONTRA = 0.8f                     // screen-side probability that contradicts a bound side
    const val GEO_MARGIN = 0.06f                // dead zone of geoSide
    const val GRACE_FRAMES = 4
    const val SEQ_WRAP = 0x1000000              // sequence numbers are sent modulo this
    const val PITCH_MAX_DEG = 15.0f             // clamp of the neutral pitch that is sent

    /** Overlap with the face box from which the hand shape is checked. */
    const val FACE_OVERLAP = 0.6f

    /** Plausible hand shape envelope in metric world landmarks. */
    const val BONE_MAX_M = 0.15f
    const val PALM_MIN_M = 0.055f
    const val PALM_MAX_M = 0.15f
    const val FINGER_MIN = 0.3f                 // finger chain length / palm length
    const val FINGER_MAX = 1.7f

    /** Iris center landmarks (left/right) of the face mesh. */
    const val IRIS_L = 468
    const val IRIS_R = 473
    const val IRIS_M = 0.0117f

    /** Screen-side probability treated as decisive. */
    const val SURE = 0.6f

    /** Palm bones whose length must stay within BONE_MAX_M. */
    private val PALM_BONES = arrayOf(
        intArrayOf(0, 1), intArrayOf(0, 5), intArrayOf(5, 9),
        intArrayOf(9, 13), intArrayOf(13, 17), intArrayOf(0, 17))

    /** True when palm length, palm bones, finger bones and finger-to-palm ratios all lie within
     * the plausible envelope; non-finite lengths fail. */
    fun handShapePlausible(world: FloatArray): Boolean {
        // Landmark a sits at world[a*3 .. a*3+2], so world must hold at least 21 × 3 floats.
        fun dist(a: Int, b: Int): Float {
            val dx = world[a * 3] - world[b * 3]
            val dy = world[a * 3 + 1] - world[b * 3 + 1]
            val dz = world[a * 3 + 2] - world[b * 3 + 2]
            return sqrt(dx * dx + dy * dy + dz * dz)
        }
        val palm = dist(0, 9)                                       // wrist → middle_mcp
        // A NaN palm is not in the range, so it returns false here as well.
        if (palm !in PALM_MIN_M..PALM_MAX_M) return false
        // Written as !(d <= max) so that a NaN bone length also fails.
        for (b in PALM_BONES) if (!(dist(b[0], b[1]) <= BONE_MAX_M)) return false
        for (finger in 0 until 5) {
            var chain = 0f
            for (j in 0 until 3) {                                  // three bones per finger from its base landmark
                // Finger 0 covers landmarks 1–4 and finger 4 covers 17–20. The chain is the sum of
                // the three bones between these four landmarks.
                val base = 1 + finger * 4 + j
                val seg = dist(base, base + 1)
                if (!(seg <= BONE_MAX_M)) return false
                chain += seg
            }
            // Example: a palm of 0.09 m with a chain of 0.1 m gives a ratio of about 1.11, inside
            // 0.3..1.7. A chain of 0.02 m gives about 0.22 and fails.
            if (chain / palm !in FINGER_MIN..FINGER_MAX) return false
        }
        return true
    }

    /** A hand lying mostly over the face whose world shape is implausible. */
    fun faceHandSuspect(xyz: FloatArray, world: FloatArray, faceBox: FloatArray): Boolean =
        faceOverlap(xyz, faceBox) >= FACE_OVERLAP && !handShapePlausible(world)

    /** Fraction of the bounding box of the hand's x/y landmarks that lies inside faceBox
     * (x, y, w, h). 0 for non-finite points, an empty hand box or an empty face box. */
    fun faceOverlap(xyz: FloatArray, faceBox: FloatArray): Float {
        var maxX = -Float.MAX_VALUE
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (i in 0 until POINTS) {
            val x = xyz[i * 3]
            val y = xyz[i * 3 + 1]
            // A single non-finite point makes the whole overlap 0, so faceHandSuspect never flags
            // such a hand.
            if (!x.isFinite() || !y.isFinite()) return 0f
            minX = min(minX, x)
            maxX = max(maxX, x)
            minY = min(minY, y)
            maxY = max(maxY, y)
        }
        // A zero-area box (for example, all points on one vertical line) gives 0 instead of
        // dividing by zero.
        val area = (maxX - minX) * (maxY - minY)
        if (area > 0f && faceBox[2] > 0f && faceBox[3] > 0f) {
            // The result is the intersection area divided by the hand box area. Example: hand box
            // 0.4..0.6 by 0.4..0.6 (area 0.04) and face (0.5, 0.3, 0.4, 0.4) give 0.1 × 0.2 / 0.04
            // = 0.5.
            return max(0f, min(maxX, faceBox[0] + faceBox[2]) - max(minX, faceBox[0])) *
                max(0f, min(maxY, faceBox[1] + faceBox[3]) - max(minY, faceBox[1])) / area
        }
        return 0f
    }

    /** Signed chirality: fingertip offsets from the wrist projected on the palm normal, built from
     * wrist → middle_mcp and pinky_mcp → index_mcp with y and z flipped. Returns 0 when either
     * axis is degenerate (< 1e-4). */
    fun chirality(world: FloatArray): Float {
        // Flips y and z, which changes the handedness of the frame and so the sign of the result.
        fun coord(i: Int, axis: Int): Float = when (axis) {
            0 -> world[i * 3]
            1 -> -world[i * 3 + 1]
            else -> -world[i * 3 + 2]
        }
        val axis = FloatArray(3)
        for (k in 0..2) axis[k] = coord(9, k) - coord(0, k)
        val b = FloatArray(3)
        // Index_mcp minus pinky_mcp, the direction across the palm.
        for (k in 0..2) b[k] = coord(5, k) - coord(17, k)
        var alen = sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2])
        if (alen < 1e-4f) return 0f
        for (k in 0..2) axis[k] /= alen
        // Gram-Schmidt step: removes the part of b along the palm axis so that b becomes
        // perpendicular to it.
        val proj = b[0] * axis[0] + b[1] * axis[1] + b[2] * axis[2]
        for (k in 0..2) b[k] -= proj * axis[k]
        alen = sqrt(b[0] * b[0] + b[1] * b[1] + b[2] * b[2])
        if (alen < 1e-4f) return 0f
        for (k in 0..2) b[k] /= alen
        // The cross product axis × b gives the unit palm normal. Its sign depends on which way the
        // hand faces.
        val normal = floatArrayOf(
            axis[1] * b[2] - axis[2] * b[1], axis[2] * b[0] - axis[0] * b[2],
            axis[0] * b[1] - axis[1] * b[0])
        var c = 0f
        // Sums the normal components of all five wrist-to-tip vectors. The magnitude scales with
        // hand size, and the sign gives the chirality compared against CHIR_FLAT.
        for (tip in intArrayOf(4, 8, 12, 16, 20)) for (k in 0..2) c += (coord(tip, k) - coord(0, k)) * normal[k]
        return c
    }

    /** Side from the wrist's horizontal position relative to the head: 0 left of it, 1 right of
     * it, -1 inside the margin, for a non-finite wristU or a negative headU. */
    fun geoSide(wristU: Float, headU: Float, margin: Float = GEO_MARGIN): Int {
        // A negative headU marks a missing head. Example: wristU 0.3 and headU 0.5 give d = -0.2,
        // so the result is 0.
        if (wristU.isFinite() && headU >= 0f) {
            val d = wristU - headU
            if (abs(d) > margin) return if (d < 0f) 0 else 1
        }
        return -1
    }

    /** Sides for a newcomer and the other hand. The newcomer takes the other hand's side and moves
     * it across when its own side matches, its wrist lies further out, and either its geometric
     * side is known or the other hand's side is not backed by geometry; otherwise the newcomer is
     * placed by [sideForNew]. */
    fun sidesWithNew(pLeftScreen: Float, geo: Int, wristU: Float, headU: Float,
                     otherSide: Int, otherWristU: Float, otherGeo: Int): IntArray {
        // Without a geometric side, the screen probability decides only when it is decisive: 0.7
        // gives 0, 0.3 gives 1, and 0.5 gives -1.
        val g = if (geo == 0 || geo == 1) geo else when {
            pLeftScreen >= SURE -> 0; pLeftScreen <= 1f - SURE -> 1; else -> -1 }
        // "Further out" means further toward side g than the other wrist: smaller u for side 0,
        // larger u for side 1.
        val toward = if (g == 0) wristU < otherWristU else wristU > otherWristU
        // Example: the other hand holds side 0 at u 0.35 and the newcomer has geo 0 at u 0.2, so
        // the result is [0, 1] and the other hand moves to side 1.
        if (otherSide >= 0 && g == otherSide && toward &&
            (geo == 0 || geo == 1 || otherGeo != otherSide))
            return intArrayOf(g, 1 - g)   // newcomer takes the side, the other hand moves across
        return intArrayOf(sideForNew(pLeftScreen, geo, wristU, headU, otherSide), otherSide)
    }

    /** Side for a new hand: its geometric side if known, else the decisive screen side, else the
     * wrist position against the head (0.5 without a head); the side taken by the other hand is
     * swapped for the free one. */
    fun sideForNew(pLeftScreen: Float, geo: Int, wristU: Float, headU: Float, taken: Int): Int {
        // A non-decisive probability (between 0.4 and 0.6) falls through to the wrist-against-head
        // test. Otherwise pLeftScreen ≤ 0.4 picks side 1.
        val g = if (geo == 0 || geo == 1) geo
            else if (pLeftScreen >= SURE ||
                !(pLeftScreen <= 1f - SURE) && wristU < (if (headU >= 0f) headU else 0.5f)) 0
            else 1
        // Only the taken side is swapped, so a taken of -1 leaves g unchanged.
        return if (g == taken) 1 - g else g
    }

    /** Counts frames where a bound hand's screen side and geometry both contradict its side.
     * After SIDE_FRAMES two such hands on different sides swap; a single one flips unless the
     * other active hand already holds that side. */
    fun updateSides(sides: Array<SideState>, p: FloatArray, geo: IntArray) {
        // A hand is moving once SIDE_FRAMES consecutive contradicting frames have been counted.
        fun moving(j: Int) = sides[j].active && sides[j].contra >= SIDE_FRAMES
        for (j in 0..1) { // per-frame evidence against the bound side
            if (sides[j].active && sides[j].side >= 0) {
                // Both checks must agree. For bound side 0, p[j] must fall below 0.2 and geo must
                // not be 0. Any frame that does not contradict resets the count.
                val contra = (if (sides[j].side == 0) p[j] < 1f - CONTRA else p[j] > CONTRA) && geo[j] != sides[j].side
                sides[j].contra = if (contra) minOf(sides[j].contra + 1, 1000) else 0
            } else sides[j].contra = 0
        }
        // A swap requires both hands to be moving on different sides. Both counters reset so that
        // the swap does not repeat on the next frame.
        if (moving(0) && moving(1) && sides[0].side != sides[1].side) {
            val t = sides[0].side; sides[0].side = sides[1].side; sides[1].side = t
            sides[0].contra = 0; sides[1].contra = 0
            return
        }
        for (j in 0..1) {
            if (!moving(j)) continue
            val o = 1 - j
            val want = 1 - sides[j].side
            // A hand blocked here keeps its count and is checked again on each later frame.
            if (sides[o].active && sides[o].side == want) continue // the other hand holds that side
            sides[j].side = want; sides[j].contra = 0
        }
    }

    /** Chirality verdict for one hand on one frame. A locked reflection lasts while the signed
     * chirality stays at or below CHIR_FLAT and geometry does not point to the other side. Valid
     * chirality is USE; clearly reversed chirality with matching geometry starts a REFLECT. Other
     * frames count as bad: HOLD for the first CHIR_HOLD_FRAMES, then REFUSE, and DROP at
     * CHIR_DROP_FRAMES. */
    fun chiralityVerdict(chir: Float, side: Int, geo: Int, st: ChirState): Chir {
        // Normalises the sign so that positive always agrees with the bound side.
        val signed = if (side == 1) chir else -chir
        if (st.reflecting) {
            // While a reflection is locked, a flat or agreeing-negative chirality keeps REFLECT.
            // Geometry pointing to the opposite side ends the lock.
            if (signed <= CHIR_FLAT && geo != 1 - side) { st.bad = 0; return Chir.REFLECT }
            st.reflecting = false
        }
        if (chiralityOk(chir, side)) { st.bad = 0; return Chir.USE }
        // A new reflection needs clear reversal (signed below -0.06) and geometry on the bound
        // side. Otherwise the frame is bad.
        if (geo == side && signed < -CHIR_FLAT) {
            st.bad = 0; st.reflecting = true; return Chir.REFLECT
        }
        // Bad frames 1–3 return HOLD, frames 4–7 return REFUSE, and frame 8 returns DROP. The
        // count then resets, so a ninth bad frame is HOLD again.
        st.bad = min(st.bad + 1, 1000)
        return when {
            st.bad >= CHIR_DROP_FRAMES -> { st.bad = 0; Chir.DROP }
            st.bad <= CHIR_HOLD_FRAMES -> Chir.HOLD
            else -> Chir.REFUSE
        }
    }

    /** Chirality fits the side: not clearly negative for side 1, not clearly positive otherwise. */
    fun chiralityOk(chir: Float, side: Int): Boolean =
        if (side == 1) chir >= -CHIR_FLAT else chir <= CHIR_FLAT

    /** Mirrors the z of the first n points about the depth of the first point. */
    fun reflectDepth(pts: FloatArray, n: Int = POINTS) {
        if (n <= 0) return
        // z becomes 2·wz − z, so the first point keeps its depth and the others flip around it.
        // With the default n, pts must hold 63 floats.
        val wz = pts[2]
        for (i in 0 until n) pts[i * 3 + 2] = 2f * wz - pts[i * 3 + 2]
    }

    /** Iris size in pixels: mean of both irises' larger ring diameter. */
    fun irisPx(x: (Int) -> Float, y: (Int) -> Float): Float {
        // Uses the four landmarks after the given index as a ring: the larger of the two cross
        // distances, 0↔2 and 1↔3.
        fun diameter(ring: Int): Float = max(
            hypot(x(ring) - x(ring + 2), y(ring) - y(ring + 2)),
            hypot(x(ring + 1) - x(ring + 3), y(ring + 1) - y(ring + 3)))
        // Passing IRIS_L+1 and IRIS_R+1 uses the four points after each iris center.
        return (diameter(IRIS_L + 1) + diameter(IRIS_R + 1)) * 0.5f
    }

    // ---- head anchor + 8-entry ring -------------------------------------------

    class HeadAnchor(
        val frame: Long = -1, val u: Float = 0.5f, val v: Float = 0.5f,
        val dist: Float = 0.6f, val pitch: Float = 0f)

    /** Ring of the last 8 head anchors. */
    class HeadHistory {
        /**
         * Filled slots are always 0 until count, because the ring only wraps after all 8 are used.
         */
        private val ring = arrayOfNulls<HeadAnchor>(8)
        private var next = 0; private var count = 0
        fun clear() { ring.fill(null); next = 0; count = 0 }
        /**
         * Overwrites the oldest entry once full. count stops at 8.
         */
        fun push(a: HeadAnchor) { ring[next] = a; next = (next + 1) % ring.size; count = minOf(count + 1, ring.size) }
        fun last(): HeadAnchor? = if (count == 0) null else ring[(next + ring.size - 1) % ring.size]
        /** The anchor of this frame, else the latest earlier one, else the most recent. */
        fun forFrame(frame: Long): HeadAnchor? {
            var best: HeadAnchor? = null
            // Scans only the filled slots, since insertion order is not kept in index order.
            for (i in 0 until count) {
                val a = ring[i] ?: continue
                if (a.frame == frame) return a
                if (a.frame < frame && (best == null || a.frame > best.frame)) best = a
            }
            // Falls back to the newest anchor when every stored frame is later than the requested
            // one. Returns null only when the history is empty.
            return best ?: last()
        }
    }

    // ---- hand blob adapter ------------------------------------------------------

    class HandOut {
        var valid = false
        var seq = 0
        var frame = -1L
        var tReadMs = 0L
        var presence = 0f
        var leftProb = 0.5f
        var w = 0; var h = 0                    // image size
        val img = FloatArray(63)                // 21 × (x,y,z) image landmarks
        val world = FloatArray(63)              // 21 × (x,y,z) world landmarks
        /**
         * Copies the landmark arrays element by element into this object's own arrays, so the two
         * HandOut objects never share storage.
         */
        fun copyFrom(o: HandOut): HandOut {
            valid = o.valid; seq = o.seq; frame = o.frame; tReadMs = o.tReadMs
            presence = o.presence
            leftProb = o.leftProb; w = o.w; h = o.h
            o.img.copyInto(img); o.world.copyInto(world)
            return this
        }
    }

    /** Hands are sent with a live face or within HOLD_MS of the last one. */
    fun handsAllowed(hasFace: Boolean, msSinceFace: Double, faceEver: Boolean): Boolean =
        hasFace || (faceEver && msSinceFace < HOLD_MS)

    /** Blobs keyed hand_l / hand_r for valid hands read within FRESH_MS that have a head anchor
     * and finite values; empty when hands are not allowed. */
    fun packetBlobs(hasFace: Boolean, msSinceFace: Double, faceEver: Boolean, out: Array<HandOut>,
                    nowMs: Long, heads: HeadHistory): List<Pair<String, ByteArray>> = buildList {
        // Returning from buildList here yields an empty list.
        if (!handsAllowed(hasFace, msSinceFace, faceEver)) return@buildList
        for (i in 0..1) {
            val h = out[i]
            if (!h.valid) continue
            // A read time ahead of nowMs counts as age 0 instead of a negative age.
            val ageMs = max(0L, nowMs - h.tReadMs).toDouble()
            if (ageMs > FRESH_MS) continue
            // A hand with no matching anchor is skipped. This only happens when the history is
            // empty.
            val head = heads.forFrame(h.frame) ?: continue
            if (!blobFinite(h, head)) continue
            // Index 0 is keyed hand_l and index 1 hand_r, whatever side the hand was given.
            add((if (i == 0) "hand_l" else "hand_r") to writeBlob(h, head, ageMs.toFloat()))
        }
    }

    /** True when the hand's and head's float inputs are all finite. */
    fun blobFinite(h: HandOut, head: HeadAnchor): Boolean =
        h.presence.isFinite() && h.leftProb.isFinite() && head.u.isFinite() && head.v.isFinite() &&
            head.dist.isFinite() && head.pitch.isFinite() && (0..62).all { h.img[it].isFinite() && h.world[it].isFinite() }

    /** Packs the clamped hand and head values into the 548-byte little-endian blob. */
    fun writeBlob(h: HandOut, head: HeadAnchor, ageMs: Float): ByteArray {
        // Order is version, presence, leftProb, head u/v/dist, w, h, 63 image floats, 63 world
        // floats, then seq, age and pitch: 1+2+3+2+63+63+3 = 137.
        val f = FloatArray(BLOB_FLOATS)
        var at = 0
        fun put(v: Float) { f[at++] = v }
        put(BLOB_VERSION.toFloat())
        put(h.presence.coerceIn(0f, 1f))
        put(h.leftProb.coerceIn(0f, 1f))
        // head u/v/dist, then image size
        put(head.u.coerceIn(-1f, 2f)); put(head.v.coerceIn(-1f, 2f)); put(head.dist.coerceIn(0.05f, 10f))
        put(h.w.toFloat()); put(h.h.toFloat())
        // image landmarks
        for (k in 0..20) { put(h.img[k * 3].coerceIn(-1f, 2f)); put(h.img[k * 3 + 1].coerceIn(-1f, 2f)); put(h.img[k * 3 + 2].coerceIn(-2f, 2f)) }
        // world landmarks
        for (k in 0..20) { for (a in 0..2) put(h.world[k * 3 + a].coerceIn(-0.5f, 0.5f)) }
        // seq, age, head pitch
        put(h.seq.mod(SEQ_WRAP).toFloat()); put(ageMs.coerceIn(0f, 60000f)); put(head.pitch.coerceIn(-90f, 90f))
        // array() returns the buffer's backing array, which is exactly BLOB_BYTES long.
        return ByteBuffer.allocate(BLOB_BYTES).order(ByteOrder.LITTLE_ENDIAN).run { for (v in f) putFloat(v); array() }
    }

    // ---- filters ------------------------------------------------------------------

    /** One-euro low-pass filter. */
    class OneEuro {
        /**
         * dx is the filtered rate of change. raw is the previous input and x is the previous
         * output.
         */
        private var dx = 0f
        private var has = false
        private var raw = 0f
        private var x = 0f

        fun reset() { has = false }

        /**
         * The first call, or the first call after reset, returns the value unchanged and seeds the
         * state.
         */
        fun filter(value: Float, rate: Float, valueScale: Float): Float {
            if (!has) {
                has = true
                x = value
                raw = value
                dx = 0f
                return value
            }
            // rate acts as samples per second, so d is the scaled change per second.
            val d = (value - raw) * valueScale * rate
            dx += (d - dx) * alpha(rate, D_CUTOFF)
            raw = value
            // Faster motion raises the cutoff and so follows the input more closely. Cutoff =
            // |dx|·80 + 0.05.
            x += (value - x) * alpha(rate, abs(dx) * BETA + MIN_CUTOFF)
            return x
        }

        companion object {
            const val BETA = 80.0f
            const val D_CUTOFF = 1.0f
            const val MIN_CUTOFF = 0.05f

            /**
             * alpha = 1 / (rate / (2π·cutoff) + 1). At rate 30 and cutoff 1 it is about 0.17, and
             * at cutoff 0.05 about 0.010.
             */
            fun alpha(rate: Float, cutoff: Float): Float = 1f / (1f / (cutoff * 6.2831855f) * rate + 1f) // 2π
        }
    }

    /** Neutral head pitch: running mean of the first 90 finite samples, then a slow average. */
    class PitchNeutral {
        var value = 0f
            private set
        var samples = 0
            private set

        fun reset() { value = 0f; samples = 0 }

        fun feed(headPitchUpDeg: Float) {
            if (!headPitchUpDeg.isFinite()) return
            // For the first 90 finite samples the update is an exact running mean. Example: 10
            // then 20 gives 10, then 15.
            if (samples < 90) {
                value += (headPitchUpDeg - value) / (samples + 1)
                samples++
                return
            }
            // After that, each sample moves the value only 0.05% of the way toward it.
            value += (headPitchUpDeg - value) * 0.0005f
        }

        /**
         * Only the sent value is clamped to ±15°. The stored value stays unclamped.
         */
        fun sent(): Float = value.coerceIn(-PITCH_MAX_DEG, PITCH_MAX_DEG)
    }

    // ---- side tracker ----------------------------------------------------------------

    class SideState(var active: Boolean = false, var side: Int = -1, var contra: Int = 0) {
        /**
         * A cleared state is inactive with side -1, which updateSides treats as unbound and never
         * counts against.
         */
        fun clear() { active = false; side = -1; contra = 0 }
    }

    /**
     * bad counts consecutive bad verdicts and reflecting marks a locked REFLECT. Both persist
     * between calls to chiralityVerdict.
     */
    class ChirState(var bad: Int = 0, var reflecting: Boolean = false)
    enum class Chir { USE, REFLECT, HOLD, REFUSE, DROP }
}
