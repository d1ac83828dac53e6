/*
 * Checks the face-reading helpers on fixed inputs, with no camera or network involved. Inputs are
 * either the example scene's landmarks and matrix or hand-built arrays whose expected outputs can
 * be worked out by hand. Each assertion fixes a contract the app relies on: signs of angles, slot
 * positions, timings, and null on unusable input.
 */
package com.solbero.ugokami.facetracking

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.Scene
import kotlin.math.cos
import kotlin.math.sin

/** Reading a face: Place, HeadPose, FaceMath with its geometry, FaceMetering and NativeFrame. */
class FaceRulesTest {
    /**
     * The "scene" property is set before Scene.current() is called, the same property that scene()
     * in Drive.kt sets, so this instance reads the unchanged face file.
     */
    private val scene: Scene = run {
        System.setProperty("scene", "stubs/scenes/face.scene")
        Scene.current()
    }

    /**
     * Builds a 4×4 matrix: identity, with -50 in slot 14 (translation), then rotated by deg about
     * axis 0 (rows/columns 1,2), 1 (2,0) or any other value (0,1). For example, turned(90.0, 2)
     * sets m[0]=0, m[1]=1, m[4]=-1 and m[5]=0.
     */
    private fun turned(deg: Double, axis: Int): FloatArray {
        val c = cos(Math.toRadians(deg)).toFloat()
        val s = sin(Math.toRadians(deg)).toFloat()
        val m = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, -50f, 1f)
        val (a, b) = when (axis) { 0 -> 1 to 2; 1 -> 2 to 0; else -> 0 to 1 }
        m[a * 4 + a] = c; m[a * 4 + b] = s; m[b * 4 + a] = -s; m[b * 4 + b] = c
        return m
    }

    @Test
    fun placeCentresThenLearnsItsBaselineWithHysteresis() {
        val place = Place()
        val out = FloatArray(6)
        // A centred point (240, 320 in a 480×640 frame) gives zero offsets, and the NaN return
        // shows no baseline has been learnt yet.
        assertTrue(place.fill(240f, 320f, 480f, 640f, 0.02f, out).isNaN())
        assertEquals(0f, out[3], 1e-6f)
        assertEquals(0f, out[4], 1e-6f)
        // The corner (0,0) lies 240 and 320 from the centre, and the offsets read 0.75 and 1,
        // which fits each distance divided by 320. A NaN scale still yields offsets.
        place.fill(0f, 0f, 480f, 640f, Float.NaN, out)
        assertEquals(0.75f, out[3])
        assertEquals(1f, out[4])
        // After READY+1 calls in all, one of them with a NaN scale, the return turns finite.
        // out[5] then reads 0 at the learnt 0.02.
        repeat(Place.READY - 2) { place.fill(0f, 0f, 480f, 640f, 0.02f, out) }
        assertTrue(place.fill(0f, 0f, 480f, 640f, 0.02f, out).isFinite())
        assertEquals(0f, out[5])
        // One frame a little nearer is held back; a lasting change goes through, leaning back.
        place.fill(0f, 0f, 480f, 640f, 0.0201f, out)
        assertEquals(0f, out[5])
        var lean = 0f
        // Thirty frames at 0.03 push out[5] past 0.5, and the return reads -1.
        repeat(30) { lean = place.fill(0f, 0f, 480f, 640f, 0.03f, out) }
        assertTrue(out[5] > 0.5f && lean == -1f)
        place.reset()
        assertTrue(place.fill(0f, 0f, 480f, 640f, 0.03f, out).isNaN())
        // Checks that sensorOf undoes upright at every quarter turn, including -90.
        for (turn in listOf(0, 90, 180, 270, -90)) {
            val up = Place.upright(0.2f, 0.7f, 640f, 480f, turn)
            assertArrayEquals(floatArrayOf(0.2f, 0.7f), Place.sensorOf(up[0], up[1], 640f, 480f, turn), 1e-6f)
        }
    }

    @Test
    fun headPoseReadsTheAnglesUprightAndRefusesBadMatrices() {
        val out = FloatArray(6)
        // The angles come out with the opposite sign to the rotation: 20° about axis 1 reads -20
        // in out[0], with every other slot 0.
        assertTrue(HeadPose.fill(turned(20.0, 1), out))
        assertArrayEquals(floatArrayOf(-20f, 0f, 0f, 0f, 0f, 0f), out, 1e-4f)
        assertTrue(HeadPose.fill(turned(15.0, 0), out))
        assertEquals(-15f, out[1], 1e-4f)
        assertTrue(HeadPose.fill(turned(10.0, 2), out))
        assertEquals(-10f, out[2], 1e-4f)
        // The picture's turn moves the roll: a head upright in a picture turned a quarter.
        assertTrue(HeadPose.fill(turned(0.0, 2), out, 90))
        assertEquals(90f, kotlin.math.abs(out[2]), 1e-4f)
        // Translation (20, 0, -30) reads -0.5 in out[3] and 1 in out[5]. The distance is
        // √(20²+30²) = √1300 ≈ 36.06.
        val moved = turned(0.0, 0).also { it[12] = 20f; it[14] = -30f }
        assertTrue(HeadPose.fill(moved, out))
        assertEquals(-0.5f, out[3], 1e-6f)
        assertEquals(1f, out[5], 1e-6f)
        assertEquals(Math.sqrt(1300.0).toFloat(), HeadPose.distance(moved), 1e-4f)
        val m = turned(0.0, 0)
        // For turns of 0 and 360, upright hands back the same instance rather than a copy.
        assertTrue(HeadPose.upright(m, 0) === m)
        assertTrue(HeadPose.upright(m, 360) === m)
        // A zero matrix, a NaN entry and a 12-float array are all refused with false.
        assertEquals(false, HeadPose.fill(FloatArray(16), out))
        assertEquals(false, HeadPose.fill(m.copyOf().also { it[0] = Float.NaN }, out))
        assertEquals(false, HeadPose.fill(FloatArray(12), out))
    }

    @Test
    fun faceMathReadsTheSceneFace() {
        val place = Place()
        // At turn 0 the yaw reads -10, the same value FaceJobTest expects on the wire. irisX sits
        // at 960, the middle of 1920.
        val reading = FaceMath.read(scene.points!!, scene.matrix!!, 1920, 1080, 0, place)!!
        assertEquals(-10f, reading.raw[0], 1e-3f)
        assertArrayEquals(floatArrayOf(0.38f, 0.3f, 0.62f, 0.7f), reading.box, 1e-6f)
        assertTrue(reading.irisPx > 40f)
        assertNotNull(reading.mouth)
        assertNotNull(reading.eyes)
        assertEquals(960f, reading.irisX, 0.01f)
        // 473 landmarks are too few and give null. 474 give a reading but an iris size of 0.
        assertNull(FaceMath.read(scene.points!!.copyOf(473 * 3), scene.matrix!!, 1920, 1080, 0, place))
        assertNull(FaceMath.read(scene.points!!, FloatArray(16), 1920, 1080, 0, place))
        val few = FaceMath.read(scene.points!!.copyOf(474 * 3), scene.matrix!!, 1920, 1080, 0, place)!!
        assertEquals(0f, few.irisPx)
        // Mirroring a 1×1 box flips x only: 0.6 becomes 0.4 and 0.2 becomes 0.8, while y stays the
        // same.
        assertArrayEquals(floatArrayOf(0.4f, 0.2f, 0.8f, 0.6f), FaceMath.mirroredUprightBox(floatArrayOf(0.2f, 0.2f, 0.6f, 0.6f), 1, 1, 0), 1e-6f)
    }

    @Test
    fun mouthAndEyesAreTheSameWhicheverWayUp() {
        // The left corner raised a little: a half smile.
        val p = scene.points!!.copyOf().also { it[291 * 3 + 1] = 0.57f }
        // Returns x and y accessors over p. When flip is true both coordinates become 1−v, which
        // is the face turned a half turn.
        fun at(flip: Boolean) = { i: Int -> if (flip) 1f - p[i * 3] else p[i * 3] } to { i: Int -> if (flip) 1f - p[i * 3 + 1] else p[i * 3 + 1] }
        val (x, y) = at(false)
        val mouth = MouthGeometry.measure(x, y, 100f, 100f)!!
        // Lips 2 apart under a nose 10 long; corners 10 apart under eyes 16 apart; the left one 2 up.
        assertArrayEquals(floatArrayOf(0.2f, 0.625f, 0.2f, 0f), mouth, 2e-3f)
        val (fx, fy) = at(true)
        assertArrayEquals(mouth, MouthGeometry.measure(fx, fy, 100f, 100f)!!, 1e-4f)
        // Every landmark on one point gives null for both measures.
        assertNull(MouthGeometry.measure({ 0.5f }, { 0.5f }, 100f, 100f))
        val eyes = EyeGeometry.measure(x, y, { 0f }, 100f, 100f, null)!!
        assertEquals(0.2f, eyes[0], 1e-4f)
        assertEquals(0.4f, eyes[2], 1e-4f)
        assertEquals(0.5f, eyes[4], 1e-4f)
        assertArrayEquals(eyes, EyeGeometry.measure(fx, fy, { 0f }, 100f, 100f, null)!!, 1e-4f)
        assertNull(EyeGeometry.measure({ 0.5f }, { 0.5f }, { 0f }, 100f, 100f, null))
    }

    @Test
    fun faceFrameNormalsAndTurns() {
        assertNull(FaceFrame.normalFromMatrix(FloatArray(15)))
        assertNull(FaceFrame.normalFromMatrix(FloatArray(16)))
        // The identity with slot 14 cleared gives the normal (0,0,-1).
        assertArrayEquals(floatArrayOf(0f, 0f, -1f), FaceFrame.normalFromMatrix(turned(0.0, 0).also { it[14] = 0f })!!, 1e-6f)
        val x = floatArrayOf(1f, 2f, 3f)
        // Turning +z onto -z is a half turn about x, so (1,2,3) becomes (1,-2,-3). Turning x onto
        // y is a quarter turn about z, giving (-2,1,3).
        assertArrayEquals(floatArrayOf(1f, -2f, -3f), FaceFrame.turnOnto(x, floatArrayOf(0f, 0f, 1f), floatArrayOf(0f, 0f, -1f)), 1e-6f)
        assertArrayEquals(floatArrayOf(-2f, 1f, 3f), FaceFrame.turnOnto(x, floatArrayOf(1f, 0f, 0f), floatArrayOf(0f, 1f, 0f)), 1e-5f)
    }

    @Test
    fun meteringFollowsAMovingFaceAtMostOnceASecondAndLetsGo() {
        val m = FaceMetering()
        // The box (0.4,0.3,0.6,0.6) is metered at its centre (0.5, 0.45) with size 0.3, its larger
        // side.
        val first = m.decide(floatArrayOf(0.4f, 0.3f, 0.6f, 0.6f), 0) as FaceMetering.Action.Meter
        assertArrayEquals(floatArrayOf(0.5f, 0.45f, 0.3f), floatArrayOf(first.x, first.y, first.size), 1e-6f)
        // At 2000 ms a 0.05 shift is not acted on. At 2500 ms a shift to 0.7 is metered.
        assertNull(m.decide(floatArrayOf(0.45f, 0.3f, 0.65f, 0.6f), 2000))
        assertEquals(0.7f, (m.decide(floatArrayOf(0.6f, 0.3f, 0.8f, 0.6f), 2500) as FaceMetering.Action.Meter).x, 1e-6f)
        // At 3000 ms a move only 500 ms after the last meter waits. At 3500 ms, a full second
        // later, it goes out.
        assertNull(m.decide(floatArrayOf(0.2f, 0.3f, 0.4f, 0.6f), 3000))
        assertEquals(0.3f, (m.decide(floatArrayOf(0.2f, 0.3f, 0.4f, 0.6f), 3500) as FaceMetering.Action.Meter).x, 1e-6f)
        // A zero-sized box still gets a meter, with size 0.05.
        assertEquals(FaceMetering.Action.Meter(0.5f, 0.5f, 0.05f), FaceMetering().decide(floatArrayOf(0.5f, 0.5f, 0.5f, 0.5f), 0))
        // The face was last seen at 3500 ms. The metering is kept at exactly 3000 ms without a
        // face, cancelled 1 ms later, and not cancelled again.
        assertNull(m.decide(null, 6500))
        assertEquals(FaceMetering.Action.Cancel, m.decide(null, 6501))
        assertNull(m.decide(null, 9000))
        // 7000 ms is 499 ms after the cancel and 7501 ms is 1000 ms after it. This fits the cancel
        // counting toward the once-a-second limit.
        assertNull(m.decide(floatArrayOf(0.2f, 0.3f, 0.4f, 0.6f), 7000))
        assertNotNull(m.decide(floatArrayOf(0.2f, 0.3f, 0.4f, 0.6f), 7501))
    }

    @Test
    fun nativeOutputIsReadAtItsSlots() {
        val out = FloatArray(NativeFrame.OUT_SIZE)
        // All-zero output gives null.
        assertNull(NativeFrame.read(out, 1920, 1080, 0, Place()))
        out[0] = 1f; out[1] = 10f; out[2] = -5f
        out[9] = 1920f; out[10] = 1080f
        // The box is given in pixels as x, y, w, h. (960,108,480,540) on 1920×1080 gives (0.5,
        // 0.1, 0.75, 0.6).
        out[11] = 960f; out[12] = 108f; out[13] = 480f; out[14] = 540f
        out[15] = -1f
        out[26 + 24] = 2f; out[27 + 24] = Float.NaN
        val r = NativeFrame.read(out, 1920, 1080, 0, Place())!!
        // Yaw and pitch come out with their signs flipped. The shape value of 2 reads 1 and NaN
        // reads 0.
        assertEquals(-10f, r.raw[0]); assertEquals(5f, r.raw[1])
        assertEquals(1f, r.raw[jawIndex()])
        assertEquals(0f, r.raw[jawIndex() + 1])
        assertNull(r.mouth); assertNull(r.eyes)
        // With -1 in slot 15, irisX reads 1200, which is the box's centre, 960+480/2.
        assertEquals(1200f, r.irisX); assertEquals(0f, r.irisPx)
        assertArrayEquals(floatArrayOf(0.5f, 0.1f, 0.75f, 0.6f), r.box, 1e-6f)
        // At a quarter turn the box's corners are turned back onto the sensor.
        out[9] = 1080f; out[10] = 1920f
        out[11] = 108f; out[12] = 960f; out[13] = 540f; out[14] = 480f
        val turned = NativeFrame.read(out, 1920, 1080, 90, Place())!!
        assertArrayEquals(floatArrayOf(0.5f, 0.4f, 0.75f, 0.9f), turned.box, 1e-6f)
        out[1] = Float.NaN
        assertNull(NativeFrame.read(out, 1920, 1080, 0, Place()))

        out[142] = 548f; out[143] = 0f; out[144] = 2000f
        // Slot k of the byte array is filled with k, so the first byte of a blob shows which slot
        // it came from.
        val blobs = ByteArray(NativeFrame.BLOB_SLOT * 3) { (it / NativeFrame.BLOB_SLOT).toByte() }
        // With 2000 in slot 144, mask 0xf lets only hand_l out. With 400, mask 0x9 lets pose out,
        // and pose is read from slot 2.
        assertEquals(listOf("hand_l"), NativeFrame.blobs(0xf, out, blobs).map { it.first })
        out[144] = 400f
        assertEquals(listOf("pose"), NativeFrame.blobs(0x9, out, blobs).map { it.first })
        assertEquals(2, NativeFrame.blobs(0x8, out, blobs)[0].second[0].toInt())
        // A byte array too short for the slots gives no blobs.
        assertTrue(NativeFrame.blobs(0xf, out, ByteArray(100)).isEmpty())
        out[140] = 1f; out[150] = 3f; out[192 + 41] = 7f
        // Each hand's points are gated by a flag in slot 140 or 141. The points start at slot 150
        // for hand 0 and at 192 for hand 1, which is 42 floats, 21 x/y pairs, per hand.
        assertEquals(3f, NativeFrame.handPoints(out, 0)!![0])
        assertNull(NativeFrame.handPoints(out, 1))
        out[141] = 1f
        assertEquals(7f, NativeFrame.handPoints(out, 1)!![41])
        val into = FloatArray(4)
        // The points are written into the given array, which is also returned. (960,540) on
        // 1920×1080 becomes (0.5,0.5), and the fifth input float is left out.
        assertTrue(NativeFrame.sensorPoints(floatArrayOf(960f, 540f, 0f, 0f, 9f), 1920, 1080, 0, into) === into)
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, 0f, 0f), into, 1e-6f)
    }

    private fun jawIndex() = Channels.indexOfShape("jawOpen")
}
