/*
 * Builds and reads OSC packets for a face-tracking link: frame and noFace turn one frame of
 * tracking output into messages and pass them to bundles, which packs them into `#bundle`
 * datagrams, while table, ack and hello each build a single message. Every frame list ends with a
 * /vt/frame commit that carries the sequence, capture time and revision. Incoming packets go
 * through decode, which yields an address and a list of Float, Int or String arguments.
 * parseCommand and parseHere then map those onto Command values or a port. Integers and floats are
 * big-endian, and strings and blobs are zero-padded to four-byte boundaries.
 */
package com.solbero.ugokami.facetracking

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * OSC encoding and decoding: frame bundles, the weight table, replies and
 * incoming commands.
 */
object Wire {
    const val APP_NAME = "Ugokami FaceTracking"

    const val STUDIO_PORT = 21500

    const val APP_PORT = 21501

    const val HANDS_LEASE_MS = 3000L

    const val RAW_LEASE_MS = 3000L

    /**
     * bundles starts a new datagram before it would pass this size, but an element that is larger
     * on its own is still sent alone in an oversized datagram.
     */
    const val MAX_DATAGRAM = 1200

    /**
     * A pose blob is sent only when it has exactly this length, and any other length is dropped.
     */
    const val POSE_BYTES = 400
    /**
     * Indexed by channel, with HEAD names before ARKIT names, so frame pairs values[i] with the
     * i-th address in this order.
     */
    private val addresses = Channels.HEAD.map { oscString("/vt/$it") } +
        Channels.ARKIT.map { oscString("/vt/arkit/$it") }

    private val mouthAddresses = MouthGeometry.NAMES.map { name -> oscString("/vt/$name") }

    private val leanAddress = oscString("/vt/body_lean_y")

    private val eyeAddresses = EyeGeometry.NAMES.map { name -> oscString("/vt/$name") }

    /**
     * Type tags are prebuilt and padded, so ",f" becomes four bytes with two trailing zeros.
     */
    private val tagF = oscString(",f"); private val tagI = oscString(",i")
    private val tagIII = oscString(",iii")

    private val tagB = oscString(",b")

    private val tagS = oscString(",s")
    private val handAddresses = mapOf("hand_l" to oscString("/vt/hand_l"), "hand_r" to oscString("/vt/hand_r"))
    private val poseAddress = oscString("/vt/pose")
    private val fovAddress = oscString("/vt/camera_fov")
    private val calibrationAddress = oscString("/vt/calibration")
    /**
     * Declares one float per channel for the /vt/raw message.
     */
    private val tagRaw = oscString(",${"f".repeat(Channels.COUNT)}")
    /**
     * One int revision followed by a weight and max pair for every channel.
     */
    private val tagTable = oscString(",i${"f".repeat(Channels.COUNT * 2)}")

    fun frame(values: FloatArray, sequence: Int, captureMs: Int, revision: Int,

              raw: FloatArray? = null,
              mouth: FloatArray? = null,
              lean: Float = Float.NaN,
              eyes: FloatArray? = null,
              hands: List<Pair<String, ByteArray?>> = emptyList(),
              fov: String? = null,

              calibration: String? = null,
    ): List<ByteArray> {
        // Capacity is only a size hint; the list grows past it if needed.
        val elements = ArrayList<ByteArray>(Channels.COUNT + 14)
        for (i in 0 until Channels.COUNT)
            elements += message(addresses[i], tagF, f32(values[i]))
        // Mouth values are all-or-nothing: if the size does not match the name list or any value
        // is NaN or infinite, none of them are sent.
        if (mouth != null && mouth.size == MouthGeometry.NAMES.size && mouth.all { it.isFinite() })
            for (i in mouth.indices) elements += message(mouthAddresses[i], tagF, f32(mouth[i]))
        // The NaN default means no lean message is sent.
        if (lean.isFinite()) elements += message(leanAddress, tagF, f32(lean))
        if (eyes != null && eyes.size == EyeGeometry.NAMES.size && eyes.all { it.isFinite() })
            for (i in eyes.indices) elements += message(eyeAddresses[i], tagF, f32(eyes[i]))
        handsAndFov(elements, hands, fov, calibration)

        if (raw != null) elements += message(oscString("/vt/raw"), tagRaw, floats(raw))

        // The commit is appended last, so it is always the final element of the final datagram.
        elements += commit(sequence, captureMs, revision)
        return bundles(elements)
    }

    fun noFace(sequence: Int, captureMs: Int, revision: Int,
               hands: List<Pair<String, ByteArray?>> = emptyList(),
               fov: String? = null,

               calibration: String? = null,
    ): List<ByteArray> {
        // Instead of channel values, this sends /vt/face with 0, then the same optional hand,
        // pose, fov and calibration messages as frame.
        val elements = ArrayList<ByteArray>(5)
        elements += message(oscString("/vt/face"), tagI, i32(0))

        handsAndFov(elements, hands, fov, calibration)
        elements += commit(sequence, captureMs, revision)
        return bundles(elements)
    }

    private fun handsAndFov(elements: MutableList<ByteArray>,
                            hands: List<Pair<String, ByteArray?>>,
                            fov: String?, calibration: String? = null) {
        // Left is always emitted before right. Only the first pair with each key is used, and a
        // null blob or a blob that is not Hands.BLOB_BYTES long is skipped.
        for (key in listOf("hand_l", "hand_r")) {
            val blob = hands.firstOrNull { it.first == key }?.second
            if (blob != null && blob.size == Hands.BLOB_BYTES)
                elements += message(handAddresses.getValue(key), tagB, blob(blob))
        }
        // The pose blob travels in the hands list under the "pose" key.
        hands.firstOrNull { it.first == "pose" }?.second?.let {
            if (it.size == POSE_BYTES) elements += message(poseAddress, tagB, blob(it))
        }
        if (fov != null) elements += message(fovAddress, tagS, oscString(fov))

        if (calibration != null) elements += message(calibrationAddress, tagS, oscString(calibration))
    }

    /**
     * A length prefix is followed by the data, zero-padded to a multiple of four: 5 bytes pads to
     * 8, while 8 stays 8, because blobs, unlike strings, need no terminator.
     */
    private fun blob(value: ByteArray): ByteArray = i32(value.size) + value.copyOf((value.size + 3) and 3.inv())

    private fun commit(sequence: Int, captureMs: Int, revision: Int): ByteArray =
        message(oscString("/vt/frame"), tagIII, i32(sequence) + i32(captureMs) + i32(revision))

    /**
     * rows interleaves the arrays as w0, m0, w1, m1, and so on, so both must hold at least
     * Channels.COUNT entries.
     */
    fun table(revision: Int, weight: FloatArray, max: FloatArray): ByteArray {
        val rows = FloatArray(Channels.COUNT * 2)
        for (i in 0 until Channels.COUNT) { rows[i * 2] = weight[i]; rows[i * 2 + 1] = max[i] }
        return message(oscString("/ugokami/weights"), tagTable, i32(revision) + floats(rows))
    }

    fun ack(id: Int, revision: Int): ByteArray = encode("/ugokami/ack", id, revision)

    fun parseCommand(packet: ByteArray, length: Int = packet.size): Command? {
        // This cheaply rejects anything too short to hold an address and a tag string, and
        // `#bundle` packets, before decoding.
        if (length < 8 || packet[0] != '/'.code.toByte()) return null
        val (address, args) = decode(packet, length) ?: return null
        // An unknown address, or a missing or wrongly typed required argument, yields null.
        // Optional trailing arguments fall back to the literal defaults shown.
        return when (address) {
            "/vt/fov" -> number(args.getOrNull(0))?.let {
                Command.Fov(it, (args.getOrNull(1) as? String) ?: "mode", (args.getOrNull(2) as? String) ?: "default", (args.getOrNull(3) as? Int) ?: 0, (args.getOrNull(4) as? Int) ?: 0, number(args.getOrNull(5)) ?: 0f)
            }
            "/ugokami/reset" -> (args.getOrNull(0) as? Int)?.let(Command::Reset)
            "/vt/recentre" -> Command.Recentre((args.getOrNull(0) as? Int) ?: 0)
            "/ugokami/get" -> Command.Get
            "/ugokami/raw" -> (args.getOrNull(0) as? Int)?.let { Command.Raw(it != 0) }
            "/ugokami/set" -> {
                val id = args.getOrNull(0) as? Int
                val name = args.getOrNull(1) as? String
                val weight = number(args.getOrNull(2))
                val max = number(args.getOrNull(3))
                if (id == null || name == null || weight == null || max == null) null
                else Command.Set(id, name, weight, max)
            }
            "/vt/calibrate" -> (args.getOrNull(0) as? String)?.let {
                // The step string is cut to at most 16 characters.
                Command.Calibrate(it.take(16), number(args.getOrNull(1)) ?: 0f, (args.getOrNull(2) as? Int) ?: 0)
            }
            "/vt/hands" -> (args.getOrNull(0) as? Int)?.let { Command.Hands(it != 0) }
            else -> null
        }
    }

    /**
     * Ints are widened to floats. NaN or infinite floats and any other type become null, which
     * makes required arguments fail.
     */
    private fun number(value: Any?): Float? = when (value) {
        is Float -> value.takeIf { it.isFinite() }
        is Int -> value.toFloat()
        else -> null
    }

    sealed class Command {
        data class Fov(val degrees: Float, val kind: String, val source: String, val width: Int, val height: Int, val zoom: Float) : Command()
        data class Reset(val id: Int) : Command()

        data class Recentre(val id: Int) : Command()

        object Get : Command()
        data class Raw(val on: Boolean) : Command()

        data class Set(val id: Int, val name: String, val weight: Float, val max: Float) : Command()

        data class Calibrate(val step: String, val value: Float, val id: Int) : Command()
        data class Hands(val on: Boolean) : Command()
    }

    private fun floats(values: FloatArray): ByteArray {
        val out = ByteBuffer.allocate(values.size * 4).order(ByteOrder.BIG_ENDIAN)
        for (v in values) out.putFloat(v)
        return out.array()
    }

    fun hello(version: String, device: String): ByteArray =
        encode("/ugokami/hello", APP_NAME, version, device.take(64))

    /**
     * Reads a /ugokami/here packet: the first int argument if it is a port in
     * 1..65535, otherwise 0; null if the packet is malformed or has another
     * address.
     */
    fun parseHere(packet: ByteArray, length: Int = packet.size): Int? {
        val (address, args) = decode(packet, length) ?: return null
        if (address != "/ugokami/here") return null
        // This takes the first Int anywhere in the arguments and skips floats and strings. An
        // out-of-range value such as 70000, or no Int at all, gives 0.
        val port = args.filterIsInstance<Int>().firstOrNull()
        return port?.takeIf { it in 1..0xFFFF } ?: 0
    }

    /** Encodes one well-formed message; args are Float, Int or String only. */
    fun encode(address: String, vararg args: Any): ByteArray {
        val tags = StringBuilder(",")
        val body = ByteArrayOutputStream()
        // Any argument type other than Float, Int or String throws, so callers must not pass other
        // types.
        for (arg in args) when (arg) {
            is Float -> { tags.append('f'); body.write(f32(arg)) }
            is Int -> { tags.append('i'); body.write(i32(arg)) }
            is String -> { tags.append('s'); body.write(oscString(arg)) }
            else -> throw IllegalArgumentException("OSC: ${arg::class}")
        }
        return message(oscString(address), oscString(tags.toString()), body.toByteArray())
    }

    /** (address, args...) or null for malformed/unsupported input. Only the
     *  f/i/s tag types are supported. */
    fun decode(packet: ByteArray, length: Int = packet.size): Pair<String, List<Any>>? {
        return try {
            var pos = 0
            // Reads up to the NUL terminator, which must lie before length, then moves to the next
            // four-byte boundary past it. For example, "/vt" at 0 ends at 3 and pos becomes 4,
            // while "/abc" ends at 4 and pos becomes 8.
            fun str(): String {
                var end = pos
                while (end < length && packet[end].toInt() != 0) end++
                require(end < length)
                val s = String(packet, pos, end - pos, Charsets.UTF_8)
                pos = (end + 4) and 3.inv()
                return s
            }
            val address = str()
            if (!address.startsWith("/")) return null
            val tags = str()
            if (!tags.startsWith(",")) return null
            val args = mutableListOf<Any>()
            // The buffer limit is length, so reading past it throws IndexOutOfBoundsException.
            // That is a RuntimeException, and the catch turns it into null, as it does for a
            // failed require.
            val buffer = ByteBuffer.wrap(packet, 0, length).order(ByteOrder.BIG_ENDIAN)
            // A tag outside f, i and s rejects the whole message rather than skipping the
            // argument.
            for (tag in tags.substring(1)) when (tag) {
                'f' -> { args += buffer.getFloat(pos); pos += 4 }
                'i' -> { args += buffer.getInt(pos); pos += 4 }
                's' -> args += str()
                else -> return null
            }
            address to args
        } catch (_: RuntimeException) { null }
    }

    /**
     * "#bundle" padded to 8 bytes, followed by the 8-byte OSC time tag 1, which means
     * "immediately".
     */
    private val BUNDLE_HEAD = oscString("#bundle") + byteArrayOf(0, 0, 0, 0, 0, 0, 0, 1)

    /** Packs elements greedily into `#bundle` datagrams of at most [MAX_DATAGRAM] bytes where possible. */
    internal fun bundles(elements: List<ByteArray>): List<ByteArray> {
        val packets = mutableListOf<ByteArray>()
        var current = mutableListOf<ByteArray>()
        // size counts the header plus, for each element, a 4-byte length prefix and its bytes.
        var size = BUNDLE_HEAD.size
        for (element in elements) {
            // With 600-byte elements, the first gives 16+604=620 and the second would reach 1224,
            // which is more than 1200, so each datagram carries one element. The isNotEmpty check
            // prevents emitting an empty bundle.
            if (current.isNotEmpty() && size + 4 + element.size > MAX_DATAGRAM) {
                packets += bundle(current); current = mutableListOf(); size = BUNDLE_HEAD.size
            }
            current += element; size += 4 + element.size
        }
        if (current.isNotEmpty()) packets += bundle(current)
        return packets
    }

    private fun bundle(elements: List<ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(BUNDLE_HEAD)
        // Each element is written with its length as a big-endian int before it.
        for (element in elements) { out.write(i32(element.size)); out.write(element) }
        return out.toByteArray()
    }

    /**
     * This only concatenates, so every part must already be padded.
     */
    private fun message(address: ByteArray, tags: ByteArray, body: ByteArray): ByteArray =
        address + tags + body

    internal fun oscString(s: String): ByteArray {
        val bytes = s.toByteArray(Charsets.UTF_8)
        // Always adds at least one NUL, then pads to four: "abc" takes 4 bytes, "abcd" takes 8 and
        // "" takes 4.
        return bytes.copyOf((bytes.size + 4) and 3.inv())
    }

    private fun f32(v: Float): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putFloat(v).array()

    private fun i32(v: Int): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(v).array()
}
