package com.solbero.ugokami.facetracking

import android.Manifest
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Pc
import java.io.File
import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The stand-in LAN's addresses (stubs/lan): the PC peer listens on [PC]. */
const val PC = "10.77.0.2"

/** The example scene, and a copy of it that a test may change while the app runs. */
fun scene(keep: (String) -> Boolean = { true }): File {
    val file = File.createTempFile("scene", ".txt")
    file.deleteOnExit()
    file.writeText(File("stubs/scenes/face.scene").readLines().filter(keep).joinToString("\n"))
    System.setProperty("scene", file.path)
    return file
}

/**
 * Drives MainActivity as a user does: taps, typed text, what the screen says. Waits idle the main
 * looper in short steps, so the app's clock moves with the real one, and are always bounded.
 */
class Drive(granted: Boolean = true) : AutoCloseable {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    init {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    val activity: MainActivity = controller.setup().get()

    fun view(id: Int): View = activity.requireViewById(id)

    fun text(id: Int): String = (view(id) as TextView).text.toString()

    fun tap(id: Int) {
        view(id).performClick()
        idle()
    }

    fun type(id: Int, text: String) {
        (view(id) as TextView).text = text
    }

    /** Lets [ms] pass, [ms] × [speed] on the app's clock. */
    fun idle(ms: Long = 10, speed: Long = 1) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(ms * speed, TimeUnit.MILLISECONDS)
    }

    /** Drags a slider's thumb to [fraction] of its track, as a finger does. */
    fun drag(id: Int, fraction: Float) {
        val bar = view(id)
        val y = bar.height / 2f
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * fraction
        val t = android.os.SystemClock.uptimeMillis()
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to bar.width / 2f, MotionEvent.ACTION_MOVE to x, MotionEvent.ACTION_UP to x)) {
            val e = MotionEvent.obtain(t, t, action, at, y, 0)
            bar.dispatchTouchEvent(e)
            e.recycle()
        }
        idle()
    }

    /** Idles until [done] holds, for at most [ms]; whether it did. */
    fun until(ms: Long = 5000, speed: Long = 1, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            if (done()) return true
            idle(20, speed)
        }
        return done()
    }

    override fun close() {
        controller.pause().stop().destroy()
    }
}

/** A job's test: the app, and a PC peer on the stand-in LAN; both closed after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    protected val peer = Peer()
    protected val app = Drive()

    @After
    fun close() {
        app.close()
        peer.close()
    }

    /** Shows the example scene and starts on MediaPipe, sending to the peer; the scene's file. */
    protected fun started(): File {
        val scene = scene()
        app.type(R.id.pc_address, PC)
        app.tap(R.id.start)
        assertTrue(app.until { app.text(R.id.engine) == app.activity.getString(R.string.engine_cpu) })
        return scene
    }

    /** The field-of-view line of the next frame whose line holds [part], or null within 5 s. */
    protected fun fovLine(part: String = ""): String? =
        peer.frame(app) { (it["/vt/camera_fov"]?.get(0) as String?)?.contains(part) == true }?.get("/vt/camera_fov")?.get(0) as String?
}

/** The PC's side on the stand-in LAN: answers hellos, collects what arrives, sends commands. */
class Peer(address: String = PC) : AutoCloseable {
    /** Broadcast hellos reach only the socket bound to every address. */
    private val sockets = listOf(address, null).map { Pc.bound(it).apply { soTimeout = 100 } }
    @Volatile private var open = true
    @Volatile private var app: InetSocketAddress? = null
    /** Each message that arrived, bundles opened: its address and arguments. */
    val messages = LinkedBlockingQueue<Pair<String, List<Any>>>()
    /** Each whole frame, its messages by address, the commit under /vt/frame. */
    val frames = LinkedBlockingQueue<Map<String, List<Any>>>()
    private var frame = HashMap<String, List<Any>>()

    private val threads = sockets.map { s ->
        Thread {
            val buf = ByteArray(65536)
            while (open) {
                val p = DatagramPacket(buf, buf.size)
                try { s.receive(p) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { break }
                for (m in Pc.split(p.data.copyOf(p.length))) {
                    val decoded = Pc.message(m) ?: continue
                    if (decoded.first == "/ugokami/hello") {
                        app = InetSocketAddress(p.address, p.port)
                        send("/ugokami/here", Wire.STUDIO_PORT)
                    }
                    messages += decoded
                    synchronized(this) {
                        frame[decoded.first] = decoded.second
                        if (decoded.first == "/vt/frame") frames += frame.also { frame = HashMap() }
                    }
                }
            }
        }.apply { isDaemon = true; start() }
    }

    fun send(address: String, vararg args: Any) {
        val to = app ?: return
        val packet = Wire.encode(address, *args)
        sockets[0].send(DatagramPacket(packet, packet.size, to))
    }

    /** The next message at [address], within [ms]. */
    fun next(address: String, ms: Long = 5000, drive: Drive? = null): List<Any>? {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            val m = messages.poll(10, TimeUnit.MILLISECONDS)
            if (m != null && m.first == address) return m.second
            if (m == null) drive?.idle(0)
        }
        return null
    }

    /** The next whole frame that [matches], within [ms]. */
    fun frame(drive: Drive, ms: Long = 5000, matches: (Map<String, List<Any>>) -> Boolean = { true }): Map<String, List<Any>>? {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            val f = frames.poll(10, TimeUnit.MILLISECONDS)
            if (f != null && matches(f)) return f
            if (f == null) drive.idle(0)
        }
        return null
    }

    override fun close() {
        open = false
        threads.forEach { it.join(1000) }
        sockets.forEach { it.close() }
    }
}
