/*
 * Drives the app's screen to check the native tracking engine, with a peer receiving what the app
 * sends. The start helper switches the engine to native, types the address and taps start. Each
 * test then waits on screen texts and on the frames the peer gets. The first test goes in order
 * through compute choices, face values, hand blobs and a calibration reply. The second leaves the
 * engine without its model, so it must hand over to MediaPipe.
 */
package com.solbero.ugokami.facetracking

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Face and hands on the native engine, and the fall-back to MediaPipe. */
class NativeJobTest : JobTest() {
    /**
     * One tap must land on the native engine; this check stops the test here if the order of
     * engines changes.
     */
    private fun start() {
        scene()
        app.tap(R.id.tracker_engine)
        assertEquals(app.activity.getString(R.string.engine_native), app.text(R.id.tracker_engine))
        app.type(R.id.pc_address, PC)
        app.tap(R.id.start)
    }

    @Test
    fun nativeEngineTracksFaceAndHands() {
        assertEquals(app.activity.getString(R.string.compute_mediapipe), app.text(R.id.compute))
        start()
        // Before start the compute button shows MediaPipe; choosing the native engine turns it to
        // auto.
        assertEquals(app.activity.getString(R.string.compute_auto), app.text(R.id.compute))
        assertEquals(app.activity.getString(R.string.engine_native_on), app.text(R.id.engine))
        assertTrue(app.until { app.text(R.id.detail).startsWith("stand-in engine: face detector cpu") })
        // Each compute choice reaches the engine's settings.
        repeat(3) { app.tap(R.id.compute) }
        // Three taps from auto end on NNAPI, and the hand detector in the detail line must follow
        // that choice.
        assertEquals(app.activity.getString(R.string.compute_nnapi), app.text(R.id.compute))
        assertTrue(app.text(R.id.detail), app.until { app.text(R.id.detail).contains("hand detector nnapi") })

        val face = peer.frame(app) { it.containsKey("/vt/body_lean_y") }!!
        assertEquals(-10f, face["/vt/head_yaw"]!![0] as Float, 1e-4f)
        assertEquals(0.3f, face["/vt/arkit/jawOpen"]!![0] as Float, 1e-6f)
        assertEquals(0.15f, face["/vt/lip_gap"]!![0] as Float, 1e-6f)
        assertEquals(0.35f, face["/vt/brow_outer_r"]!![0] as Float, 1e-6f)
        assertTrue((face["/vt/camera_fov"]!![0] as String).endsWith("\"calibrate\": true}"))

        app.tap(R.id.hands)
        val hands = peer.frame(app) { it.containsKey("/vt/hand_l") }!!
        assertEquals(Hands.BLOB_BYTES, (hands["/vt/hand_l"]!![0] as ByteArray).size)
        assertEquals(Wire.POSE_BYTES, (hands["/vt/pose"]!![0] as ByteArray).size)
        assertTrue(app.until { app.text(R.id.hands_state).startsWith("Hands: native") })

        // The arguments are step name, value and id; the reply echoes the step, gives the value to
        // three places and adds a zoom of 1.00.
        peer.send("/vt/calibrate", "start", 0.5f, 3)
        val reply = peer.frame(app) { it.containsKey("/vt/calibration") }!!["/vt/calibration"]!![0]
        assertEquals("{\"step\":\"start\",\"ok\":true,\"value\":0.500,\"zoom\":1.00}", reply)
        assertTrue(app.until(speed = 10) { app.text(R.id.perf).contains("(native, every frame read)") })
    }

    @Test
    fun failingEngineFallsBackToMediaPipe() {
        // A models folder marked complete but empty: the engine refuses to start.
        val version = app.activity.packageManager.getPackageInfo(app.activity.packageName, 0).longVersionCode
        // The folder name and the .complete marker both carry the long version code, so the app
        // takes the folder as ready and only then finds face_detector.onnx missing.
        File(app.activity.filesDir, "models-$version").apply { mkdirs() }.resolve(".complete").writeText("$version")
        start()
        val fellBack = app.activity.getString(R.string.engine_fell_back, "missing model face_detector.onnx")
        assertTrue(app.text(R.id.engine), app.until { app.text(R.id.engine).startsWith(fellBack) })
        assertEquals(app.activity.getString(R.string.engine_mediapipe), app.text(R.id.tracker_engine))
        assertTrue(app.until { app.text(R.id.engine) == fellBack + "\n" + app.activity.getString(R.string.engine_cpu) })
        assertNotNull(peer.frame(app) { it.containsKey("/vt/head_yaw") })
    }
}
