/*
 * Runs the app against a peer on the other end of Link and checks how its commands are answered
 * and followed. The commands cover weight get, set and reset with their acks and revisions, raw
 * values, hands, recentre, a refused calibration step and a manual field of view. Each step sends
 * a command and waits for its reply or for a frame showing its effect. Revisions are counted up
 * from the one the first get returns.
 */
package com.solbero.ugokami.facetracking

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The PC reads and changes the weights and asks for extras, through Link. */
class RemoteJobTest : JobTest() {
    /**
     * Collects the text of every TextView under a view, depth first, so a label can be found
     * without knowing the list's layout.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun pcCommandsAreAnsweredAndFollowed() {
        started()
        assertNotNull(peer.frame(app) { it.containsKey("/vt/body_lean_y") })
        peer.messages.clear()

        peer.send("/ugokami/get")
        val revision = peer.next("/ugokami/weights", drive = app)!![0] as Int

        // The arguments are request id 7, the channel name, weight 2 and max 30.
        peer.send("/ugokami/set", 7, "head_yaw", 2f, 30f)
        assertEquals(listOf<Any>(7, revision + 1), peer.next("/ugokami/ack", drive = app))
        val table = peer.next("/ugokami/weights", drive = app)!!
        // Yaw is the first channel, so its weight and max come straight after the revision.
        assertEquals(listOf<Any>(revision + 1, 2f, 30f), table.take(3))
        val prefs = app.activity.getSharedPreferences("weights", Context.MODE_PRIVATE)
        assertTrue(app.until { prefs.getFloat(Weights.maxKey("head_yaw"), 0f) == 30f })
        assertTrue(app.until { "weight 2.00" in texts(app.view(R.id.weights_list)) })
        // The third /vt/frame argument carries the revision, so this frame was made with weight 2:
        // a yaw near −10 now reads −20.
        val doubled = peer.frame(app) { it["/vt/frame"]!![2] == revision + 1 }!!
        assertEquals(-20f, doubled["/vt/head_yaw"]!![0] as Float, 1f)
        // The same set again changes nothing: acked at the same revision.
        peer.send("/ugokami/set", 7, "head_yaw", 2f, 30f)
        assertEquals(listOf<Any>(7, revision + 1), peer.next("/ugokami/ack", drive = app))

        peer.send("/ugokami/reset", 8)
        assertEquals(listOf<Any>(8, revision + 2), peer.next("/ugokami/ack", drive = app))
        assertTrue(app.until { prefs.getFloat(Weights.weightKey("head_yaw"), 0f) == 1f })

        // Raw on adds /vt/raw with one value per channel; raw off is shown by a frame without it.
        peer.send("/ugokami/raw", 1)
        val raw = peer.frame(app) { it.containsKey("/vt/raw") }!!["/vt/raw"]!!
        assertEquals(Channels.COUNT, raw.size)
        assertEquals(-10f, raw[0] as Float, 0.5f)
        peer.send("/ugokami/raw", 0)
        assertNotNull(peer.frame(app) { !it.containsKey("/vt/raw") })

        peer.send("/vt/hands", 1)
        assertTrue(app.until { app.text(R.id.hands_state).isNotEmpty() })
        assertNotNull(peer.frame(app) { it.containsKey("/vt/hand_l") || it.containsKey("/vt/hand_r") })
        peer.send("/vt/hands", 0)

        peer.send("/vt/recentre", 9)
        assertNotNull(peer.frame(app) { !it.containsKey("/vt/body_lean_y") })

        // On MediaPipe a calibration step is refused; a repeated id is answered once, three times.
        peer.frames.clear()
        peer.send("/vt/calibrate", "start", 0f, 10)
        peer.send("/vt/calibrate", "start", 0f, 10)
        val reply = peer.frame(app) { it.containsKey("/vt/calibration") }!!["/vt/calibration"]!![0]
        assertEquals("{\"step\":\"start\",\"ok\":false,\"why\":\"unsupported\",\"zoom\":1.00}", reply)
        // The condition never holds, so this only keeps the app running while the repeats go out.
        app.until(500) { false }
        // Counting from the reply already taken, three in all: the repeated id drew one answer,
        // sent three times.
        var replies = 1
        while (true) {
            val f = peer.frames.poll() ?: break
            if (f.containsKey("/vt/calibration")) replies++
        }
        assertEquals(3, replies)

        peer.send("/vt/fov", 90f, "horizontal", "manual")
        val fov = peer.frame(app) { (it["/vt/camera_fov"]?.get(0) as String?)?.contains("manual") == true }!!
        assertTrue(fov["/vt/camera_fov"]!![0] as String, (fov["/vt/camera_fov"]!![0] as String).startsWith("{\"hfov\": 90.0, \"source\": \"manual\""))
    }
}
