package com.solbero.ugokami.facetracking

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicInteger

/**
 * The phone's side of the link. It helps find the PC on the LAN, knows where it
 * replies from, and then just keeps sending it packets.
 *
 * The packet contents come from [Wire]; this class only moves bytes and hands
 * commands heard from the PC to [onCommand].
 */
class Link(
    private val version: String,
    private val device: String,
) {
    /** Called with each command from the current target; the returned packets are sent back to it. */
    var onCommand: ((Wire.Command) -> List<ByteArray>)? = null
    /** Called when the PC answers while it was not answering before. */
    var onConnected: (() -> Unit)? = null

    enum class State { STOPPED, SEARCHING, SENDING, SENDING_UNANSWERED }

    class Status(val state: State, val to: String, val framesPerSecond: Int)

    @Volatile private var thread: Thread? = null
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var running = false

    /** Where the PC last answered from. */
    @Volatile private var found: InetSocketAddress? = null
    @Volatile private var lastHereMs = 0L

    /** Where the user said it is, which makes no reply necessary to start sending. */
    @Volatile private var manual: InetSocketAddress? = null

    private val sent = AtomicInteger()
    /**
     * Written by start before the thread runs, and afterwards only by the loop.
     */
    private var rateFrom = 0L
    @Volatile private var rate = 0

    /**
     * Opens the socket on port 21501 (or any free port if that fails) and starts
     * the listening thread, which says hello every second until the PC answers.
     */
    fun start(typed: InetSocketAddress?) {
        // Stopping first means a repeated start never leaves an old thread or socket running.
        stop()
        manual = typed
        found = null
        lastHereMs = 0
        val s = try {
            // reuseAddress has to be set before bind, so the socket is created unbound and bound
            // afterwards.
            DatagramSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress(Wire.APP_PORT))
            }
        } catch (e: Exception) {
            // If 21501 cannot be bound, the system picks any free port instead.
            DatagramSocket()
        }
        s.broadcast = true
        // The timeout wakes the loop at least every 250 ms, so hellos, the rate and a stop are
        // handled even while nothing arrives.
        s.soTimeout = 250
        socket = s
        running = true
        rateFrom = now()
        thread = Thread({ loop(s) }, "ugokami-link").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        running = false
        // Closing the socket makes a blocked receive throw, which lets the loop see that running
        // is false and return.
        socket?.close()
        socket = null
        // Waits at most one second for the loop to end.
        thread?.join(1000)
        thread = null
        rate = 0
    }

    // --- sending -----------------------------------------------------------

    /**
     * Which box is being sent to: the typed one if any, otherwise the one that
     * answered, as long as that answer is younger than [LOST_MS].
     */
    fun target(): InetSocketAddress? {
        val m = manual
        if (m != null) return m
        val f = found ?: return null
        // An answer 4000 ms old or older no longer counts; a typed address never expires.
        if (now() - lastHereMs >= LOST_MS) return null
        return f
    }

    /** Whether the PC answered within the last [LOST_MS]. */
    private fun answered(): Boolean = now() - lastHereMs < LOST_MS

    /** Sends in order, with no pause, and counts them as one frame. */
    fun send(packets: List<ByteArray>) {
        val s = socket ?: return
        val to = target() ?: return
        try {
            for (p in packets) s.send(DatagramPacket(p, p.size, to))
            // A frame is counted only when every packet in it went to the socket; a failed send
            // drops the rest of that frame without a count.
            sent.incrementAndGet()
        } catch (_: Exception) {
        }
    }

    fun sendOne(packet: ByteArray) {
        val s = socket ?: return
        val to = target() ?: return
        try {
            s.send(DatagramPacket(packet, packet.size, to))
        } catch (_: Exception) {
        }
    }

    /** The current state, where it sends to and how many frames per second went out. */
    fun status(): Status {
        if (!running) return Status(State.STOPPED, "", 0)
        val m = manual
        val to = target()
        return when {
            // A typed target is always sent to, so the state only tells whether the PC is
            // answering.
            m != null -> Status(
                if (answered()) State.SENDING else State.SENDING_UNANSWERED,
                show(m),
                rate,
            )
            to != null -> Status(State.SENDING, show(to), rate)
            else -> Status(State.SEARCHING, "", 0)
        }
    }

    /** The address, with the port only when it is not the default 21500. */
    private fun show(a: InetSocketAddress): String =
        a.address.hostAddress.orEmpty() +
            if (a.port == Wire.STUDIO_PORT) "" else ":${a.port}"

    // --- listening ----------------------------------------------------------

    private fun loop(s: DatagramSocket) {
        val buf = ByteArray(1500)
        var lastHelloMs = 0L
        while (running) {
            val now = now()
            if (now - lastHelloMs >= HELLO_EVERY_MS && !answered()) {
                hello(s)
                lastHelloMs = now
            }
            if (now - rateFrom >= 1000) {
                // Frames per elapsed millisecond, scaled to a second: 60 frames counted over 1200
                // ms gives 50.
                rate = (sent.getAndSet(0) * 1000 / (now - rateFrom)).toInt()
                rateFrom = now
            }
            val p = DatagramPacket(buf, buf.size)
            try {
                s.receive(p)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (_: Exception) {
                if (!running) return
                continue
            }
            val from = p.address
            // Only IPv4 packets from a site-local or link-local sender are handled.
            if (from !is Inet4Address || !isLocal(from)) continue
            val bytes = p.data
            val port = Wire.parseHere(bytes, p.length)
            if (port != null) {
                val m = manual
                // With a typed address, answers from any other host are ignored.
                if (m != null && m.address != from) continue
                // Worked out before found and lastHereMs change, so onConnected fires once when
                // answers start again, not on every answer.
                val fresh = !answered() || target() == null
                // A port of 0 or less in the answer means the packet's source port is used.
                found = InetSocketAddress(from, if (port > 0) port else p.port)
                lastHereMs = now()
                if (fresh) onConnected?.invoke()
            } else {
                command(s, p)
            }
        }
    }

    /** Handles a command from the current target and sends the replies back to it. */
    private fun command(s: DatagramSocket, p: DatagramPacket) {
        val to = target() ?: return
        // Commands are taken only from the exact address and port being sent to.
        if (p.address != to.address || p.port != to.port) return
        val bytes = p.data
        val c = Wire.parseCommand(bytes, p.length) ?: return
        // Without an onCommand handler the command is dropped and nothing is sent back.
        for (reply in onCommand?.invoke(c) ?: return) {
            try {
                s.send(DatagramPacket(reply, reply.size, to))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Runs on the listening thread. Says hello to the typed address, or else to
     * the global broadcast and every local network's broadcast on port 21500.
     */
    private fun hello(s: DatagramSocket) {
        val packet = Wire.hello(version, device)
        val targets = mutableListOf<InetSocketAddress>()
        val m = manual
        if (m != null) {
            targets.add(m)
        } else {
            // The limited broadcast; each local network's own broadcast address is added below.
            targets.add(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(-1, -1, -1, -1)), Wire.STUDIO_PORT))
            for (b in broadcastAddresses()) {
                targets.add(InetSocketAddress(b, Wire.STUDIO_PORT))
            }
        }
        for (to in targets) {
            try {
                s.send(DatagramPacket(packet, packet.size, to))
            } catch (_: Exception) {
            }
        }
    }

    // --- networks ---------------------------------------------------------

    private fun broadcastAddresses(): List<InetAddress> {
        val out = mutableListOf<InetAddress>()
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return out
            for (iface in ifaces) {
                // Down and loopback interfaces are skipped, and only IPv4 LAN addresses that have
                // a broadcast address contribute.
                if (!iface.isUp || iface.isLoopback) continue
                for (ia in iface.interfaceAddresses) {
                    ia.broadcast?.let {
                        if (ia.address is Inet4Address && isLocal(ia.address)) out.add(it)
                    }
                }
            }
        } catch (_: Exception) {
        }
        return out
    }

    companion object {
        /** How often to ask for the PC while nobody has answered. */
        const val HELLO_EVERY_MS = 1000L

        /** How long ago the last answer may be for the target to count as known. */
        const val LOST_MS = 4000L

        /** A dotted IPv4 address with an optional port. */
        private val ADDRESS =
            Regex("""^\s*(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})(?::(\d{1,5}))?\s*$""")

        /**
         * nanoTime is monotonic, so changing the wall clock does not shift the timeouts.
         */
        private fun now(): Long = System.nanoTime() / 1_000_000

        /**
         * Reads a typed IPv4 address with an optional port (21500 if left out).
         * Returns null if it is malformed or not a local address.
         */
        fun parseAddress(text: String): InetSocketAddress? {
            val m = ADDRESS.matchEntire(text) ?: return null
            // An octet above 255 makes parseAddress return null; the regex alone allows up to 999.
            val bytes = ByteArray(4) { m.groupValues[it + 1].toInt().let { o -> if (o > 255) return null; o.toByte() } }
            val port = if (m.groupValues[5].isEmpty()) Wire.STUDIO_PORT else m.groupValues[5].toInt()
            // Port 0 and five-digit values above 65535 are rejected here.
            if (port !in 1..65535) return null
            val a = InetAddress.getByAddress(bytes)
            if (!isLocal(a)) return null
            return InetSocketAddress(a, port)
        }

        /** A site-local or link-local IPv4 address, i.e. a LAN and not the internet. */
        fun isLocal(a: InetAddress): Boolean =
            a is Inet4Address && (a.isSiteLocalAddress || a.isLinkLocalAddress)
    }
}
