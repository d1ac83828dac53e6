package com.solbero.ugokami.facetracking

import java.util.Locale

/**
 * Where the frames go. Counts what the pipeline carries, from the camera through the analyser,
 * the face and hand engines and the sender, and every WINDOW_MS turns the window's counts into
 * a few lines of text.
 *
 * Written by the threads that do the work, read by the UI, so it is all under one lock. Every
 * call site is a list append and a few adds, not worth a lock of its own.
 */
class Perf(private val clock: () -> Long, private val french: Boolean = false) {

    /** What is on screen. Blank until the first line is due. */
    @Volatile var lastText: String = ""
        private set

    /** The last text's summary in one line. */
    @Volatile var lastShort: String = ""
        private set

    /** What the camera was asked for, worded. */
    @Volatile var asked: String = ""

    private var w = Window().apply { from = clock() }

    /**
     * Restarting the window here means the next text needs a full WINDOW_MS from now.
     */
    fun reset() {
        synchronized(this) {
            w = Window().apply { from = clock() }
            lastText = ""
            lastShort = ""
        }
    }

    /** One frame off the camera. */
    @Synchronized fun camera(timestampNs: Long, frameNs: Long, exposureNs: Long, iso: Int,
                             aeLo: Int, aeHi: Int) {
        if (timestampNs > 0L) {
            // The first timestamped frame of the window sets the start timestamp. Frames without a
            // timestamp still count toward camFrames.
            if (w.camFirstNs == 0L) w.camFirstNs = timestampNs
            w.camLastNs = timestampNs
        }
        w.camFrames++
        if (frameNs > 0L) w.frameMs += frameNs / 1e6f
        if (exposureNs > 0L) w.exposureMs += exposureNs / 1e6f
        if (iso > 0) w.iso += iso.toFloat()
        // The last reported range wins. With aeHi still at -1 the text shows "?".
        if (aeHi > 0) { w.aeLo = aeLo; w.aeHi = aeHi }
    }

    @Synchronized fun arrived(convertMs: Float) {
        w.arrived++
        // Only finite, non-negative samples are kept.
        if (kotlin.math.abs(convertMs) <= Float.MAX_VALUE && convertMs >= 0f) {
            w.convertMs += convertMs
        }
    }

    @Synchronized fun analysed(inputMs: Float, handsMs: Float, totalMs: Float, copied: Boolean) {
        w.inputMs += inputMs
        if (handsMs > 0f) w.handsMs += handsMs
        w.busyMs += totalMs
        if (copied) w.copies++
    }

    @Synchronized fun faceHanded() { w.handed++ }

    @Synchronized fun faceResult(latencyMs: Long, mathMs: Float, gpu: Boolean) {
        w.results++
        if (latencyMs >= 0) w.latencyMs += latencyMs.toFloat()
        w.mathMs += mathMs
        // gpu holds the last result's value, not a count.
        w.gpu = gpu
    }

    @Synchronized fun handResult(latencyMs: Long, stride: Int) {
        w.handResults++
        if (latencyMs >= 0) w.handLatencyMs += latencyMs.toFloat()
        // The stride shown is the last one reported.
        w.handStride = stride
    }

    @Synchronized fun handDraw(ms: Float) { w.handDrawMs += ms }

    @Synchronized fun sent(encodeMs: Float, sendMs: Float) {
        w.sent++
        w.encodeMs += encodeMs
        w.sendMs += sendMs
    }

    @Synchronized fun sendDropped() { w.sendDropped++ }

    /**
     * One frame from the native engine: [out] is its output array, read at fixed slots, and
     * [convertMs] the time from the capture result to the analyser.
     */
    @Synchronized fun native(out: FloatArray, convertMs: Float) {
        // The slots read go up to 131, so [out] needs at least 132 entries or this throws.
        w.nFrames++
        if (out[0] == 1f) w.nFaces++
        w.nWrap += out[131]
        w.nCall += out[130]
        w.nFace += out[100]
        // Zero or negative values are skipped, so these means cover only frames where the stage
        // reported time. nFace, nLift, nWrap and nCall keep every frame, zeros included.
        if (out[101] > 0f) w.nDet += out[101]
        if (out[102] > 0f) w.nLmk += out[102]
        if (out[103] > 0f) w.nBs += out[103]
        w.nLift += out[104]
        if (out[105] > 0f) w.nSubmit += out[105]
        // This flag, nOnFace and nNnapi hold the last frame's value, not a window total.
        w.nHandsOn = out[108] == 1f
        if (kotlin.math.abs(convertMs) <= Float.MAX_VALUE && convertMs >= 0f) {
            // Capture to result is the camera-side wait plus the engine call from out[130], kept
            // only when [convertMs] passes the same finiteness check as in arrived.
            w.nLatency += convertMs + out[130]
        }
        // The hand timings are taken only on a frame where the engine's counter (out[115])
        // has moved since the last frame, so each new value is one sample.
        val processed = out[115]
        // Because nProcLast starts at -1 in every new window, the first native frame of a window
        // never adds hand timings, even if the counter moved.
        if (w.nHandsOn && processed != w.nProcLast && w.nProcLast >= 0f) {
            w.nPass += out[110]
            w.nPalms += out[111]
            w.nHandLmk += out[112] + out[113]
            w.nPose += out[114]
        }
        // First and last value of the engine's counter within this window.
        if (w.nProcFirst < 0f) w.nProcFirst = processed
        w.nProcLast = processed
        w.nOnFace = out[119]
        w.nNnapi = out[121] == 1f || out[122] == 1f
    }

    /**
     * Null until one window's worth has accumulated. After that, once per window's worth, the
     * text and (as a side effect) the short one-liner.
     */
    @Synchronized fun due(handsOn: Boolean, gpuHands: Boolean): String? {
        val now = clock()
        val span = now - w.from
        // The window closes only when due is called, so span can exceed WINDOW_MS. Rates divide by
        // the real span, e.g. 5.2 s for 5200 ms.
        if (span < WINDOW_MS) return null
        val x = w
        // The new window starts at the same `now` that ended the old one, so no time falls between
        // windows.
        w = Window().apply { from = now }
        val s = span / 1000f
        // Any native frame in the window switches the whole text to the native wording. The
        // camera-side counters are then unused apart from camera, arrived, busy and send.
        if (x.nFrames > 0) return nativeText(x, s, span)

        val lang = if (french) FR else EN
        // N timestamps span N - 1 intervals. For example, 151 frames over 5e9 ns give 150 * 1e9 /
        // 5e9 = 30 frames/s. Without two increasing timestamps it falls back to frames over the
        // window.
        val camFps = if (x.camFrames > 1 && x.camLastNs > x.camFirstNs)
            (x.camFrames - 1) * 1e9f / (x.camLastNs - x.camFirstNs) else x.camFrames / s
        val converted = if (x.copies > 0) lang[7] else lang[8]
        // Clamped so a window with more results than hand-overs shows 0 dropped/s instead of a
        // negative rate.
        val coming = (x.handed - x.results).coerceAtLeast(0)

        val text = buildString {
            appendLine(f(lang[0], camFps, mean(x.frameMs), max(x.frameMs),
                mean(x.exposureMs), mean(x.iso).toInt(),
                if (x.aeHi > 0) "${x.aeLo}-${x.aeHi}" else "?", asked))
            appendLine(f(lang[1], median(x.convertMs), mean(x.inputMs), converted))
            // Busy share of the window. For example, 2500 ms busy over 5000 ms shows 50%.
            appendLine(f(lang[2], x.arrived / s, (x.busyMs * 100 / span).toFloat(),
                mean(x.inputMs), mean(x.handsMs),
                if (x.arrived > 0) (x.busyMs / x.arrived).toFloat() else 0f))
            appendLine(f(lang[3], x.results / s, x.handed / s, coming / s,
                median(x.latencyMs), p90(x.latencyMs), mean(x.mathMs),
                if (x.gpu) "GPU" else "CPU"))
            // Here the hands line follows the caller's flag. The native text follows the engine's
            // out[108] instead.
            if (handsOn) appendLine(f(lang[4], x.handResults / s, median(x.handLatencyMs),
                mean(x.handDrawMs), x.handStride,
                if (gpuHands) "GPU" else "CPU"))
            else appendLine(lang[5])
            append(f(lang[6], x.sent / s, mean(x.encodeMs), mean(x.sendMs), max(x.sendMs),
                x.sendDropped))
        }
        lastText = text
        // Both lastText and lastShort change only when a window closes. reset blanks them.
        lastShort = f(lang[9], camFps, x.arrived / s, x.results / s,
            if (x.gpu) "GPU" else "CPU", coming / s)
        return lastText
    }

    private fun nativeText(x: Window, s: Float, span: Long): String {
        val lang = if (french) FR else EN
        val n = if (french) NFR else NEN
        val camFps = if (x.camFrames > 1 && x.camLastNs > x.camFirstNs)
            (x.camFrames - 1) * 1e9f / (x.camLastNs - x.camFirstNs) else x.camFrames / s
        val text = buildString {
            appendLine(f(lang[0], camFps, mean(x.frameMs), max(x.frameMs),
                mean(x.exposureMs), mean(x.iso).toInt(),
                if (x.aeHi > 0) "${x.aeLo}-${x.aeHi}" else "?", asked))
            appendLine(f(n[0], median(x.convertMs), mean(x.nWrap)))
            appendLine(f(n[1], x.arrived / s, (x.busyMs * 100 / span).toFloat(),
                mean(x.nCall), p90(x.nCall)))
            appendLine(f(n[2], x.nFrames / s, x.nFaces / s, mean(x.nDet), mean(x.nLmk),
                mean(x.nBs), median(x.nFace), p90(x.nFace), mean(x.nLift),
                median(x.nLatency), p90(x.nLatency)))
            // Hand results per second, from how far the engine's counter moved in the window.
            val procFps = if (x.nProcFirst >= 0f && x.nProcLast >= x.nProcFirst)
                (x.nProcLast - x.nProcFirst) / s else 0f
            if (x.nHandsOn) appendLine(f(n[3], procFps, mean(x.nPass), mean(x.nPalms),
                mean(x.nHandLmk), mean(x.nPose), mean(x.nSubmit), x.nOnFace.toInt(),
                if (x.nNnapi) "NNAPI" else "CPU"))
            else appendLine(lang[5])
            append(f(lang[6], x.sent / s, mean(x.encodeMs),
                mean(x.sendMs), max(x.sendMs), x.sendDropped))
        }
        lastText = text
        // Hands report 0/s when the engine said hands were off.
        lastShort = f(n[4], camFps, x.nFrames / s, median(x.nFace),
            if (x.nHandsOn) (if (x.nProcFirst >= 0f && x.nProcLast >= x.nProcFirst)
                (x.nProcLast - x.nProcFirst) / s else 0f) else 0f)
        return lastText
    }

    /**
     * Locale.ROOT keeps '.' as the decimal mark, the French text included.
     */
    private fun f(format: String, vararg args: Any?) = String.format(Locale.ROOT, format, *args)

    private class Window {
        var from = 0L
        var camFrames = 0
        var camFirstNs = 0L
        var camLastNs = 0L

        val frameMs = ArrayList<Float>()
        val exposureMs = ArrayList<Float>()
        val iso = ArrayList<Float>()
        var aeLo = -1
        var aeHi = -1

        val convertMs = ArrayList<Float>()
        var arrived = 0
        var copies = 0
        val inputMs = ArrayList<Float>()
        val handsMs = ArrayList<Float>()
        // A Double, since it sums every frame's time over the window.
        var busyMs = 0.0

        var handed = 0
        var results = 0
        val latencyMs = ArrayList<Float>()
        val mathMs = ArrayList<Float>()
        var gpu = false
        var handResults = 0
        var handStride = 0
        val handLatencyMs = ArrayList<Float>()
        val handDrawMs = ArrayList<Float>()

        var sent = 0
        var sendDropped = 0
        val encodeMs = ArrayList<Float>()
        val sendMs = ArrayList<Float>()

        var nFrames = 0
        var nFaces = 0
        val nWrap = ArrayList<Float>()
        val nDet = ArrayList<Float>()
        val nLmk = ArrayList<Float>()
        val nBs = ArrayList<Float>()
        val nFace = ArrayList<Float>()
        val nLift = ArrayList<Float>()
        val nSubmit = ArrayList<Float>()
        val nCall = ArrayList<Float>()
        val nLatency = ArrayList<Float>()
        val nPass = ArrayList<Float>()
        val nPalms = ArrayList<Float>()
        val nHandLmk = ArrayList<Float>()
        val nPose = ArrayList<Float>()
        // -1 marks "no counter value yet in this window". Valid counter values are never negative.
        var nProcFirst = -1f
        var nProcLast = -1f
        var nHandsOn = false
        var nOnFace = 0f
        var nNnapi = false
    }

    companion object {
        private val EN = arrayOf(
            // 0 camera: frames/s, frame, longest, exposure, ISO, AE range, asked
            "camera   %.1f frames/s (frame %.1f ms, longest %.1f), exposure %.1f ms, ISO %d, AE range %s (asked %s)",
            // 1 convert: capture result to analyser, into MediaPipe, how (7 or 8)
            "convert  capture result to analyser %.1f ms (median: CameraX's RGBA " +
                "and the wait), into MediaPipe %.1f ms (%s)",
            // 2 analyser: frames/s, busy, face hand-over, hands, whole
            "analyser %.1f frames/s, busy %.0f%% (face hand-over %.1f ms, hands %.1f ms, " +
                "whole %.1f ms a frame)",
            // 3 face: results/s, handed/s, dropped/s, median latency, p90, our measures, where
            "face     %.1f results/s of %.1f handed (%.1f/s dropped by MediaPipe), " +
                "frame to result %.0f ms median, %.0f p90, our measures %.1f ms, %s",
            // 4 hands: results/s, latency, draw, stride, where
            "hands    %.1f results/s, frame to result %.0f ms, draw %.1f ms, one frame " +
                "in %d, %s",
            // 5 hands off, 6 send, 7 copied, 8 not copied
            "hands    off",
            "send     %.1f frames/s, encode %.1f ms, send %.1f ms (longest %.1f), %d dropped",
            "Bitmap copy, padded rows",
            "from the camera's buffer",
            // 9 short: camera fps, analyser fps, face fps, where, dropped fps
            "Perf: camera %.1f/s, analyser %.1f/s, face %.1f/s %s (%.1f/s dropped)",
        )

        /**
         * Each entry must keep the index, placeholders and argument order of the matching EN
         * entry, since the same format calls feed both.
         */
        private val FR = arrayOf(
            "cam\u00e9ra    %.1f images/s (image %.1f ms, la plus longue %.1f), exposition %.1f ms, ISO %d, plage AE %s (demand\u00e9e %s)",
            "conversion du r\u00e9sultat de capture \u00e0 l'analyse %.1f ms (m\u00e9diane : RGBA de CameraX et attente), vers MediaPipe %.1f ms (%s)",
            "analyse   %.1f images/s, occup\u00e9e %.0f%% (remise au visage %.1f ms, mains %.1f ms, total %.1f ms par image)",
            "visage    %.1f r\u00e9sultats/s sur %.1f remises (%.1f/s jet\u00e9es par MediaPipe), image \u2192 r\u00e9sultat %.0f ms m\u00e9diane, %.0f p90, nos mesures %.1f ms, %s",
            "mains     %.1f r\u00e9sultats/s, image \u2192 r\u00e9sultat %.0f ms, dessin %.1f ms, une image sur %d, %s",
            "mains     \u00e9teintes",
            "envoi     %.1f images/s, encodage %.1f ms, envoi %.1f ms (le plus long %.1f), %d jet\u00e9es",
            "copie en Bitmap, lignes compl\u00e9t\u00e9es",
            "depuis le tampon de la cam\u00e9ra",
            "Perf : cam\u00e9ra %.1f/s, analyse %.1f/s, visage %.1f/s %s (%.1f/s jet\u00e9es)",
        )

        private val NEN = arrayOf(
            // 0 convert: capture result to analyser, planes to the engine
            "convert  capture result to analyser %.1f ms (median: CameraX's YUV, no RGBA), planes to the engine %.2f ms (read in place)",
            // 1 analyser: frames/s, busy, engine call mean, p90
            "analyser %.1f frames/s, busy %.0f%% (the engine %.1f ms a frame, p90 %.1f)",
            // 2 face: every timing here comes from the engine's output
            "face     %.1f results/s (native, every frame read), with a face %.1f/s; detector %.1f ms, mesh %.1f ms, blend shapes %.1f ms, face %.1f ms median, %.1f p90, lift %.2f ms; capture to result %.0f ms median, %.0f p90",
            // 3 hands
            "hands    %.1f results/s, pass %.1f ms (palms %.1f, landmarks %.1f, pose %.1f), hand-over %.2f ms, palms on the face refused %d, %s",
            // 4 short: camera fps, native fps, face, hands fps
            "Perf: camera %.1f/s, native %.1f/s, face %.1f ms, hands %.1f/s",
        )

        /**
         * Must stay index- and placeholder-aligned with NEN.
         */
        private val NFR = arrayOf(
            "conversion du r\u00e9sultat de capture \u00e0 l'analyse %.1f ms (m\u00e9diane : YUV de CameraX, sans RGBA), plans vers le moteur %.2f ms (lus sur place)",
            "analyse   %.1f images/s, occup\u00e9e %.0f%% (le moteur %.1f ms par image, p90 %.1f)",
            "visage    %.1f r\u00e9sultats/s (natif, chaque image lue), avec un visage %.1f/s ; d\u00e9tecteur %.1f ms, maillage %.1f ms, blendshapes %.1f ms, visage %.1f ms m\u00e9diane, %.1f p90, \u00e9claircissement %.2f ms ; capture \u2192 r\u00e9sultat %.0f ms m\u00e9diane, %.0f p90",
            "mains     %.1f r\u00e9sultats/s, passe %.1f ms (paumes %.1f, points %.1f, pose %.1f), remise %.2f ms, paumes sur le visage refus\u00e9es %d, %s",
            "Perf : cam\u00e9ra %.1f/s, natif %.1f/s, visage %.1f ms, mains %.1f/s",
        )

        /**
         * Empty lists give 0 rather than NaN, so an idle window prints zeros.
         */
        fun mean(v: List<Float>) = if (v.isEmpty()) 0f else v.sum() / v.size
        fun max(v: List<Float>) = v.maxOrNull() ?: 0f

        fun median(v: List<Float>) = quantile(v, 0.5f)
        fun p90(v: List<Float>) = quantile(v, 0.9f)

        fun quantile(v: List<Float>, q: Float): Float {
            if (v.isEmpty()) return 0f
            val s = v.sorted()
            // Nearest rank on a sorted copy at index round((n - 1) * q). With 10 samples, p90
            // picks index 8 (9 * 0.9 + 0.5 = 8.6). The median of 4 picks index 2, the upper
            // middle.
            return s[((s.size - 1) * q + 0.5f).toInt().coerceIn(0, s.size - 1)]
        }

        /** How long one window of measurements lasts. */
        const val WINDOW_MS = 5000L

        const val TAG = "UgokamiPerf"
    }
}
