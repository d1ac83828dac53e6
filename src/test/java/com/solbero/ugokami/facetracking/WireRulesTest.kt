/*
 * Checks the wire protocol without a network, starting with Wire's encoding, splitting and command
 * parsing. It also covers how Remote acks, counts revisions and remembers ids and leases. The rest
 * checks which typed addresses Link accepts and how CalibrationRelay repeats its replies. Packets
 * built by Wire are decoded back into names and arguments before they are checked.
 */
package com.solbero.ugokami.facetracking

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.Pc
import java.net.InetSocketAddress

/** The protocol: Wire's encoding, Remote's answers, Link's addresses and CalibrationRelay. */
class WireRulesTest {
    /**
     * Decodes packets into name and arguments; the !! fails the test on any message that will not
     * decode.
     */
    private fun messages(packets: List<ByteArray>) = packets.flatMap { Pc.split(it) }.map { Pc.message(it)!! }

    @Test
    fun stringsAndBlobsArePaddedToFourBytes() {
        // Strings end with a zero byte and pad to four: "/vt" plus the terminator is 4, while
        // "/ugo" plus the terminator is 5, padded to 8.
        assertEquals(4, Wire.oscString("/vt").size)
        assertEquals(8, Wire.oscString("/ugo").size)
        val packet = Wire.encode("/a", 1, 2.5f, "xyz")
        assertEquals("/a" to listOf<Any>(1, 2.5f, "xyz"), Wire.decode(packet))
        // The 5-byte hand_r is left out, while the 548-byte hand_l and the pose go between
        // /vt/face first and /vt/frame last.
        val hands = Wire.noFace(1, 2, 3, listOf("hand_l" to ByteArray(548), "hand_r" to ByteArray(5), "pose" to ByteArray(Wire.POSE_BYTES)))
        val names = messages(hands).map { it.first }
        assertEquals(listOf("/vt/face", "/vt/hand_l", "/vt/pose", "/vt/frame"), names)
        assertEquals(548, (messages(hands)[1].second[0] as ByteArray).size)
    }

    @Test
    fun framesSplitAtTheDatagramSizeWithTheCommitLast() {
        val values = FloatArray(Channels.COUNT) { it.toFloat() }
        val packets = Wire.frame(values, 7, 8, 9, raw = values, mouth = floatArrayOf(1f, 2f, 3f, 4f), lean = 0.5f,
            eyes = FloatArray(6), fov = "{}", calibration = "{}")
        assertTrue(packets.size > 1)
        // Every packet fits MAX_DATAGRAM, and the /vt/frame commit comes after every value.
        assertTrue(packets.all { it.size <= Wire.MAX_DATAGRAM })
        val all = messages(packets)
        assertEquals("/vt/frame" to listOf<Any>(7, 8, 9), all.last())
        // Channel 5, which holds 5f here, goes out as /vt/head_z.
        assertEquals(listOf<Any>(5f), all.first { it.first == "/vt/head_z" }.second)
        assertEquals(Channels.COUNT, all.first { it.first == "/vt/raw" }.second.size)
        // A mouth of the wrong length or with a NaN is left out whole, as is a NaN lean.
        val bare = messages(Wire.frame(values, 1, 1, 1, mouth = floatArrayOf(1f, Float.NaN, 3f, 4f), eyes = FloatArray(5)))
        assertFalse(bare.any { it.first in listOf("/vt/lip_gap", "/vt/body_lean_y", "/vt/eye_gap_l") })
    }

    @Test
    fun commandsParseWithTheirDefaultsAndMalformedOnesAreDropped() {
        assertEquals(Wire.Command.Get, Wire.parseCommand(Wire.encode("/ugokami/get")))
        // An int weight is taken as a float, but a NaN weight or a missing max drops the whole
        // command.
        assertEquals(Wire.Command.Set(3, "jawOpen", 2f, 1f), Wire.parseCommand(Wire.encode("/ugokami/set", 3, "jawOpen", 2, 1f)))
        assertNull(Wire.parseCommand(Wire.encode("/ugokami/set", 3, "jawOpen", Float.NaN, 1f)))
        assertNull(Wire.parseCommand(Wire.encode("/ugokami/set", 3, "jawOpen", 2f)))
        assertEquals(Wire.Command.Recentre(0), Wire.parseCommand(Wire.encode("/vt/recentre")))
        // Missing arguments take defaults: recentre gets id 0, and a calibrate step is cut to 16
        // characters with value 0 and id 0. A fov gets kind mode from source default.
        assertEquals(Wire.Command.Calibrate("abcdefghijklmnop", 0f, 0), Wire.parseCommand(Wire.encode("/vt/calibrate", "abcdefghijklmnopq")))
        assertEquals(Wire.Command.Fov(60f, "mode", "default", 0, 0, 0f), Wire.parseCommand(Wire.encode("/vt/fov", 60f)))
        assertEquals(Wire.Command.Raw(false), Wire.parseCommand(Wire.encode("/ugokami/raw", 0)))
        assertEquals(Wire.Command.Hands(true), Wire.parseCommand(Wire.encode("/vt/hands", 1)))
        // Reset without its id, an unknown address, a packet one byte short, arbitrary bytes and
        // an unknown type tag all give null.
        assertNull(Wire.parseCommand(Wire.encode("/ugokami/reset")))
        assertNull(Wire.parseCommand(Wire.encode("/nothing", 1)))
        val good = Wire.encode("/ugokami/reset", 5)
        assertNull(Wire.parseCommand(good, good.size - 1))
        assertNull(Wire.parseCommand(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)))
        assertNull(Wire.decode("/x\u0000\u0000,q\u0000\u0000".toByteArray()))
        // Port 21500 passes, while 70000, beyond 16 bits, gives 0; another address gives null.
        assertEquals(21500, Wire.parseHere(Wire.encode("/ugokami/here", 21500)))
        assertEquals(0, Wire.parseHere(Wire.encode("/ugokami/here", 70000)))
        assertNull(Wire.parseHere(Wire.encode("/ugokami/there", 1)))
    }

    @Test
    fun tableInterleavesWeightAndMax() {
        val w = FloatArray(Channels.COUNT) { 1f }.also { it[3] = 2f }
        val m = FloatArray(Channels.COUNT) { 0.5f }
        val args = Wire.decode(Wire.table(4, w, m))!!.second
        assertEquals(1 + Channels.COUNT * 2, args.size)
        // The revision comes first, then weight and max per channel, so channel 3 lands at 1 + 2·3
        // = 7 and 8.
        assertEquals(listOf<Any>(2f, 0.5f), args.subList(7, 9))
    }

    @Test
    fun remoteAcksBumpsAndKeepsLeases() {
        var now = 1000L
        val weights = Weights()
        val remote = Remote(weights, -5) { now }
        // A negative start revision is not kept.
        assertTrue(remote.revision >= 0)
        var applied = 0
        remote.onApplied = { applied++ }
        val r0 = remote.revision
        fun ack(replies: List<ByteArray>) = Wire.decode(replies[0])!!.second
        // A set that changes a weight bumps the revision and calls onApplied. The same set again,
        // or an unknown channel, is acked at the same revision. Reset bumps once and then acks
        // unchanged, and a change made on the phone bumps again.
        assertEquals(listOf<Any>(1, r0 + 1), ack(remote.handle(Wire.Command.Set(1, "jawOpen", 2f, 0.5f))))
        assertEquals(listOf<Any>(2, r0 + 1), ack(remote.handle(Wire.Command.Set(2, "jawOpen", 2f, 0.5f))))
        assertEquals(listOf<Any>(3, r0 + 1), ack(remote.handle(Wire.Command.Set(3, "noSuch", 2f, 0.5f))))
        assertEquals(1, applied)
        assertEquals(listOf<Any>(4, r0 + 2), ack(remote.handle(Wire.Command.Reset(4))))
        assertEquals(listOf<Any>(5, r0 + 2), ack(remote.handle(Wire.Command.Reset(5))))
        assertEquals(r0 + 3, Wire.decode(remote.changedHere())!!.second[0])

        // Raw gets no reply and holds for 3000 ms: it is still wanted 2999 ms on and gone at 3000.
        assertTrue(remote.handle(Wire.Command.Raw(true)).isEmpty())
        now += 2999
        assertTrue(remote.rawWanted())
        now += 1
        assertFalse(remote.rawWanted())
        // Hands stay wanted until endHands.
        remote.handle(Wire.Command.Hands(true))
        assertTrue(remote.handsWanted())
        remote.endHands()
        assertFalse(remote.handsWanted())
    }

    @Test
    fun remoteFiresEachRecentreAndCalibrationOnce() {
        // Int.MAX_VALUE is kept as given, and the next bump wraps to 1.
        val remote = Remote(Weights(), Int.MAX_VALUE) { 0L }
        assertEquals(Int.MAX_VALUE, remote.revision)
        remote.changedHere()
        assertEquals(1, remote.revision)
        val steps = ArrayList<String>()
        remote.onCalibrate = { step, _ -> steps += step }
        // A repeated id fires once while id 0 fires every time. After sixteen newer ids, id 1
        // fires again.
        for (id in listOf(1, 1, 0, 0)) remote.handle(Wire.Command.Calibrate("s$id", 0f, id))
        assertEquals(listOf("s1", "s0", "s0"), steps)
        for (id in 2..17) remote.handle(Wire.Command.Calibrate("n", 0f, id))
        steps.clear()
        remote.handle(Wire.Command.Calibrate("again", 0f, 1))
        assertEquals(listOf("again"), steps)
        var recentres = 0
        remote.onRecentre = { recentres++ }
        // The second 4 is dropped, while the 0 and the 4 after it both fire.
        for (id in listOf(4, 4, 0, 4)) remote.handle(Wire.Command.Recentre(id))
        assertEquals(3, recentres)
        var fov: Wire.Command.Fov? = null
        remote.onFov = { fov = it }
        remote.handle(Wire.Command.Fov(50f, "horizontal", "manual", 0, 0, 0f))
        assertEquals(50f, fov!!.degrees)
    }

    @Test
    fun typedAddressesMustBeLocalIpv4() {
        // Spaces are trimmed, and 21500 is the port when none is typed. Link-local addresses pass.
        // An octet over 255, port 0 or 65536, a public or loopback address, three octets or a name
        // do not.
        assertEquals(InetSocketAddress("192.168.1.20", 21500), Link.parseAddress(" 192.168.1.20 "))
        assertEquals(InetSocketAddress("10.0.0.1", 9000), Link.parseAddress("10.0.0.1:9000"))
        assertNotNull(Link.parseAddress("169.254.3.4"))
        for (bad in listOf("10.0.0.256", "10.0.0.1:0", "10.0.0.1:65536", "8.8.8.8", "127.0.0.1", "10.0.0", "host"))
            assertNull(bad, Link.parseAddress(bad))
        // A new Link reports STOPPED.
        assertEquals(Link.State.STOPPED, Link("1", "d").status().state)
    }

    @Test
    fun calibrationRepliesGoOutThreeTimesEach() {
        val relay = CalibrationRelay()
        // An empty answer queues nothing.
        relay.answer("", 1f)
        assertNull(relay.due())
        relay.answer("{\"step\":\"a\"}", 2f)
        relay.answer("{\"step\":\"b\",\"zoom\":3}", 2f)
        // Each reply goes out three times in order. One without a zoom gets it added to two
        // places, and one with a zoom keeps it as sent.
        assertEquals(List(3) { "{\"step\":\"a\",\"zoom\":2.00}" } + List(3) { "{\"step\":\"b\",\"zoom\":3}" }, List(6) { relay.due() })
        assertNull(relay.due())
        // After refusing cancel and end, the reply due carries an empty step.
        relay.refuse("cancel", 1f)
        relay.refuse("end", 1f)
        assertEquals("{\"step\":\"\",\"ok\":false,\"why\":\"unsupported\",\"zoom\":1.00}", relay.due())
        relay.refuse("a\"b c_d", 1f)
        // clear drops the queued refusal, and the quote and the space are stripped from the step
        // that follows.
        relay.clear()
        relay.refuse("a\"b c_d", 1f)
        assertArrayEquals(arrayOf("{\"step\":\"abc_d\",\"ok\":false,\"why\":\"unsupported\",\"zoom\":1.00}"), arrayOf(relay.due()))
    }
}
