/*
 * Checks the hand-tracking rules on fixed inputs. A flat hand is built once in metres and placed
 * as pixels wherever a test needs it. Each assertion works through a counted sequence of feeds or
 * frames to fix when a verdict flips, when it holds, and when output stops.
 */
package com.solbero.ugokami.facetracking

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Tracking hands: Pace, HandCadence, Hands, HandSides, HandFrame and HandPipeline. */
class HandRulesTest {
    /** A flat hand, 21 world points in metres, the palm 9 cm long, wrist at the origin. */
    private val world = FloatArray(63).also { w ->
        val pts = listOf(0f to 0f, -0.025f to -0.02f, -0.045f to -0.035f, -0.06f to -0.05f, -0.07f to -0.065f) +
            listOf(-0.025f, 0f, 0.02f, 0.04f).flatMap { x -> listOf(0f, 0.03f, 0.05f, 0.065f).map { x to -0.085f - it } }
        // z is left at 0, so the hand lies flat. The first five points are the wrist and thumb;
        // then come four fingers of four joints each, at x -0.025 to 0.04, running from y -0.085
        // down to -0.15.
        pts.forEachIndexed { i, (x, y) -> w[i * 3] = x; w[i * 3 + 1] = y }
    }

    /** The same hand in picture pixels, wrist at ([x], [y]). */
    private fun pixels(x: Float, y: Float) = FloatArray(63) { if (it % 3 == 0) x + world[it] * 1000 else if (it % 3 == 1) y + world[it] * 1000 else 0f }

    @Test
    fun paceSaysOnceWhenTheMedianIsSlow() {
        val pace = Pace(40, 4)
        // No verdict comes before four samples. The fourth sample, 50, gives the sorted samples
        // 10,50,50,50, a slow median, and true.
        assertFalse(listOf(50L, 50L, 10L).any(pace::feed))
        assertTrue(pace.feed(50))
        // The slow verdict is reported once and stays silent until reset.
        assertFalse(pace.feed(50))
        pace.reset()
        assertFalse(listOf(10L, 10L, 10L, 50L).any(pace::feed))
        assertTrue(pace.feed(50))
    }

    @Test
    fun cadenceWidensAndNarrowsOncePerWindow() {
        val c = HandCadence(window = 3, maxStride = 3)
        c.reset(9)
        // A base of 9 is capped at maxStride 3.
        assertEquals(3, c.base)
        c.reset(1)
        repeat(2) { c.feedFace(100) }
        // The stride widens by one only after a full window of 3 faces. Once it reaches maxStride
        // 3 it is exhausted, and a hand frame is due only on multiples of 3.
        assertEquals(1, c.stride)
        c.feedFace(100)
        assertEquals(2, c.stride)
        repeat(6) { c.feedFace(100) }
        assertEquals(3, c.stride)
        assertTrue(c.exhausted)
        assertTrue(c.due(6) && !c.due(7))
        // Feeding 35 keeps the stride; feeding 5 narrows it back to 1 over three windows.
        repeat(3) { c.feedFace(35) }
        assertEquals(3, c.stride)
        repeat(9) { c.feedFace(5) }
        assertEquals(1, c.stride)
    }

    @Test
    fun chiralityVerdictsHoldRefuseDropAndReflect() {
        val st = Hands.ChirState()
        assertEquals(Hands.Chir.USE, Hands.chiralityVerdict(0.5f, 1, -1, st))
        val bad = List(9) { Hands.chiralityVerdict(0.5f, 0, -1, st) }
        // After nine bad verdicts for side 0 the sequence is 3 HOLD, then 4 REFUSE, then one DROP,
        // after which it starts again at HOLD.
        assertEquals(List(3) { Hands.Chir.HOLD } + List(4) { Hands.Chir.REFUSE } + Hands.Chir.DROP + Hands.Chir.HOLD, bad)
        val r = Hands.ChirState()
        assertEquals(Hands.Chir.REFLECT, Hands.chiralityVerdict(0.5f, 0, 0, r))
        assertEquals(Hands.Chir.REFLECT, Hands.chiralityVerdict(0f, 0, -1, r))
        assertEquals(Hands.Chir.USE, Hands.chiralityVerdict(0f, 0, 1, r))
        // Once a verdict of USE comes in, the reflecting state is cleared.
        assertFalse(r.reflecting)
        assertTrue(Hands.chiralityOk(-0.06f, 1) && !Hands.chiralityOk(0.07f, 0))
        // With every z at 0 the hand has no chirality. Bending the tips gives it some, and
        // reflectDepth flips its sign.
        assertEquals(0f, Hands.chirality(world), 1e-6f)
        val bent = world.copyOf().also { for (tip in intArrayOf(4, 8, 12, 16, 20)) it[tip * 3 + 2] = -0.03f }
        val reflected = bent.copyOf().also { Hands.reflectDepth(it) }
        assertEquals(-Hands.chirality(bent), Hands.chirality(reflected), 1e-6f)
        assertTrue(kotlin.math.abs(Hands.chirality(bent)) > Hands.CHIR_FLAT)
    }

    @Test
    fun sidesComeFromGeometryThenTheScreenThenTheWrist() {
        // A value near 0.5, or a second argument of -1, gives side -1, meaning undecided.
        assertEquals(0, Hands.geoSide(0.3f, 0.5f))
        assertEquals(-1, Hands.geoSide(0.52f, 0.5f))
        assertEquals(-1, Hands.geoSide(0.3f, -1f))
        assertEquals(1, Hands.sideForNew(0.9f, 1, 0.3f, 0.5f, -1))
        assertEquals(1, Hands.sideForNew(0.9f, -1, 0.3f, 0.5f, 0))
        assertEquals(0, Hands.sideForNew(0.5f, -1, 0.3f, -1f, -1))
        assertEquals(1, Hands.sideForNew(0.3f, -1, 0.1f, 0.5f, -1))
        assertArrayEquals(intArrayOf(0, 1), Hands.sidesWithNew(0.5f, 0, 0.2f, 0.5f, 0, 0.35f, -1))
        assertArrayEquals(intArrayOf(1, 0), Hands.sidesWithNew(0.5f, 0, 0.4f, 0.5f, 0, 0.35f, 0))
        val s = arrayOf(Hands.SideState(true, 0), Hands.SideState(true, 1))
        // Sides only swap after SIDE_FRAMES agreeing frames; one frame fewer leaves side 0 in
        // place.
        repeat(Hands.SIDE_FRAMES - 1) { Hands.updateSides(s, floatArrayOf(0.1f, 0.9f), intArrayOf(1, 0)) }
        assertEquals(0, s[0].side)
        Hands.updateSides(s, floatArrayOf(0.1f, 0.9f), intArrayOf(1, 0))
        assertEquals(listOf(1, 0), s.map { it.side })
        val lone = arrayOf(Hands.SideState(true, 0), Hands.SideState())
        // A lone hand at x 0.1 with no geometric side settles on side 1.
        repeat(Hands.SIDE_FRAMES) { Hands.updateSides(lone, floatArrayOf(0.1f, 0.5f), intArrayOf(-1, -1)) }
        assertEquals(1, lone[0].side)
    }

    @Test
    fun handShapeFaceOverlapAndIris() {
        assertTrue(Hands.handShapePlausible(world))
        assertFalse(Hands.handShapePlausible(FloatArray(63)))
        assertFalse(Hands.handShapePlausible(world.copyOf().also { it[20 * 3 + 1] = -1f }))
        // The points alternate over the corners of the square 0.4–0.6. The face box
        // (0.5,0.3,0.4,0.4) spans 0.5–0.9 by 0.3–0.7, so it covers 0.1×0.2 of the hand's 0.2×0.2:
        // an overlap of 0.5.
        val square = FloatArray(63) { if (it % 3 == 0) 0.4f + (it / 3 % 2) * 0.2f else if (it % 3 == 1) 0.4f + (it / 3 / 2 % 2) * 0.2f else 0f }
        assertEquals(0.5f, Hands.faceOverlap(square, floatArrayOf(0.5f, 0.3f, 0.4f, 0.4f)), 1e-5f)
        // A single NaN point makes the overlap 0.
        assertEquals(0f, Hands.faceOverlap(square.copyOf().also { it[0] = Float.NaN }, floatArrayOf(0.5f, 0.3f, 0.4f, 0.4f)))
        // A hand filling the face box is suspect only when its world shape is implausible.
        assertTrue(Hands.faceHandSuspect(square, FloatArray(63), floatArrayOf(0.4f, 0.4f, 0.2f, 0.2f)))
        assertFalse(Hands.faceHandSuspect(square, world, floatArrayOf(0.4f, 0.4f, 0.2f, 0.2f)))
        val ring = FloatArray(478 * 2)
        // Each iris ring has four points after its centre, at x ±5 and y ±3. irisPx reads 10, the
        // span from -5 to 5.
        for (c in intArrayOf(Hands.IRIS_L, Hands.IRIS_R)) for (k in 0..3) {
            ring[(c + 1 + k) * 2] = if (k == 0) 5f else if (k == 2) -5f else 0f
            ring[(c + 1 + k) * 2 + 1] = if (k == 1) 3f else if (k == 3) -3f else 0f
        }
        assertEquals(10f, Hands.irisPx({ ring[it * 2] }, { ring[it * 2 + 1] }), 1e-6f)
    }

    @Test
    fun filtersAndHeadHistory() {
        val f = Hands.OneEuro()
        // The first sample passes through unchanged, and so does the first sample after a reset.
        assertEquals(5f, f.filter(5f, 30f, 1f))
        val next = f.filter(6f, 30f, 1f)
        assertTrue(next > 5f && next < 6f)
        f.reset()
        assertEquals(9f, f.filter(9f, 30f, 1f))
        // With the standard one-euro formula, τ = 1/(2π·1) ≈ 0.159 and Te = 1/30. alpha =
        // 1/(1+τ/Te) ≈ 0.173.
        assertEquals(0.173f, Hands.OneEuro.alpha(30f, 1f), 1e-3f)
        val pitch = Hands.PitchNeutral()
        // NaN is skipped, so 10 and 20 give 15. The sent value is capped at PITCH_MAX_DEG.
        pitch.feed(10f); pitch.feed(Float.NaN); pitch.feed(20f)
        assertEquals(15f, pitch.value)
        repeat(100) { pitch.feed(40f) }
        assertEquals(Hands.PITCH_MAX_DEG, pitch.sent())
        val h = Hands.HeadHistory()
        assertNull(h.forFrame(1))
        for (frame in 1L..10L) h.push(Hands.HeadAnchor(frame * 10))
        // forFrame returns the newest anchor at or before the frame asked for. When none is that
        // old, as for frame 5, it returns the newest of all, 100. When the history is empty it
        // returns null.
        assertEquals(50L, h.forFrame(55)!!.frame)
        assertEquals(30L, h.forFrame(30)!!.frame)
        assertEquals(100L, h.forFrame(5)!!.frame)
    }

    @Test
    fun blobsGoOutOnlyForFreshValidHandsNearAFace() {
        val heads = Hands.HeadHistory().apply { push(Hands.HeadAnchor(1, 0.5f, 0.4f, 0.6f, 3f)) }
        val out = arrayOf(Hands.HandOut(), Hands.HandOut().apply {
            // seq is 2²⁴+1, the first integer a Float can't hold exactly. The header's first float
            // reads 1.
            valid = true; seq = 16_777_217; frame = 1; tReadMs = 1000; presence = 2f; leftProb = 0.2f; w = 640; h = 480
            world.copyInto(this.world)
        })
        val blobs = Hands.packetBlobs(true, 0.0, true, out, 1100, heads)
        assertEquals(listOf("hand_r"), blobs.map { it.first })
        val f = ByteBuffer.wrap(blobs[0].second).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        assertEquals(Hands.BLOB_FLOATS, f.limit())
        // The header includes leftProb 0.2, the anchor's 0.5, 0.4 and 0.6, and the 640×480 size.
        // Floats 134–136 include the age of 100 ms (1100−1000) and the anchor's 3.
        assertArrayEquals(floatArrayOf(1f, 1f, 0.2f, 0.5f, 0.4f, 0.6f, 640f, 480f), FloatArray(8) { f.get(it) }, 0f)
        assertArrayEquals(floatArrayOf(1f, 100f, 3f), FloatArray(3) { f.get(134 + it) }, 0f)
        // When the first flag is false, the double decides: 400 still sends and 500 sends nothing.
        // Also nothing is sent when the third flag is false, at an age of 251 ms, with no head
        // anchor, or with a non-finite image value.
        assertTrue(Hands.packetBlobs(false, 400.0, true, out, 1100, heads).isNotEmpty())
        assertTrue(Hands.packetBlobs(false, 500.0, true, out, 1100, heads).isEmpty())
        assertTrue(Hands.packetBlobs(false, 0.0, false, out, 1100, heads).isEmpty())
        assertTrue(Hands.packetBlobs(true, 0.0, true, out, 1251, heads).isEmpty())
        assertTrue(Hands.packetBlobs(true, 0.0, true, out, 1100, Hands.HeadHistory()).isEmpty())
        out[1].img[5] = Float.POSITIVE_INFINITY
        assertTrue(Hands.packetBlobs(true, 0.0, true, out, 1100, heads).isEmpty())
    }

    @Test
    fun sidesSeedFollowHoldAndLetGo() {
        val sides = HandSides()
        fun frame(n: Long, vararg at: Pair<Float, Float>) =
            sides.process(at.map { HandSides.Reading(pixels(it.first, it.second), world, 0.5f) }, n, n * 33, n / 30.0, 640, 480, 0.5f)
        frame(1, 100f to 300f)
        assertTrue(sides.sides[0].active)
        val slot = sides.outs.indexOfFirst { it.valid }
        assertEquals(0, slot)
        assertEquals(100f / 640, sides.outs[slot].img[0], 1e-6f)
        assertEquals(1, sides.outs[slot].seq)
        frame(2, 110f to 300f, 500f to 300f)
        // The image x lags behind the new 110 px, which shows smoothing.
        assertTrue(sides.outs[0].img[0] < 110f / 640)
        assertEquals(listOf(0, 1), sides.sides.map { it.side })
        assertTrue(sides.outs[1].valid)
        // Gone for four frames the hands are held, then let go.
        repeat(4) { frame(3L + it) }
        // For four missed frames the hand is held, but seq stays at 2 so no new output goes out.
        // The fifth missed frame lets it go.
        assertTrue(sides.outs[0].valid && sides.sides[0].active)
        assertEquals(2, sides.outs[0].seq)
        frame(7)
        assertFalse(sides.sides[0].active || sides.outs[0].valid)
        // A hand lying over the face, of no plausible shape, is not taken.
        sides.process(listOf(HandSides.Reading(pixels(300f, 200f), FloatArray(63), 0.5f)), 8, 0, 8 / 30.0, 640, 480, 0.5f,
            floatArrayOf(0f, 0f, 640f, 480f))
        // The face box covers the whole picture and the world shape is all zeros, so the hand is
        // counted on the face.
        assertEquals(1, sides.onFace)
    }

    @Test
    fun handFrameTurnsAndMirrorsIntoTheUprightPicture() {
        // The long side becomes 1280 and the turn swaps the sides. 640×480 is not enlarged.
        assertArrayEquals(intArrayOf(1280, 720), HandFrame.size(1920, 1080, 0))
        assertArrayEquals(intArrayOf(960, 1280), HandFrame.size(4000, 3000, -270))
        assertArrayEquals(intArrayOf(480, 640), HandFrame.size(640, 480, 90))
        for (turn in listOf(0, 90, 180, 270)) {
            val size = HandFrame.size(640, 480, turn)
            val m = HandFrame.matrix(640, 480, turn, size[0], size[1])
            val x = 100f; val y = 50f
            val up = Place.upright(x / 640, y / 480, 640f, 480f, turn)
            // Applies the 2×3 matrix to sensor pixel (100,50) and checks it gives x = up[2]−up[0]
            // and y = up[1] from Place.upright.
            assertEquals("turn $turn", up[2] - up[0], m[0] * x + m[1] * y + m[2], 1e-3f)
            assertEquals("turn $turn", up[1], m[3] * x + m[4] * y + m[5], 1e-3f)
        }
    }

    @Test
    fun pipelineTakesHandsOnlyWhileActiveAndWithAFace() {
        val p = HandPipeline()
        val hand = listOf(HandSides.Reading(pixels(100f, 300f), world, 0.5f))
        p.face(1, 0.5f, 0.5f, 0.4f, 500f, 0f, 0)
        p.hands(hand, 1, 0, 640, 480, 0)
        // While inactive, hands give no points and no blobs.
        assertTrue(p.blobs(true, 0).isEmpty())
        assertNull(p.points()[0])
        p.setActive(true)
        p.face(1, 0.5f, 0.5f, 20f, 500f, 5f, 0)
        p.hands(hand, 1, 0, 640, 480, 0)
        assertNotNull(p.points()[0])
        assertEquals(100f / 640, p.points()[0]!![0], 1e-6f)
        assertEquals(listOf("hand_l"), p.blobs(true, 10).map { it.first })
        // The face's pitch of 5 becomes the neutral pitch after one sample. recentre clears both
        // values.
        assertEquals(5f to 1, p.neutralPitch())
        p.recentre()
        assertEquals(0f to 0, p.neutralPitch())
        assertTrue(p.blobs(false, 600).isEmpty())
        p.setActive(false)
        assertTrue(p.blobs(true, 10).isEmpty())
        p.reset()
        p.setActive(true)
        // After a reset, hands with no face since produce nothing, and counts()[4] reads 0.
        p.hands(hand, 2, 0, 640, 480, 0)
        assertTrue(p.blobs(true, 10).isEmpty())
        assertEquals(0, p.counts()[4])
    }
}
