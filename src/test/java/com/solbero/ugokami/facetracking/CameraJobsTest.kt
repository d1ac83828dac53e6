package com.solbero.ugokami.facetracking

import androidx.camera.core.FrontCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The jobs the camera takes part in: zoom, frame rate, face metering and field of view. */
class CameraJobsTest : JobTest() {
    @Test
    fun fieldOfViewComesFromTheCamera() {
        started()
        // 2.2 mm over a 4.6 mm wide, 4000 px sensor, seen through a 1920x1080 crop: 92.5°.
        assertTrue(fovLine()!!.startsWith("{\"hfov\": 92.5, \"source\": \"driver\", \"width\": 1920, \"height\": 1080, \"driver\": 92.5, \"zoom\": 1.00"))
    }

    @Test
    fun zoomSliderZoomsTheCamera() {
        started()
        assertTrue(app.until { app.text(R.id.zoom_label) == app.activity.getString(R.string.zoom, "1.00") })
        app.drag(R.id.zoom, 1f)
        assertTrue(app.text(R.id.zoom_label), app.until { app.text(R.id.zoom_label) == app.activity.getString(R.string.zoom, "4.00") })
        assertEquals(4f, FrontCamera.device.zoomState.value!!.zoomRatio, 1e-6f)
        // Four times the focal length: 29.3° across.
        assertNotNull(fovLine("{\"hfov\": 29.3"))
    }

    @Test
    fun frameRateAutoAsksForTheFastestRange() {
        started()
        app.tap(R.id.frame_rate)
        assertEquals(app.activity.getString(R.string.frame_rate_auto), app.text(R.id.frame_rate))
        assertTrue(app.until(speed = 10) { app.text(R.id.perf).contains("(asked 1920x1080, 24-60)") })
        app.tap(R.id.frame_rate)
        assertTrue(app.until(speed = 10) { app.text(R.id.perf).contains("(asked 1920x1080, 30-30)") })
    }

    @Test
    fun meteringFollowsTheFaceAfterARebindAndIsCancelledWhenItGoes() {
        val scene = started()
        assertTrue(app.until { FrontCamera.device.metering != null })
        val point = FrontCamera.device.metering!!.meteringPointsAe.single()
        assertEquals(0.5f, point.x, 0.01f)
        assertEquals(0.5f, point.y, 0.01f)
        // A new binding holds no metering: the face, still in view, is metered again.
        val before = FrontCamera.device.metering
        app.tap(R.id.frame_rate)
        assertTrue(app.until { FrontCamera.device.metering.let { it != null && it !== before } })
        scene.writeText("")
        assertTrue(app.until(speed = 10) { FrontCamera.device.metering == null })
    }
}
