/*
 * Stand-in for what the models see (no camera picture is read here): a small text file, named by
 * the system property `scene`, that a run or a test may change while the app runs. It is read
 * again whenever it changes. Each line is a key and its numbers; `#` starts a comment:
 *
 *   points X Y Z         every face landmark (478) at one place, normalised to the frame
 *   point I X Y Z        one face landmark
 *   matrix M0 .. M15     the face's transformation matrix, as MediaPipe gives it
 *   shape NAME SCORE     one blend-shape score, by MediaPipe's category name
 *   hand LABEL SCORE X0 Y0 Z0 .. Z20 WX0 WY0 WZ0 .. WZ20
 *                        one hand: its handedness, 21 normalised points, 21 world points (m)
 *   native SLOT V ..     the native engine's output floats, from SLOT on
 *   blob SLOT F ..       a blob the native engine writes into SLOT, as little-endian floats
 *
 * With no point lines the scene shows no face; with no hand lines, no hands.
 */
package standin

import java.io.File

class Scene private constructor(lines: List<String>) {
    class Hand(val label: String, val score: Float, val points: FloatArray, val world: FloatArray)

    /** 478 x, y, z triples, or null without a face. */
    var points: FloatArray? = null
        private set
    var matrix: FloatArray? = null
        private set
    val shapes = LinkedHashMap<String, Float>()
    val hands = ArrayList<Hand>()

    init {
        for (raw in lines) {
            val words = raw.substringBefore('#').trim().split(Regex("\\s+"))
            if (words.size < 2) continue
            val numbers = words.drop(1).mapNotNull { it.toFloatOrNull() }
            when (words[0]) {
                "points" -> points = FloatArray(FACE_POINTS * 3) { numbers[it % 3] }
                "point" -> {
                    val p = face()
                    for (k in 0..2) p[numbers[0].toInt() * 3 + k] = numbers[k + 1]
                }
                "matrix" -> matrix = numbers.take(16).toFloatArray()
                "shape" -> shapes[words[1]] = words[2].toFloat()
                "hand" -> {
                    val n = words.drop(2).map { it.toFloat() }
                    hands += Hand(words[1], n[0], n.subList(1, 64).toFloatArray(), n.subList(64, 127).toFloatArray())
                }
            }
        }
    }

    private fun face(): FloatArray = points ?: FloatArray(FACE_POINTS * 3).also { points = it }

    companion object {
        const val FACE_POINTS = 478

        private var file: File? = null
        private var stamp = -1L
        private var cached = Scene(emptyList())

        /** What the scene shows now. */
        @JvmStatic
        @Synchronized
        fun current(): Scene {
            val path = System.getProperty("scene") ?: return Scene(emptyList())
            val f = File(path)
            val modified = f.lastModified() xor f.length()
            if (f != file || modified != stamp) {
                file = f
                stamp = modified
                cached = Scene(if (f.isFile) f.readLines() else emptyList())
            }
            return cached
        }
    }
}
