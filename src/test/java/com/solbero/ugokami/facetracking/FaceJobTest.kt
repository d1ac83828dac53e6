package com.solbero.ugokami.facetracking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A face on MediaPipe, weighted and sent; and what happens when it goes. */
class FaceJobTest : JobTest() {
    @Test
    fun faceGoesOutWeighted() {
        val scene = started()
        val yaw = peer.next("/vt/head_yaw", drive = app)
        assertNotNull(yaw)
        assertEquals(-10f, yaw!![0] as Float, 0.5f)
        assertEquals(0.3f, peer.next("/vt/arkit/jawOpen", drive = app)!![0] as Float, 1e-6f)
        assertNotNull(peer.next("/vt/lip_gap", drive = app))
        assertNotNull(peer.next("/vt/eye_gap_l", drive = app))
        val fov = peer.next("/vt/camera_fov", drive = app)!![0] as String
        assertTrue(fov, fov.contains("\"source\": \"driver\""))
        val commit = peer.next("/vt/frame", drive = app)!!
        assertEquals(3, commit.size)
        // Gone from the scene, the face goes out as none.
        scene.writeText("")
        assertEquals(0, peer.next("/vt/face", drive = app)!![0])
    }
}
