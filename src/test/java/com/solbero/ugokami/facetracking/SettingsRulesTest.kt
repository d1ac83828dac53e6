/*
 * Checks the rules behind the weights and camera settings without running the app. It covers the
 * channel table and how Weights clamp, apply and persist. It also covers how Orientation follows
 * the phone and how CameraModes picks a size and frame-rate range. Finally, it checks how
 * CameraFov and FovChoice turn lens data, zoom and requests into a focal length in pixels. Each
 * test builds its objects directly and checks exact values.
 */
package com.solbero.ugokami.facetracking

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the user and the PC set: Weights, Channels, Orientation, CameraModes, CameraFov, FovChoice. */
class SettingsRulesTest {
    private val yaw = 0
    private val headX = 3
    private val jaw = Channels.indexOfShape("jawOpen")

    @Test
    fun channelTableHasHeadThenTheArkitShapes() {
        assertEquals(58, Channels.COUNT)
        // There are 58 channels; 6 + 24 puts jawOpen 24 places after six leading channels, and
        // _neutral is not in the table.
        assertEquals(6 + 24, jaw)
        assertEquals(-1, Channels.indexOfShape("_neutral"))
        assertEquals(Channels.Group.JAW, Channels.groupOf(jaw))
        assertEquals(Channels.Group.CHEEKS_NOSE, Channels.groupOf(Channels.indexOfShape("noseSneerLeft")))
        assertEquals(Channels.Group.MOUTH, Channels.groupOf(Channels.indexOfShape("tongueOut")))
        // Channel 2 is an angle, head x is signed but not an angle, and jawOpen is neither.
        assertTrue(Channels.isAngle(2) && !Channels.isAngle(headX) && Channels.isSigned(headX) && !Channels.isSigned(jaw))
        // Each limit is a whole number of its slider's steps.
        for (i in 0 until Channels.COUNT) assertEquals(Channels.maxLimit(i) / WeightsPage.maxStep(i), Math.round(Channels.maxLimit(i) / WeightsPage.maxStep(i)).toFloat())
    }

    @Test
    fun weightsScaleThenClampEachChannel() {
        val w = Weights()
        w.set(yaw, 2f, 30f)
        // Head x, asked for weight 20 and max 9, keeps 10 and 1.5, so set clamps both.
        w.set(headX, 20f, 9f)
        assertEquals(10f, w.weight[headX])
        assertEquals(1.5f, w.max[headX])
        val raw = FloatArray(Channels.COUNT).also { it[yaw] = -20f; it[headX] = 0.1f; it[jaw] = -0.5f; it[jaw + 1] = Float.NaN; it[jaw + 2] = 3f }
        val out = FloatArray(Channels.COUNT)
        // Scaling comes first, then the clamp. Yaw −20 × 2 = −40 stops at −30, and head x 0.1 × 10
        // = 1 fits under 1.5. An unsigned shape at −0.5 becomes 0, NaN becomes 0, and 3 stops at
        // 1.
        w.apply(raw, out)
        assertEquals(-30f, out[yaw])
        assertEquals(1f, out[headX], 1e-6f)
        assertEquals(0f, out[jaw])
        assertEquals(0f, out[jaw + 1])
        assertEquals(1f, out[jaw + 2])
        // 12 clamps to the 10 already held, so nothing changes, while 1 does; a reset reports a
        // change only once.
        assertFalse(w.setIfChanged(headX, 12f, 1.5f))
        assertTrue(w.setIfChanged(headX, 1f, 1.5f))
        assertTrue(w.resetIfChanged())
        assertFalse(w.resetIfChanged())
    }

    @Test
    fun weightsKeepInAStoreAndClampWhatTheyLoad() {
        val map = HashMap<String, Float>()
        val store = object : Weights.Store {
            override fun getFloat(key: String, default: Float) = map[key] ?: default
            override fun putFloats(values: Map<String, Float>) { map.putAll(values) }
        }
        Weights().apply { set(jaw, 3f, 0.4f) }.save(store)
        assertEquals(3f, map[Weights.weightKey("jawOpen")])
        // A stored yaw max of 500 loads as 45, while keys never written load as their defaults.
        map[Weights.maxKey("head_yaw")] = 500f
        val loaded = Weights().apply { load(store) }
        assertEquals(3f, loaded.weight[jaw])
        assertEquals(0.4f, loaded.max[jaw])
        assertEquals(45f, loaded.max[yaw])
        assertEquals(Weights.DEFAULT_WEIGHT, loaded.weight[yaw])
    }

    @Test
    fun orientationFollowsPastTheMarginAndCycles() {
        // −30 normalises to 330. surfaceIndex rounds to the nearest quarter, with 45 going up;
        // −45, as 315, rounds to 4, which wraps to 0.
        assertEquals(330, Orientation.norm(-30))
        assertEquals(0, Orientation.surfaceIndex(44))
        assertEquals(1, Orientation.surfaceIndex(45))
        assertEquals(0, Orientation.surfaceIndex(-45))
        // follow(50, 0) keeps 0 while follow(100, 0) gives 270, and follow(40, 270) keeps 270. So
        // a reading must go well past the 45° of surfaceIndex before the result moves.
        assertEquals(90, Orientation.follow(-1, 450))
        assertEquals(0, Orientation.follow(50, 0))
        assertEquals(270, Orientation.follow(100, 0))
        assertEquals(270, Orientation.follow(40, 270))
        assertEquals(0, Orientation.follow(355, 90))
        // next steps AUTO, 0, 90, 180, 270 and back to AUTO, and a value off the cycle such as 45
        // also goes to AUTO. used takes the normalised phone angle on auto and the fixed choice
        // otherwise.
        assertEquals(listOf(0, 90, 180, 270, Orientation.AUTO, Orientation.AUTO), listOf(Orientation.AUTO, 0, 90, 180, 270, 45).map(Orientation::next))
        assertEquals(270, Orientation.used(Orientation.AUTO, -90))
        assertEquals(90, Orientation.used(90, 180))
    }

    @Test
    fun cameraModesPickSixteenByNineAndAReachableRange() {
        assertEquals(30, CameraModes.fpsOf(33_333_333))
        assertEquals(Int.MAX_VALUE, CameraModes.fpsOf(0))
        val big = intArrayOf(1920, 1080)
        val sizes = linkedMapOf(intArrayOf(4000, 3000) to 50_000_000L, big to 33_333_333L, intArrayOf(1280, 720) to 16_666_666L, intArrayOf(640, 480) to 0L)
        // pickSize takes the largest 16:9 size, 1920x1080. With no 16:9 size it falls to 640x480,
        // even with the extra 3000, 2000 arguments.
        assertArrayEquals(big, CameraModes.pickSize(sizes.keys.toList()))
        assertArrayEquals(intArrayOf(640, 480), CameraModes.pickSize(listOf(intArrayOf(4000, 3000), intArrayOf(640, 480))))
        assertArrayEquals(intArrayOf(640, 480), CameraModes.pickSize(listOf(intArrayOf(4000, 3000), intArrayOf(640, 480)), 3000, 2000))
        val ranges = listOf(intArrayOf(15, 30), intArrayOf(30, 30), intArrayOf(24, 60), intArrayOf(40, 20))
        // For 30 the fixed 30-30 wins; without it, 15-30 beats 24-60. No range reaches 10, so the
        // result is null.
        assertArrayEquals(intArrayOf(30, 30), CameraModes.pickRange(ranges, 30))
        assertArrayEquals(intArrayOf(15, 30), CameraModes.pickRange(ranges.filter { it[0] != 30 }, 30))
        assertNull(CameraModes.pickRange(ranges, 10))
        // Asking 60 takes 1920x1080, whose 33.3 ms frames cap it at 30, so the range is chosen for
        // 30. Asking 1280x720, whose 16.7 ms frames allow 60, yields 24-60.
        val choice = CameraModes.choose(sizes, ranges, 60)
        assertArrayEquals(big, choice.size)
        assertEquals(30, choice.sizeMaxFps)
        assertArrayEquals(intArrayOf(30, 30), choice.range)
        assertArrayEquals(intArrayOf(24, 60), CameraModes.choose(sizes, ranges, 60, 1280, 720).range)
        assertEquals("AE ranges: 15-30; YUV sizes (max fps): 1920x1080 (30), 640x480 (?)",
            CameraModes.describe(linkedMapOf(intArrayOf(640, 480) to 0L, big to 33_333_333L), ranges.take(1)))
    }

    @Test
    fun focalLengthAndFieldOfViewConvert() {
        // 4 mm over a 6.4 mm sensor 4000 px wide is 2500 px, and scaled to a 1920 output that is
        // 1200. A NaN zoom counts as 1 and a zoom of 2 doubles it, while a NaN focal length or a
        // zero size gives NaN.
        assertEquals(1200f, CameraFov.focalPx(4f, 6.4f, 4000, 4000, 3000, 1920, 1080, Float.NaN), 1e-3f)
        assertEquals(2400f, CameraFov.focalPx(4f, 6.4f, 4000, 4000, 3000, 1920, 1080, 2f), 1e-3f)
        assertTrue(CameraFov.focalPx(Float.NaN, 6.4f, 4000, 4000, 3000, 1920, 1080, 1f).isNaN())
        assertTrue(CameraFov.focalPx(4f, 6.4f, 4000, 0, 3000, 1920, 1080, 1f).isNaN())
        // hfov = 2·atan(960 / 1200) ≈ 77.3°, and focalFromHfov undoes it.
        assertEquals(77.3f, CameraFov.hfov(1200f, 1920), 0.05f)
        assertTrue(CameraFov.hfov(0f, 1920).isNaN())
        assertEquals(1200f, CameraFov.focalFromHfov(CameraFov.hfov(1200f, 1920), 1920), 0.01f)
        assertEquals("{\"hfov\": 60.0, \"source\": \"driver\", \"width\": 640, \"height\": 480}", CameraFov.report(60f, "driver", 640, 480))
        assertEquals("{\"hfov\": 60.0, \"source\": \"manual\", \"width\": 1, \"height\": 2, \"driver\": 55.5, \"zoom\": 2.00, \"calibrate\": true}",
            CameraFov.report(60f, "manual", 1, 2, 55.5f, 2f, true))
    }

    @Test
    fun fovChoiceResolvesManualThenEstimatedThenDriverThenDefault() {
        val fov = FovChoice()
        fun take(deg: Float, kind: String, source: String, w: Int = 0, h: Int = 0, zoom: Float = 0f) =
            fov.take(Wire.Command.Fov(deg, kind, source, w, h, zoom))
        take(90f, "horizontal", "manual")
        // A manual 90° horizontal gives the focal for 90° across 1920 px, times zoom 2. The
        // portrait 1080x1920 call still reads 90° across 1920.
        val manual = FovChoice.resolve(fov.ask, 500f, 1920, 1080, 2f)
        assertEquals("manual", manual.source)
        assertEquals(CameraFov.focalFromHfov(90f, 1920) * 2f, manual.focal, 0.01f)
        assertEquals(90f, CameraFov.hfov(FovChoice.resolve(fov.ask, 500f, 1080, 1920, 1f).focal, 1920), 0.01f)
        // A 200° angle and a manual request of kind mode both leave no ask.
        take(200f, "horizontal", "manual")
        assertNull(fov.ask)
        take(70f, "mode", "manual")
        assertNull(fov.ask)
        // An estimate holds only for its own size and a zoom near its own: 1.01 keeps it, while
        // 1.5 or 1280x720 falls back to the driver.
        take(70f, "mode", "estimated", 1920, 1080, 1f)
        assertEquals("estimated", FovChoice.resolve(fov.ask, 500f, 1920, 1080, 1.01f).source)
        assertEquals("driver", FovChoice.resolve(fov.ask, 500f, 1920, 1080, 1.5f).source)
        assertEquals("driver", FovChoice.resolve(fov.ask, 500f, 1280, 720, 1f).source)
        fov.clear()
        // With nothing asked and a NaN driver focal, the default gives 60° across the long side.
        val fallback = FovChoice.resolve(fov.ask, Float.NaN, 1080, 1920, 0f)
        assertEquals("default", fallback.source)
        assertEquals(60f, CameraFov.hfov(fallback.focal, 1920), 0.01f)
        // forMode converts to a horizontal angle. A 16:9 horizontal stays 60 and mode passes
        // through, while a 4:3 horizontal or any diagonal comes out smaller.
        assertEquals(60f, FovChoice.forMode(60f, "horizontal", 1920, 1080), 1e-3f)
        assertEquals(60f, FovChoice.forMode(60f, "mode", 640, 480), 0f)
        assertTrue(FovChoice.forMode(60f, "horizontal", 1440, 1080) < 60f)
        assertTrue(FovChoice.forMode(60f, "diagonal", 1920, 1080) < 60f)
        assertEquals("1.00", FovChoice.zoomText(Float.NaN))
        assertEquals("2.50", FovChoice.zoomText(2.5f))
    }
}
