/*
 * Checks the text Perf builds from its counters and the view coordinates PreviewMapping gives.
 * Perf reads time only through the lambda it is built with, so a test closes a window by moving
 * now. Before WINDOW_MS, due returns null; after it, due returns the report. The report has one
 * line each for camera, convert, analyser, face, hands and send.
 */
package com.solbero.ugokami.facetracking

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the screen reports and where it draws: Perf and PreviewMapping. */
class PerfRulesTest {
    /**
     * Starts at zero so the first window is due exactly at WINDOW_MS.
     */
    private var now = 0L
    private val perf = Perf({ now })

    @Test
    fun eachWindowTurnsItsCountsIntoText() {
        perf.asked = "1920x1080, 30-30"
        for (i in 0..150) perf.camera(1_000_000_000L + i * 33_333_333L, 33_333_333L, 10_000_000L, 400, 30, 30)
        repeat(100) {
            // The NaN first arrival is left out, so the convert line still reads 2.0 ms.
            perf.arrived(if (it == 0) Float.NaN else 2f)
            perf.analysed(1f, 0f, 5f, it % 2 == 0)
            perf.faceHanded()
        }
        // The rates below imply a five-second window: 100 handed frames read 20.0/s, 90 results
        // read 18.0/s with 2.0/s dropped, and 50 sends read 10.0/s. Likewise 100 frames of 5 ms
        // keep the analyser busy 10%.
        repeat(90) { perf.faceResult(20, 1f, false) }
        repeat(50) { perf.sent(1f, 2f) }
        perf.sendDropped()
        now = Perf.WINDOW_MS - 1
        assertNull(perf.due(false, false))
        assertEquals("", perf.lastText)
        now = Perf.WINDOW_MS
        val lines = perf.due(false, false)!!.lines()
        assertEquals("camera   30.0 frames/s (frame 33.3 ms, longest 33.3), exposure 10.0 ms, ISO 400, AE range 30-30 (asked 1920x1080, 30-30)", lines[0])
        assertTrue(lines[1], lines[1].startsWith("convert  capture result to analyser 2.0 ms") && lines[1].endsWith("(Bitmap copy, padded rows)"))
        assertEquals("analyser 20.0 frames/s, busy 10% (face hand-over 1.0 ms, hands 0.0 ms, whole 5.0 ms a frame)", lines[2])
        assertTrue(lines[3], lines[3].startsWith("face     18.0 results/s of 20.0 handed (2.0/s dropped by MediaPipe)"))
        assertEquals("hands    off", lines[4])
        assertEquals("send     10.0 frames/s, encode 1.0 ms, send 2.0 ms (longest 2.0), 1 dropped", lines[5])
        assertEquals("Perf: camera 30.0/s, analyser 20.0/s, face 18.0/s CPU (2.0/s dropped)", perf.lastShort)
        // The next window starts where this one ended, empty.
        now += Perf.WINDOW_MS
        // One hand result over the window reads 0.2/s, and its 2 shows as one frame in 2; the two
        // true flags turn the hands line on.
        perf.handResult(40, 2)
        assertTrue(perf.due(true, true)!!.lines()[4].startsWith("hands    0.2 results/s, frame to result 40 ms, draw 0.0 ms, one frame in 2, GPU"))
        perf.reset()
        assertEquals("", perf.lastShort)
    }

    @Test
    fun nativeFramesSwitchToTheEnginesWording() {
        val out = FloatArray(256)
        out[0] = 1f; out[100] = 6f; out[101] = 2f; out[108] = 1f; out[110] = 4f; out[130] = 7f
        for (i in 0 until 10) {
            out[115] = i.toFloat()
            // Ten native frames over the window read as 2.0 results/s.
            perf.native(out, 3f)
        }
        now = Perf.WINDOW_MS
        val lines = perf.due(false, false)!!.lines()
        assertTrue(lines[1], lines[1].startsWith("convert  capture result to analyser 0.0 ms (median: CameraX's YUV"))
        assertTrue(lines[3], lines[3].startsWith("face     2.0 results/s (native, every frame read), with a face 2.0/s; detector 2.0 ms"))
        assertTrue(lines[3], lines[3].endsWith("capture to result 10 ms median, 10 p90"))
        assertTrue(lines[4], lines[4].startsWith("hands    1.8 results/s, pass 4.0 ms"))
        assertEquals("Perf: camera 0.0/s, native 2.0/s, face 6.0 ms, hands 1.8/s", perf.lastShort)
        // p90 of 0..9 gives 8 and the median of 1..4 gives 3, so both pick a sorted element rather
        // than averaging neighbours; the mean of nothing is 0.
        assertEquals(8f, Perf.p90((1..10).map { it.toFloat() - 1 }))
        assertEquals(3f, Perf.median(listOf(4f, 1f, 3f, 2f)))
        assertEquals(0f, Perf.mean(emptyList()))
    }

    @Test
    fun previewFillsTheViewCentredAndMirrored() {
        val out = FloatArray(2)
        // Filling a 1080x1920 view with a 480x640 picture scales by the larger ratio, 1920/640 =
        // 3, to 1440 wide. The left edge therefore sits at (1080 − 1440) / 2 = −180.
        PreviewMapping.mapUpright(0f, 0f, 480, 640, 1080f, 1920f, out)
        assertArrayEquals(floatArrayOf(-180f, 0f), out, 1e-4f)
        // Mirrored, x 0.25 becomes 0.75 of 640, which is 480, while y 0.5 of 480 is 240.
        PreviewMapping.map(0.25f, 0.5f, 640, 480, 0, 640f, 480f, true, out)
        assertArrayEquals(floatArrayOf(480f, 240f), out, 1e-4f)
        PreviewMapping.map(0f, 0f, 640, 480, 90, 480f, 640f, false, out)
        assertArrayEquals(floatArrayOf(480f, 0f), out, 1e-4f)
        // Hand points come mirrored, as the preview shows the picture: the left edge stays left.
        PreviewMapping.mapHand(0f, 0.5f, 640, 480, 90, 90, 480f, 640f, out)
        assertArrayEquals(floatArrayOf(0f, 320f), out, 1e-4f)
    }
}
