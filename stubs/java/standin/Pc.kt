/*
 * Stand-in for the PC program (a server, not here): listens on UDP 21500, answers each hello with
 * /ugokami/here, prints a line for each frame that arrives and for each ack and weight table, and
 * sends the commands typed on its input, with ids that count up:
 *
 *   get | set NAME WEIGHT MAX | reset | raw on|off | hands on|off | recentre
 *   calibrate STEP VALUE | fov DEGREES KIND SOURCE [W H ZOOM]
 *
 * Raw and hands are leases: while on, it asks again every second, as the app wants; and it says
 * /ugokami/here every second, so that the app keeps it as found.
 *   java -cp ... standin.Pc [ADDRESS]     (ADDRESS: the one to answer from; default 10.77.0.2)
 */
package standin

import com.solbero.ugokami.facetracking.Channels
import com.solbero.ugokami.facetracking.Weights
import com.solbero.ugokami.facetracking.Wire
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.Locale

class Pc(address: String, private val out: (String) -> Unit = ::println) : AutoCloseable {
    private val socket = bound(address)
    /** Broadcast hellos reach only a socket bound to every address. */
    private val broadcast = bound(null)
    @Volatile private var running = true
    @Volatile private var app: InetSocketAddress? = null
    private var nextId = 1
    @Volatile private var raw = false
    @Volatile private var hands = false
    private val frame = LinkedHashMap<String, List<Any>>()

    private val threads = listOf(socket, broadcast).map { s ->
        Thread { listen(s) }.apply { isDaemon = true; start() }
    } + Thread {
        while (running) {
            // The app counts the PC as gone 4 s after its last answer, so it answers each second.
            send(Wire.encode("/ugokami/here", Wire.STUDIO_PORT))
            if (raw) send(Wire.encode("/ugokami/raw", 1))
            if (hands) send(Wire.encode("/vt/hands", 1))
            try { Thread.sleep(1000) } catch (_: InterruptedException) { break }
        }
    }.apply { isDaemon = true; start() }

    private fun listen(s: DatagramSocket) {
        val buf = ByteArray(65536)
        while (running) {
            val p = DatagramPacket(buf, buf.size)
            try { s.receive(p) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { break }
            synchronized(this) {
                for (m in split(p.data.copyOf(p.length))) {
                    val (address, args) = message(m) ?: continue
                    when (address) {
                        "/ugokami/hello" -> {
                            if (app == null) out("hello from ${p.address.hostAddress}:${p.port}: ${args.joinToString(", ")}")
                            app = InetSocketAddress(p.address, p.port)
                            send(Wire.encode("/ugokami/here", Wire.STUDIO_PORT))
                        }
                        "/ugokami/ack" -> out("ack ${args[0]}, revision ${args[1]}")
                        "/ugokami/weights" -> out(table(args))
                        "/vt/frame" -> {
                            out(line(args))
                            frame.clear()
                        }
                        else -> frame[address] = args
                    }
                }
            }
        }
    }

    private fun line(commit: List<Any>): String = buildString {
        append("frame ${commit[0]}, capture ${commit[1]} ms, revision ${commit[2]}: ")
        if (frame["/vt/face"]?.get(0) == 0) append("no face")
        else {
            append("face")
            for (name in listOf("head_yaw", "head_pitch", "head_roll", "arkit/jawOpen")) {
                frame["/vt/$name"]?.let { append(", ${name.substringAfter('/')} ${f(it[0] as Float)}") }
            }
            frame["/vt/body_lean_y"]?.let { append(", lean ${f(it[0] as Float)}") }
            if (frame.containsKey("/vt/raw")) append(", raw")
        }
        val blobs = listOf("hand_l", "hand_r", "pose").filter { frame.containsKey("/vt/$it") }
        if (blobs.isNotEmpty()) append("; ${blobs.joinToString(" ")}")
        frame["/vt/camera_fov"]?.let { append("; fov ${it[0]}") }
        frame["/vt/calibration"]?.let { append("; calibration ${it[0]}") }
    }

    private fun table(args: List<Any>): String = buildString {
        append("weights, revision ${args[0]}")
        var changed = 0
        for (i in 0 until Channels.COUNT) {
            val w = args[1 + i * 2] as Float
            val m = args[2 + i * 2] as Float
            if (w == Weights.DEFAULT_WEIGHT && m == Channels.defaultMax(i)) continue
            append(", ${Channels.ALL[i]} x${f(w)} max ${f(m)}")
            changed++
        }
        if (changed == 0) append(", all at their defaults")
    }

    private fun f(v: Float) = String.format(Locale.ROOT, "%.2f", v)

    private fun send(packet: ByteArray) {
        val to = app ?: return
        try { socket.send(DatagramPacket(packet, packet.size, to)) } catch (_: Exception) {}
    }

    /** Sends one typed command; false for a line it does not know. */
    fun command(text: String): Boolean {
        val w = text.trim().split(Regex("\\s+"))
        val packet = when (w[0]) {
            "get" -> Wire.encode("/ugokami/get")
            "set" -> if (w.size == 4) Wire.encode("/ugokami/set", nextId++, w[1], w[2].toFloat(), w[3].toFloat()) else null
            "reset" -> Wire.encode("/ugokami/reset", nextId++)
            "raw" -> { raw = w.getOrNull(1) == "on"; Wire.encode("/ugokami/raw", if (raw) 1 else 0) }
            "hands" -> { hands = w.getOrNull(1) == "on"; Wire.encode("/vt/hands", if (hands) 1 else 0) }
            "recentre" -> Wire.encode("/vt/recentre", nextId++)
            "calibrate" -> if (w.size == 3) Wire.encode("/vt/calibrate", w[1], w[2].toFloat(), nextId++) else null
            "fov" -> when (w.size) {
                4 -> Wire.encode("/vt/fov", w[1].toFloat(), w[2], w[3])
                7 -> Wire.encode("/vt/fov", w[1].toFloat(), w[2], w[3], w[4].toInt(), w[5].toInt(), w[6].toFloat())
                else -> null
            }
            else -> null
        } ?: return false
        if (app == null) out("no app has said hello yet")
        send(packet)
        return true
    }

    override fun close() {
        running = false
        threads.forEach { it.interrupt(); it.join(1000) }
        socket.close()
        broadcast.close()
    }

    companion object {
        /** A socket on the studio port at [address], or at every address for null; shared with others. */
        @JvmStatic
        fun bound(address: String?) = DatagramSocket(null).apply {
            reuseAddress = true
            bind(if (address == null) InetSocketAddress(Wire.STUDIO_PORT) else InetSocketAddress(InetAddress.getByName(address), Wire.STUDIO_PORT))
            soTimeout = 250
        }

        /** The messages of one datagram, bundles opened. */
        @JvmStatic
        fun split(packet: ByteArray): List<ByteArray> {
            if (!String(packet, 0, minOf(8, packet.size)).startsWith("#bundle")) return listOf(packet)
            val out = ArrayList<ByteArray>()
            var at = 16
            while (at + 4 <= packet.size) {
                val size = ByteBuffer.wrap(packet, at, 4).int
                out += packet.copyOfRange(at + 4, at + 4 + size)
                at += 4 + size
            }
            return out
        }

        /** A message's address and arguments; a blob argument as its bytes. */
        @JvmStatic
        fun message(m: ByteArray): Pair<String, List<Any>>? {
            Wire.decode(m)?.let { return it }
            val end = m.indexOf(0)
            if (end <= 0 || m[0] != '/'.code.toByte()) return null
            val at = (end + 4) and 3.inv()
            if (String(m, at, 2) != ",b") return null
            val size = ByteBuffer.wrap(m, at + 4, 4).int
            return String(m, 0, end) to listOf(m.copyOfRange(at + 8, at + 8 + size))
        }

        @JvmStatic
        fun main(args: Array<String>) {
            Pc(args.getOrElse(0) { "10.77.0.2" }).use { pc ->
                println("stand-in PC on ${args.getOrElse(0) { "10.77.0.2" }}:${Wire.STUDIO_PORT}; type a command, or quit")
                while (true) {
                    val line = readLine() ?: break
                    if (line.trim() == "quit") break
                    if (line.isNotBlank() && !pc.command(line)) println("? get | set NAME WEIGHT MAX | reset | raw on|off | hands on|off | recentre | calibrate STEP VALUE | fov DEGREES KIND SOURCE [W H ZOOM]")
                }
            }
        }
    }
}
