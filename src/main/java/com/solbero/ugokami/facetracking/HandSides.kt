package com.solbero.ugokami.facetracking

import kotlin.math.hypot
import kotlin.math.max

/**
 * The stateful two-hand machine: identity matching, side assignment, One-Euro smoothing, the
 * chirality gate and the published [outs]. Every source feeds it [Reading]s and reads back [outs],
 * reasoning with the [Hands] functional core.
 *
 * Identity is the left-screen / right-screen *side*. Pure logic, no Android; the detector only
 * produces [Reading]s.
 */
class HandSides {

    /** One detected hand handed to the machine: its image landmarks, world landmarks, wrist side prob. */
    class Reading(val px: FloatArray, val world: FloatArray, val pLeftScreen: Float)

    /** One side's identity, exposed read-only. */
    val sides = arrayOf(Hands.SideState(), Hands.SideState())

    /** Seeds refused because faceHandSuspect flagged them. */
    var onFace = 0
        private set

    // The published output, always in side slots.
    private val tracks = arrayOf(Track(), Track())
    val outs = arrayOf(Hands.HandOut(), Hands.HandOut())
    private val seq = IntArray(2)

    var held = 0 // chirality-held
        private set
    var dropped = 0 // chirality DROP verdicts
        private set
    var reflected = 0 // chirality REFLECT verdicts
        private set
    var refused = 0 // REFUSE verdicts and HOLDs with no previous output
        private set

    /** Reset the identity and every track — a fresh recording starts from nothing acquired. */
    fun reset() {
        for (s in sides) s.clear()
        for (t in tracks) t.restart()
        for (out in outs) out.valid = false
    }

    /**
     * Palm size in pixels: the x,y distance from the first landmark triple to the tenth (offsets
     * 27 and 28). Landmarks are packed as 21 x,y,z triples.
     */
    private fun palmPx(t: FloatArray): Float =
        hypot((t[27] - t[0]).toDouble(), (t[28] - t[1]).toDouble())
            .toFloat()

    /**
     * Match this frame's detected hands to the acquired sides, seed/drop sides, smooth, run the
     * chirality gate, and publish [outs]. [frame]/[tReadMs] are stamped onto the outputs; [tSec] is
     * the time in seconds the One-Euro filter spaces by. [faceBox] (may be null) is handed to
     * [Hands.faceHandSuspect].
     */
    fun process(
        readings: List<Reading>,
        frame: Long,
        tReadMs: Long,
        tSec: Double,
        w: Int,
        h: Int,
        headU: Float,
        faceBox: FloatArray? = null,
    ) {
        // This is 6% of the longer edge, expressed as a fraction of the width. For w=480, h=640
        // the margin is 640·0.06/480 = 0.08.
        val geoMargin = max(w, h) * Hands.GEO_MARGIN / w // ~6% screen-X dead zone for the geometric side
        // MATCH: nearest-neighbour between detected hands and the acquired sides so an acquired
        // side follows its own hand.
        val chosen = intArrayOf(-1, -1) // per side -> detections index, or -1
        // Match gate, relative to palm size: a detection farther than palm*MATCH_PALMS from a side's
        // last position cannot be matched to it.
        val reach = FloatArray(2) { Float.NaN }
        // The floor of 1 px keeps the gate at least MATCH_PALMS px wide when the palm collapses to
        // a point. An inactive side keeps NaN, and cost() refuses it anyway.
        for (s in 0..1) if (sides[s].active) reach[s] = max(1f, palmPx(tracks[s].raw)) * MATCH_PALMS
        fun cost(side: Int, d: Int): Float {
            if (!sides[side].active || d >= readings.size) return Float.NaN
            val p = readings[d].px
            val dd = hypot((p[0] - tracks[side].raw[0]).toDouble(), (p[1] - tracks[side].raw[1]).toDouble()).toFloat()
            return if (dd <= reach[side]) dd else Float.NaN
        }
        // All partial assignments (-1 = skip), scored by (fewest skips, least travel).
        var best = Float.MAX_VALUE
        // Exhaustive search over every pair of (detection or -1), giving (n+1)² candidates. With
        // two readings that is nine.
        for (b0 in -1 until readings.size) for (b1 in -1 until readings.size) {
            // One detection cannot feed both sides. Both sides may skip at once.
            if (b0 >= 0 && b0 == b1) continue
            val c0 = if (b0 < 0) 0f else cost(0, b0)
            val c1 = if (b1 < 0) 0f else cost(1, b1)
            if (c0.isNaN() || c1.isNaN()) continue
            // Each matched detection subtracts a million, so more matches always outrank less
            // travel. One match with zero travel scores -1,000,000, while two matches at 300 px
            // each score -1,999,400 and win.
            val sc = -((if (b0 >= 0) 1 else 0) + (if (b1 >= 0) 1 else 0)) * 1_000_000f + c0 + c1
            if (sc < best) {
                best = sc; chosen[0] = b0; chosen[1] = b1
            }
        }
        for (s in 0..1) if (sides[s].active) {
            val t = tracks[s]
            val b = chosen[s]
            if (b >= 0) {
                readings[b].px.copyInto(t.raw)
                readings[b].world.copyInto(t.world)
                t.handed = readings[b].pLeftScreen
                t.misses = 0; t.holding = false
            } else {
                // Up to four consecutive misses are held. The fifth releases the side.
                t.misses++
                if (t.misses <= 4) t.holding = true // short drop-out: hold, not reset
                else {
                    // The hand is gone — release the side to re-match fresh.
                    sides[s].clear(); t.restart()
                }
            }
        }
        for (b in readings.indices) {
            if (b == chosen[0] || b == chosen[1]) continue
            // SEED: a new hand takes a free slot, but never one on top of the established side.
            val s = when {
                !sides[0].active -> 0
                !sides[1].active -> 1
                else -> break // both sides are taken; ignore the extra detections
            }
            val other = 1 - s
            val px = readings[b].px
            if (sides[other].active && hypot(
                    (px[0] - tracks[other].raw[0]).toDouble(),
                    (px[1] - tracks[other].raw[1]).toDouble()
                ).toFloat() <= max(1f, palmPx(tracks[other].raw)) * SAME_WRIST_PALMS
            ) continue // a genuine hand never sits on top of the established side
            // Refuse any seed whose skeleton sits on the face.
            if (faceBox != null && Hands.faceHandSuspect(px, readings[b].world, faceBox)) { onFace++; continue }
            val sideSt = sides[other]
            val wristU = px[0] / w
            val geoNew = Hands.geoSide(wristU, headU, geoMargin)
            val geoOther = if (sideSt.active) Hands.geoSide(tracks[other].raw[0] / w, headU, geoMargin) else -1
            val fit = Hands.sidesWithNew(
                readings[b].pLeftScreen, geoNew, wristU, headU,
                if (sideSt.active) sideSt.side else -1,
                if (sideSt.active) tracks[other].raw[0] / w else 0.5f, geoOther,
            )
            // If the new hand forces the established side to flip, that side's smoothing and
            // chirality memory no longer apply.
            if (sideSt.active && fit[1] != sideSt.side) {
                sideSt.side = fit[1]; sideSt.contra = 0
                tracks[other].fresh = true; tracks[other].chir.bad = 0; tracks[other].chir.reflecting = false
            }
            val t = tracks[s]
            t.restart(); px.copyInto(t.raw)
            readings[b].world.copyInto(t.world)
            t.handed = readings[b].pLeftScreen
            sides[s].active = true; sides[s].side = fit[0]; sides[s].contra = 0
        }

        // --- SMOOTH + CHIRALITY, per active side ---
        val prevLR = intArrayOf(sides[0].side, sides[1].side)
        // A held side contributes a neutral 0.5, so its stale reading casts no side vote.
        val pLeftScreen = FloatArray(2) { if (tracks[it].holding) 0.5f else tracks[it].handed }
        val geoOf = IntArray(2) { if (sides[it].active) Hands.geoSide(tracks[it].raw[0] / w, headU, geoMargin) else -1 }
        Hands.updateSides(sides, pLeftScreen, geoOf)
        // prevLR is a snapshot from before updateSides. Any side it flips restarts its filters and
        // chirality memory.
        for (s in 0..1) if (sides[s].active && sides[s].side != prevLR[s]) {
            tracks[s].fresh = true; tracks[s].chir.bad = 0; tracks[s].chir.reflecting = false
        }

        val newOut = arrayOf(Hands.HandOut(), Hands.HandOut())
        val outFresh = booleanArrayOf(false, false)
        for (s in 0..1) if (sides[s].active) {
            val t = tracks[s]
            val lr = sides[s].side
            if (t.holding) { // not observed this frame: carry the last verdict, don't re-gate it
                // A carried copy is marked outFresh so its seq is not bumped below.
                if (!t.fresh && outs[lr].valid) { newOut[lr].copyFrom(outs[lr]); outFresh[lr] = true }
                continue
            }
            val chir = Hands.chirality(t.world)
            val g = Hands.chiralityVerdict(chir, lr, geoOf[s], t.chir)
            if (g == Hands.Chir.DROP) {
                // The slot in newOut stays default, so nothing from this hand is published this
                // frame.
                sides[s].clear(); t.restart(); dropped++ // confirmed wrong hand → release, re-match
                continue
            }
            if (g == Hands.Chir.REFLECT) { Hands.reflectDepth(t.world); Hands.reflectDepth(t.raw); reflected++ }
            else if (g == Hands.Chir.REFUSE) refused++

            // One-Euro on this side's own hand — per-coordinate palm-size cutoff, rate from the
            // time since the last smoothed frame (30 when unknown).
            val was = t.fresh
            if (t.fresh) { for (f in t.filters) f.reset(); t.lastT = -1.0; t.fresh = false }
            // This is a rate in frames per second, not an interval. A 33 ms gap gives about 30.
            // The first frame, or a timestamp that does not advance, falls back to 30.
            val rate = if (t.lastT >= 0.0 && tSec > t.lastT) (1.0 / (tSec - t.lastT)).toFloat() else 30f
            t.lastT = tSec
            val palm = max(1f, palmPx(t.raw))
            val out = newOut[lr]
            for (i in 0 until 63) {
                // The cutoff scales as 1/palm, so a larger hand on screen gets a lower cutoff.
                val v = t.filters[i].filter(t.raw[i], rate, 1f / palm)
                // Offset 1 of each triple (y) is divided by height. x and z are divided by width.
                out.img[i] = if (i % 3 == 1) v / h else v / w
            }
            t.world.copyInto(out.world)
            out.presence = 1f
            out.leftProb = t.handed
            out.frame = frame; out.tReadMs = tReadMs; out.w = w; out.h = h
            out.valid = (g == Hands.Chir.USE || g == Hands.Chir.REFLECT)
            if (g == Hands.Chir.HOLD) {
                // A HOLD right after a filter reset cannot reuse the old output, since the
                // identity behind it changed.
                if (!was && outs[lr].valid) { out.copyFrom(outs[lr]); outFresh[lr] = true; held++ }
                else { out.valid = false; refused++ }
            }
        }
        // Stamp the per-hand sequence; a held-over slot keeps its seq so consumers can filter it.
        for (s in 0..1) {
            // The sequence wraps to 0 after 16,777,215. Held-over copies keep the previous seq.
            if (newOut[s].valid && !outFresh[s]) { seq[s] = (seq[s] + 1) % Hands.SEQ_WRAP; newOut[s].seq = seq[s] }
            outs[s].copyFrom(newOut[s])
        }
    }

    private class Track {
        val raw = FloatArray(63)
        val world = FloatArray(63)
        var handed = 0.5f // P(left)
        var fresh = true // identity/chirality changed -> reset the smoothing filters
        var holding = false // this frame's hand was not detected; the last reading is held
        val filters: Array<Hands.OneEuro> = Array(63) { Hands.OneEuro() }
        var lastT = -1.0
        val chir = Hands.ChirState() // live chirality hold/reflect/drop memory
        var misses = 0 // consecutive frames with no detection (hold -> release)

        fun restart() {
            // A side being reset carries no memory into the next hand.
            misses = 0; holding = false
            fresh = true; chir.bad = 0; chir.reflecting = false
        }
    }

    companion object {
        /**
         * A detected hand only re-attaches to an acquired side if it lands within this many palm-sizes
         * of that side's last position.
         */
        const val MATCH_PALMS = 2.5f

        const val PRESENCE = 1.0f

        /**
         * A new detection within `palmPx × SAME_WRIST_PALMS` of an active side's own wrist is not
         * seeded as the other hand.
         */
        const val SAME_WRIST_PALMS = 0.7f
    }
}
