/*
 * Checks the screen's own controls on a running app: the hands switch, the weights page, rotation,
 * the points overlay, the dim cover and the perf line. Each test taps a control and then checks
 * views, stored preferences or what the peer receives. All but the dim test start sending first.
 */
package com.solbero.ugokami.facetracking

import android.content.Context
import android.view.View
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** The jobs of the screen itself: hands, the weights page, rotation, points, dim and perf. */
class ScreenJobsTest : JobTest() {
    @Test
    fun handsSwitchSendsHandBlobs() {
        started()
        assertEquals("", app.text(R.id.hands_state))
        app.tap(R.id.hands)
        // Turning hands on shows the GPU state, and a hand blob of Hands.BLOB_BYTES reaches the
        // peer.
        assertTrue(app.text(R.id.hands_state), app.until { app.text(R.id.hands_state) == app.activity.getString(R.string.hands_gpu, 0) })
        val frame = peer.frame(app) { it.containsKey("/vt/hand_l") || it.containsKey("/vt/hand_r") }!!
        val blob = (frame["/vt/hand_l"] ?: frame["/vt/hand_r"])!![0] as ByteArray
        assertEquals(Hands.BLOB_BYTES, blob.size)
    }

    @Test
    fun weightsPageChangesKeepsAndResets() {
        started()
        app.tap(R.id.weights)
        assertEquals(View.GONE, app.view(R.id.main_page).visibility)
        assertEquals(View.VISIBLE, app.view(R.id.weights_page).visibility)
        val list = app.view(R.id.weights_list) as android.widget.LinearLayout
        // The list holds two children for each channel group.
        assertEquals(Channels.Group.values().size * 2, list.childCount)
        // The head group's first row: yaw's weight slider, dragged to the end: 10.
        val yawRow = (list.getChildAt(1) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
        val sliders = ArrayList<SeekBar>()
        fun collect(v: View) {
            if (v is SeekBar) sliders += v else if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(yawRow)
        // A fresh id lets app.drag, which finds views by id, reach this slider.
        sliders[0].id = View.generateViewId()
        peer.messages.clear()
        // Dragged to the end, the weight is 10; it is stored at once and sent to the peer as the
        // first value after the revision.
        app.drag(sliders[0].id, 1f)
        val prefs = app.activity.getSharedPreferences("weights", Context.MODE_PRIVATE)
        assertEquals(10f, prefs.getFloat(Weights.weightKey("head_yaw"), 0f), 1e-6f)
        val table = peer.next("/ugokami/weights", drive = app)!!
        assertEquals(10f, table[1] as Float, 1e-6f)
        app.tap(R.id.reset)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        // Reset asks first; only the dialog's positive button restores the default weight and
        // moves the slider back to 20.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        assertEquals(Weights.DEFAULT_WEIGHT, prefs.getFloat(Weights.weightKey("head_yaw"), 0f), 1e-6f)
        assertEquals(20, sliders[0].progress)
        app.tap(R.id.back)
        assertEquals(View.VISIBLE, app.view(R.id.main_page).visibility)
    }

    @Test
    fun rotationCyclesAndFollowsThePhone() {
        started()
        assertNotNull(fovLine("\"width\": 1920, \"height\": 1080"))
        app.tap(R.id.rotate)
        // The first tap leaves auto for 0°, and the next gives 90° and swaps width and height in
        // the report. Three more taps pass 180° and 270° and come back to auto.
        assertEquals(app.activity.getString(R.string.rotate_fixed, "0°"), app.text(R.id.rotate))
        app.tap(R.id.rotate)
        assertEquals(app.activity.getString(R.string.rotate_fixed, "90°"), app.text(R.id.rotate))
        assertNotNull(fovLine("\"width\": 1080, \"height\": 1920"))
        repeat(3) { app.tap(R.id.rotate) }
        assertEquals(app.activity.getString(R.string.rotate_auto), app.text(R.id.rotate))
        assertNotNull(fovLine("\"width\": 1920"))
        // On auto, the phone turned a quarter is followed.
        MainActivityOrientationListener(app.activity).onOrientationChanged(90)
        assertEquals(270, app.activity.phoneRotation)
        assertNotNull(fovLine("\"width\": 1080"))
    }

    @Test
    fun pointsHideAndShow() {
        started()
        val overlay = app.view(R.id.points) as PointsOverlay
        // Points start shown, and each tap flips them.
        assertTrue(overlay.shown)
        app.tap(R.id.show_points)
        assertFalse(overlay.shown)
        app.tap(R.id.show_points)
        assertTrue(overlay.shown)
    }

    @Test
    fun dimCoversAndATapUncovers() {
        app.tap(R.id.dim)
        assertEquals(View.VISIBLE, app.view(R.id.dim_cover).visibility)
        app.tap(R.id.dim_cover)
        assertEquals(View.GONE, app.view(R.id.dim_cover).visibility)
    }

    @Test
    fun perfShowsEachWindowAndFolds() {
        started()
        assertEquals(app.activity.getString(R.string.perf_waiting), app.text(R.id.perf))
        // The first perf window replaces the waiting text, and its camera line names the mode
        // asked for.
        assertTrue(app.until(speed = 10) { app.text(R.id.perf).startsWith("camera") })
        assertTrue(app.text(R.id.perf), app.text(R.id.perf).contains("(asked 1920x1080, 30-30)"))
        // A tap folds the many-line report into the one-line summary.
        app.tap(R.id.perf)
        assertTrue(app.text(R.id.perf), app.text(R.id.perf).startsWith("Perf: camera"))
        assertNotEquals(app.text(R.id.perf), app.activity.getString(R.string.perf_waiting))
    }
}
