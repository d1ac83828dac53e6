package com.solbero.ugokami.facetracking

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * A thin bar showing three numbers: what the camera computed (raw), what was
 * actually sent, and the limit, drawn as a tick. Values are scaled by [range].
 * A signed bar grows from the centre and has a tick on each side.
 */
class LiveBar(context: Context, private val signed: Boolean) : View(context) {
    private val dp = resources.displayMetrics.density

    private val track = Paint().apply { color = 0xFF2A2D33.toInt() }
    private val rawPaint = Paint().apply { color = 0xFF7A808A.toInt() }
    private val sentPaint = Paint().apply { color = 0xFFD9DEE6.toInt() }
    private val tick = Paint().apply { color = 0xFFE0A050.toInt() }

    private var raw = 0f
    private var sent = 0f
    private var limit = 1f
    var range = 1f

    fun show(raw: Float, sent: Float, limit: Float) {
        // Skips the redraw when all three values are unchanged.
        if (raw == this.raw && sent == this.sent && limit == this.limit) return
        this.raw = raw
        this.sent = sent
        this.limit = limit
        invalidate()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Fixed height of 10 dp; the width follows the parent's spec.
        setMeasuredDimension(getDefaultSize(0, widthSpec), (10 * dp).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, track)

        // A range of zero or less would divide by zero or flip the bar, so it is treated as 1.
        val full = range.takeIf { it > 0f } ?: 1f
        if (signed) {
            val mid = w / 2f
            // min and max keep the rectangle ordered, so a negative value extends left of the
            // centre.
            canvas.drawRect(min(mid, x(mid, full, sent)), 0f, max(mid, x(mid, full, sent)), h, sentPaint)
            // The raw value is a thinner band drawn over the middle of the sent one.
            canvas.drawRect(min(mid, x(mid, full, raw)), h * 0.35f, max(mid, x(mid, full, raw)), h * 0.65f, rawPaint)
            drawTick(canvas, x(mid, full, limit), h)
            drawTick(canvas, x(mid, full, -limit), h)
        } else {
            canvas.drawRect(0f, 0f, unsignedX(full, w, sent), h, sentPaint)
            canvas.drawRect(0f, h * 0.35f, unsignedX(full, w, raw), h * 0.65f, rawPaint)
            drawTick(canvas, unsignedX(full, w, limit), h)
        }
    }

    /**
     * Values past the range stick to the edges. With a width of 200, a range of 2 and a value of
     * -1, this gives 100 - 0.5 * 100 = 50.
     */
    private fun x(mid: Float, full: Float, v: Float): Float =
        mid + (v / full).coerceIn(-1f, 1f) * mid

    private fun unsignedX(full: Float, w: Float, v: Float): Float =
        (v / full).coerceIn(0f, 1f) * w

    private fun drawTick(canvas: Canvas, x: Float, h: Float) {
        // The tick is 2 dp wide, centred on x.
        canvas.drawRect(x - dp, 0f, x + dp, h, tick)
    }
}
