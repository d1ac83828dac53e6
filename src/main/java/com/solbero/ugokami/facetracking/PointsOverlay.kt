/*
 * A View that draws face mesh points, an up-pointing triangle and hand skeletons over the preview.
 * show and showHands write volatile fields and call postInvalidate, so callers need not be on the
 * UI thread. onDraw maps every point through PreviewMapping into view pixels. Hands are drawn
 * first, then the triangle, then the mesh in two passes so measured eye points sit on top. The
 * scratch arrays out, tip, left and right are used only while drawing.
 */
package com.solbero.ugokami.facetracking

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * 人脸网点、朝上指示与手部骨架的预览叠加层。
 */
class PointsOverlay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /** 是否绘制。 */
    var shown = true
        set(v) { field = v; postInvalidate() }

    private val plain = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(80, 230, 255) }
    /**
     * Used for indices in EyeGeometry.MEASURED; plain is used for all others.
     */
    private val measured = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 70, 200) }

    /**
     * Interleaved sensor-normalized x,y pairs, the same form drawUp obtains from Place.sensorOf.
     */
    @Volatile private var points: FloatArray? = null
    /**
     * Sensor width and height. If either is at most 0, the mesh and the triangle are not drawn.
     */
    @Volatile private var pointsW = 0
    @Volatile private var pointsH = 0
    /** 显示朝向。 */
    @Volatile private var turn = 0
    /** 跟踪时的 upright 朝向。 */
    @Volatile private var trackedTurn = 0

    /** 映射结果缓冲。 */
    private val out = FloatArray(2)

    // 朝上指示三角形
    private val upPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 255, 255); alpha = 200
    }
    private val upPath = Path()
    /**
     * drawHands also reuses tip and left as endpoint buffers.
     */
    private val tip = FloatArray(2)
    private val left = FloatArray(2)
    private val right = FloatArray(2)

    /**
     * Builds the triangle in upright coordinates near the top centre, then maps it through sensor
     * space, so it points to the tracked upright top under any display turn.
     */
    private fun drawUp(canvas: Canvas, vw: Float, vh: Float) {
        val w = pointsW.toFloat(); val h = pointsH.toFloat()
        val r = Orientation.norm(trackedTurn)
        // 转 90/270 时 upright 宽高互换
        val uw = if (r == 90 || r == 270) h else w
        val uh = if (r == 90 || r == 270) w else h
        val cx = uw * 0.5f
        // upright 坐标 → 视图坐标
        fun at(x: Float, y: Float, out: FloatArray) {
            val s = Place.sensorOf(x, y, w, h, r)
            PreviewMapping.map(s[0], s[1], pointsW, pointsH, turn, vw, vh, true, out)
        }
        // With uh = 640, the tip is at (240, 19.2), the base centre at (240, 70.4) and the offset
        // point at (272, 70.4).
        at(cx, uh * 0.03f, tip); at(cx + uh * 0.05f, uh * 0.11f, left); at(cx, uh * 0.11f, right)
        // Half-base vector measured in view space; the corners at base centre ± it keep the
        // triangle symmetric after mapping.
        val dx = left[0] - right[0]; val dy = left[1] - right[1]
        upPath.reset()
        upPath.moveTo(tip[0], tip[1])
        upPath.lineTo(right[0] + dx, right[1] + dy)
        upPath.lineTo(right[0] - dx, right[1] - dy)
        upPath.close()
        canvas.drawPath(upPath, upPaint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Hands are drawn even when no face points are present.
        if (shown) drawHands(canvas)
        val vw = width.toFloat(); val vh = height.toFloat()
        if (shown && pointsW > 0 && pointsH > 0) drawUp(canvas, vw, vh)
        val p = points ?: return
        // At least two points are required.
        if (!shown || pointsW <= 0 || pointsH <= 0 || p.size < 4) return
        val n = p.size / 2
        // 以前 468 个网点的横向跨度估算点半径
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
        // Span of mapped x over the first FaceMath.FACE_OVAL_LAST points, or over all n if there
        // are fewer.
        for (i in 0 until minOf(n, FaceMath.FACE_OVAL_LAST)) {
            PreviewMapping.map(p[i * 2], p[i * 2 + 1], pointsW, pointsH, turn, vw, vh, true, out)
            minX = min(minX, out[0]); maxX = max(maxX, out[0])
        }
        // A 270 px span gives radius 3, while 450 px gives 5, clamped to 4.
        val ptR = ((maxX - minX) / 90f).coerceIn(1f, 4f)
        // 先画普通点,再画测量点(压在上层)
        for (pass in 0..1) for (i in 0 until n) {
            // Pass 0 draws plain points and pass 1 draws measured ones, which are 1.6 times
            // larger.
            val hi = i in EyeGeometry.MEASURED
            if (hi != (pass == 1)) continue
            PreviewMapping.map(p[i * 2], p[i * 2 + 1], pointsW, pointsH, turn, vw, vh, true, out)
            canvas.drawCircle(out[0], out[1], if (hi) ptR * 1.6f else ptR, if (hi) measured else plain)
        }
    }

    // 手部关键点(21 点,xy 交错)
    @Volatile private var handL: FloatArray? = null
    @Volatile private var handR: FloatArray? = null
    /**
     * Upright size used by mapUpright; 0 disables hand drawing.
     */
    @Volatile private var handW = 0
    @Volatile private var handH = 0
    // 手部点所在的 sensor 尺寸与朝向
    @Volatile private var handSensorW = 0
    @Volatile private var handSensorH = 0
    /**
     * -1 means no tracked turn, which forces upright mapping.
     */
    @Volatile private var handTurn = 0

    /**
     * Index 0 is the left hand and index 1 is the right, matching listOf(handL, handR).
     */
    private val handPaints = arrayOf(
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 214, 60); strokeWidth = 3f },
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(90, 240, 120); strokeWidth = 3f },
    )

    /**
     * With the defaults (sizes 0, turn -1), hands are mapped as upright points.
     */
    fun showHands(
        l: FloatArray?, r: FloatArray?, width: Int, height: Int,
        sensorW: Int = 0, sensorH: Int = 0, uprightTurn: Int = -1,
    ) {
        // Repeated empty updates cause no redraw, and the stored sizes are left unchanged.
        if (l == null && r == null && handL == null && handR == null) return
        handL = l; handR = r; handW = width; handH = height
        handSensorW = sensorW; handSensorH = sensorH; handTurn = uprightTurn
        postInvalidate()
    }

    /** 更新网点及其宽高、跟踪朝向与显示朝向。 */
    fun show(p: FloatArray?, width: Int, height: Int, uprightTurn: Int, shownTurn: Int) {
        // shownTurn drives PreviewMapping for every drawing, hands included.
        points = p; pointsW = width; pointsH = height; turn = shownTurn; trackedTurn = uprightTurn
        postInvalidate()
    }

    private fun drawHands(canvas: Canvas) {
        val w = handW; val h = handH
        if (w <= 0 || h <= 0) return
        val vw = width.toFloat(); val vh = height.toFloat()
        val sw = handSensorW; val sh = handSensorH
        // 有 sensor 尺寸且手部朝向与显示朝向不同时按 sensor 映射,否则按 upright 映射
        val sensor = sw > 0 && sh > 0 && handTurn >= 0 &&
                Orientation.norm(handTurn) != Orientation.norm(turn)
        // For example, a handTurn of 90 with a display turn of 0 uses mapHand, while equal turns
        // or missing sensor sizes use mapUpright.
        for ((hi, pts) in listOf(handL, handR).withIndex()) {
            // Arrays shorter than 42 floats are skipped.
            if (pts == null || pts.size < 42) continue
            val paint = handPaints[hi]
            for (k in BONES.indices step 2) {
                val a = BONES[k]; val b = BONES[k + 1]
                val ax: Float; val ay: Float; val bx: Float; val by: Float
                if (sensor) {
                    // Each result is copied to locals before the shared buffer is reused for the
                    // other endpoint.
                    PreviewMapping.mapHand(pts[a * 2], pts[a * 2 + 1], sw, sh, handTurn, turn, vw, vh, tip)
                    ax = tip[0]; ay = tip[1]
                    PreviewMapping.mapHand(pts[b * 2], pts[b * 2 + 1], sw, sh, handTurn, turn, vw, vh, left)
                    bx = left[0]; by = left[1]
                } else {
                    PreviewMapping.mapUpright(pts[a * 2], pts[a * 2 + 1], w, h, vw, vh, tip)
                    ax = tip[0]; ay = tip[1]
                    PreviewMapping.mapUpright(pts[b * 2], pts[b * 2 + 1], w, h, vw, vh, left)
                    bx = left[0]; by = left[1]
                }
                canvas.drawLine(ax, ay, bx, by, paint)
            }
            // Joints are drawn as radius-5 circles over the bones.
            for (i in 0 until Hands.POINTS) {
                if (sensor) PreviewMapping.mapHand(pts[i * 2], pts[i * 2 + 1], sw, sh, handTurn, turn, vw, vh, tip)
                else PreviewMapping.mapUpright(pts[i * 2], pts[i * 2 + 1], w, h, vw, vh, tip)
                canvas.drawCircle(tip[0], tip[1], 5f, paint)
            }
        }
    }

    /**
     * BONES holds 21 index pairs. Chains 1-4, 5-8, 9-12, 13-16 and 17-20 hang off base points
     * linked to point 0, and bases 5, 9, 13 and 17 are joined across.
     */
    companion object {
        /** 手部 21 点骨骼连线(点对)。 */
        val BONES = intArrayOf(
            0, 1, 1, 2, 2, 3, 3, 4, 0, 5, 5, 6, 6, 7, 7, 8, 5, 9, 9, 10, 10, 11, 11, 12, 9,
            13, 13, 14, 14, 15, 15, 16, 13, 17, 0, 17, 17, 18, 18, 19, 19, 20,
        )
    }
}
