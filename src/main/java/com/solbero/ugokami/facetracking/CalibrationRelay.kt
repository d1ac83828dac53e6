package com.solbero.ugokami.facetracking

// Queues replies to calibration steps. Each reply is handed out `times` times
// by [due] before the next queued one comes up.
class CalibrationRelay(private val times: Int = 3) {

    private val pending = ArrayDeque<Pair<String, Int>>()

    @Synchronized
    fun answer(json: String, zoom: Float) {
        // An empty reply is never queued.
        if (json.isEmpty()) return
        // `zoom` is added to the reply object unless it already carries one.
        val line = if (json.trimEnd().endsWith("}") && "\"zoom\"" !in json) {
            json.trimEnd().dropLast(1) + ",\"zoom\":${FovChoice.zoomText(zoom)}}"
        } else json.trimEnd()
        pending.addLast(line to times)
    }

    fun refuse(step: String, zoom: Float) {
        // A cancel gets no reply.
        if (step == "cancel") return
        // Only letters, digits and '_' of the step name are echoed, at most 16;
        // an "end" step is answered with an empty name.
        val safe = step.filter { it.isLetterOrDigit() || it == '_' }.take(16)
        answer("""{"step":"${if (step == "end") "" else safe}","ok":false,"why":"unsupported"}""", zoom)
    }

    @Synchronized
    fun due(): String? {
        val (text, left) = pending.firstOrNull() ?: return null
        pending.removeFirst()
        // Puts the reply back at the front with one use fewer. With times = 3 it is returned three
        // times in a row; with times of 1 or less it is returned once.
        if (left > 1) pending.addFirst(text to left - 1)
        return text
    }

    @Synchronized
    fun clear() = pending.clear()
}
