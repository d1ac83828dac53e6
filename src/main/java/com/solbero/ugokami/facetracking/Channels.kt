package com.solbero.ugokami.facetracking

/**
 * The channel table: six head channels (yaw, pitch and roll in degrees, then x, y and z), then
 * the 52 ARKit blend shapes, in the order the frames carry them.
 */
object Channels {
    val HEAD = listOf("head_yaw", "head_pitch", "head_roll", "head_x", "head_y", "head_z")

    /** ARKit's blend shapes, named as MediaPipe's categories name them. */
    val ARKIT = listOf(
        "browDownLeft", "browDownRight", "browInnerUp", "browOuterUpLeft", "browOuterUpRight",
        "cheekPuff", "cheekSquintLeft", "cheekSquintRight",
        "eyeBlinkLeft", "eyeBlinkRight", "eyeLookDownLeft", "eyeLookDownRight",
        "eyeLookInLeft", "eyeLookInRight", "eyeLookOutLeft", "eyeLookOutRight",
        "eyeLookUpLeft", "eyeLookUpRight", "eyeSquintLeft", "eyeSquintRight",
        "eyeWideLeft", "eyeWideRight",
        "jawForward", "jawLeft", "jawOpen", "jawRight",
        "mouthClose", "mouthDimpleLeft", "mouthDimpleRight", "mouthFrownLeft", "mouthFrownRight",
        "mouthFunnel", "mouthLeft", "mouthLowerDownLeft", "mouthLowerDownRight",
        "mouthPressLeft", "mouthPressRight", "mouthPucker", "mouthRight",
        "mouthRollLower", "mouthRollUpper", "mouthShrugLower", "mouthShrugUpper",
        "mouthSmileLeft", "mouthSmileRight", "mouthStretchLeft", "mouthStretchRight",
        "mouthUpperUpLeft", "mouthUpperUpRight",
        "noseSneerLeft", "noseSneerRight", "tongueOut",
    )

    val ALL = HEAD + ARKIT

    val COUNT = ALL.size

    enum class Group { HEAD, BROWS, EYES, MOUTH, JAW, CHEEKS_NOSE }

    fun groupOf(i: Int): Group {
        if (i < HEAD.size) return Group.HEAD
        val name = ALL[i]
        return when {
            name.startsWith("brow") -> Group.BROWS
            name.startsWith("eye") -> Group.EYES
            name.startsWith("jaw") -> Group.JAW
            name.startsWith("cheek") || name.startsWith("nose") -> Group.CHEEKS_NOSE
            else -> Group.MOUTH
        }
    }

    /** Yaw, pitch and roll, in degrees. */
    fun isAngle(i: Int): Boolean = i < 3

    /** The head channels go both ways; the blend shapes run 0..1. */
    fun isSigned(i: Int): Boolean = i < HEAD.size

    /** The cap a channel starts at: the whole span its bar shows. */
    fun defaultMax(i: Int): Float = maxLimit(i)

    fun maxLimit(i: Int): Float = when {
        isAngle(i) -> 45f
        isSigned(i) -> 1.5f
        else -> 1f
    }

    /** The channel of an ARKit shape, or -1 for a name that is not one (MediaPipe's `_neutral`). */
    fun indexOfShape(name: String): Int {
        val k = ARKIT.indexOf(name)
        return if (k < 0) -1 else HEAD.size + k
    }
}
