package com.solbero.ugokami.facetracking

import kotlin.math.abs

/**
 * 屏幕朝向跟随(纯函数,无 Android 依赖)。
 *
 * 表面判定用 45° 判据:角度 +45 后整除 90 再取模 4,四个表面各占以 0/90/180/270 为中心的 90°。
 */
object Orientation {
    const val AUTO = -1
    const val MARGIN = 15
    val CHOICES = intArrayOf(AUTO, 0, 90, 180, 270)

    /**
     * Kotlin's % keeps the sign of the dividend. Adding 360 makes the result 0..359 for any input,
     * e.g. -30 → 330.
     */
    fun norm(deg: Int): Int = ((deg % 360) + 360) % 360

    /** 传感器角 → 显示表面(0..3)。 */
    fun surfaceIndex(rotation: Int): Int = (norm(rotation + 45) / 90) % 4

    /**
     * 跟随逻辑:
     *  - degrees<0(无传感器读数)→ 保持 current(规一化)
     *  - 与 current 对应朝向相差 <= 60° → 保持 current(防抖)
     *  - 否则落到最近表面对应的 0/90/180/270
     */
    fun follow(degrees: Int, current: Int): Int {
        if (degrees < 0) return norm(current)
        val cw = norm(degrees)
        // Sensor degrees turn opposite to display rotation, so current 90 is compared against 270.
        val diff = abs(cw - norm(360 - norm(current))) // current 换成同向口径再比
        val d = if (diff > 180) 360 - diff else diff
        // Switching needs more than 60° away, past the 45° surface boundary, so a phone held near
        // a boundary does not flicker.
        if (d <= 60) return norm(current)
        // degrees 100 → surface 1 → 360 - 90 = 270. degrees 0 → 360, normalised to 0.
        return norm(360 - norm(cw + 45) / 90 % 4 * 90) // 表面 → 旋转角
    }

    /** 选项循环(未知值回到首项)。 */
    fun next(choice: Int): Int {
        val i = CHOICES.indexOf(choice)
        // Cycles AUTO → 0 → 90 → 180 → 270 → AUTO.
        return CHOICES[if (i < 0) 0 else (i + 1) % CHOICES.size]
    }

    /**
     * 生效旋转:AUTO 时取 phone,否则取所选角。
     */
    fun used(choice: Int, phone: Int): Int =
        if (choice == AUTO) norm(phone) else norm(choice)
}
