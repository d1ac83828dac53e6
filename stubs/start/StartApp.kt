/*
 * Stand-in for the phone (Android itself is not here): starts MainActivity under Robolectric with
 * the stand-in camera and MediaPipe, taps Start, and lets it run, printing the status, engine,
 * hands and perf lines as they change; at the end it writes a PNG of the screen. tools/start runs
 * it, with these system properties:
 *   scene    the scene file (standin.Scene)
 *   address  the PC's address, or empty to search the LAN
 *   seconds  how long to run
 *   png      where to write the picture of the screen
 *   native   true to tap the engine choice over to the native engine first
 */
package com.solbero.ugokami.facetracking

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        if (System.getProperty("native") == "true") activity.requireViewById<TextView>(R.id.tracker_engine).performClick()
        activity.requireViewById<TextView>(R.id.pc_address).text = System.getProperty("address", "")
        activity.requireViewById<TextView>(R.id.start).performClick()
        val shown = HashMap<Int, String>()
        val lines = listOf(R.id.address_error to "address", R.id.status to "status", R.id.engine to "engine", R.id.detail to "detail",
            R.id.hands_state to "hands", R.id.perf to "perf")
        val end = System.nanoTime() + (System.getProperty("seconds", "20").toDouble() * 1e9).toLong()
        while (System.nanoTime() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            for ((id, name) in lines) {
                val text = activity.requireViewById<TextView>(id).text.toString()
                if (text != shown.put(id, text) && text.isNotEmpty()) println("app $name: " + text.replace("\n", "\n    "))
            }
        }
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val png = File(System.getProperty("png", "target/screen.png"))
        png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("app screen: $png")
        controller.pause().stop().destroy()
    }
}
