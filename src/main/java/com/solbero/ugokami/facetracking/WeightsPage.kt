/*
 * Builds a settings panel of collapsible channel groups. Each row in a group has a live bar, a raw
 * → sent readout, and two sliders that set that channel's weight and max. build() creates the
 * views and records one Row per channel in rows, then calls sync() to load the current Weights
 * values into the sliders. Any user slider change writes both values back through weights.set and
 * calls onChanged. refresh() is called with each frame's raw and sent arrays, and only rows
 * created by build are updated.
 */
package com.solbero.ugokami.facetracking

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale

/**
 * Per channel: a live output bar, the raw→sent readout, and its own weight
 * and max sliders; every slider change is applied and reported right away.
 */
class WeightsPage(
    private val context: Context,
    val weights: Weights,
    private val onChanged: () -> Unit,
) {
    /**
     * Filled by row() during build and cleared at its start, so sync and refresh only touch the
     * rows from the latest build.
     */
    private val rows = mutableListOf<Row>()
    private val density = context.resources.displayMetrics.density
    /**
     * Converts dp to pixels and truncates toward zero, so at density 2.75, dp(6) is 16.5 and
     * becomes 16.
     */
    private fun dp(v: Int) = (v * density).toInt()

    fun build(into: LinearLayout) {
        rows.clear()
        for (group in Channels.Group.values()) {
            // Only the head group starts expanded; tapping a header toggles its group.
            val container = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                visibility = if (group == Channels.Group.HEAD) View.VISIBLE else View.GONE
            }
            val header = TextView(context).apply {
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, dp(14), 0, dp(6))
                setTextColor(0xFFE8EAED.toInt())
            }
            val title = context.getString(groupLabel(group))
            // Reads the container's current visibility, so calling it right after the toggle keeps
            // the arrow in step with the group's state.
            fun label() {
                header.text = (if (container.visibility == View.VISIBLE) "▾  " else "▸  ") + title
            }
            label()
            header.setOnClickListener {
                container.visibility =
                    if (container.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                label()
            }
            into.addView(header)
            into.addView(container)

            // Every channel index is checked for each group, so rows inside a group appear in
            // channel-index order.
            for (i in 0 until Channels.COUNT) {
                if (Channels.groupOf(i) != group) continue
                container.addView(row(i))
            }
        }
        // Runs after every row exists. Setting progress from code reports fromUser false, which
        // the listener ignores, so this load does not write back or call onChanged.
        sync()
    }

    private fun row(i: Int): View {
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(6), 0, dp(6))
        }
        val top = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val name = TextView(context).apply {
            text = channelLabel(i)
            textSize = 14f
            setTextColor(0xFFE8EAED.toInt())
        }
        val values = TextView(context).apply {
            textSize = 12f
            gravity = Gravity.END
            setTextColor(0xFF9AA0A6.toInt())
        }
        top.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(values)
        box.addView(top)

        val bar = LiveBar(context, Channels.isSigned(i)).apply {
            // The angle check comes first, so a channel that is both angle and signed gets 45, not
            // 1.5.
            range = if (Channels.isAngle(i)) 45f else if (Channels.isSigned(i)) 1.5f else 1f
        }
        box.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(4); bottomMargin = dp(2)
        })

        val sliderRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val weightLabel = small()
        val maxLabel = small()
        val weightBar = SeekBar(context).apply { max = 200 }            // 0..10.0 step 0.05
        // The step count is the channel's limit divided by its step, truncated. An angle channel
        // with a limit of 90 and a step of 1 gets 90 positions.
        val maxBar = SeekBar(context).apply { max = (Channels.maxLimit(i) / maxStep(i)).toInt() }
        sliderRow.addView(half(weightLabel, weightBar), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        sliderRow.addView(half(maxLabel, maxBar), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        box.addView(sliderRow)

        val row = Row(i, bar, values, weightBar, weightLabel, maxBar, maxLabel)
        // Both sliders share this one listener. It reads both bars on every change, so weights.set
        // always receives the current pair, for example weight progress 30 → 1.5.
        val listener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                if (!fromUser) return
                weights.set(i, weightBar.progress * WEIGHT_STEP, maxBar.progress * maxStep(i))
                texts(row); onChanged()
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        }
        weightBar.setOnSeekBarChangeListener(listener); maxBar.setOnSeekBarChangeListener(listener)
        rows += row
        return box
    }

    private fun small() = TextView(context).apply { textSize = 12f; setTextColor(0xFFBDC1C6.toInt()) }

    private fun half(text: TextView, bar: SeekBar): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(text); addView(bar)
    }

    fun sync() {
        for (r in rows) {
            // Reverses the slider mapping by rounding to the nearest step, so a stored weight of
            // 1.5 gives 1.5 / 0.05 = 30.
            r.weightBar.progress = Math.round(weights.weight[r.index] / WEIGHT_STEP)
            r.maxBar.progress = Math.round(weights.max[r.index] / maxStep(r.index))
            texts(r)
        }
    }

    private fun texts(r: Row) {
        r.weightText.text = context.getString(R.string.weight_value, weights.weight[r.index])
        // Angle channels show their max through the degrees string, and all other channels use the
        // plain value string.
        r.maxText.text = if (Channels.isAngle(r.index))
            context.getString(R.string.max_degrees, weights.max[r.index])
        else context.getString(R.string.max_value, weights.max[r.index])
    }

    /** Push one frame's raw + adjusted values into the live bars and readouts. */
    fun refresh(raw: FloatArray?, sent: FloatArray?) {
        for (r in rows) {
            // A null array reads as 0 for the bar. The text readout shows a dash whenever raw is
            // null, even if sent is present.
            val rawValue = raw?.get(r.index) ?: 0f
            val sentValue = sent?.get(r.index) ?: 0f
            r.bar.show(rawValue, sentValue, weights.max[r.index])
            // Angles are shown as whole numbers and other channels with two decimals, formatted in
            // the device locale.
            val fmt = if (Channels.isAngle(r.index)) "%.0f → %.0f" else "%.2f → %.2f"
            r.values.text = if (raw == null) "–" else String.format(Locale.getDefault(), fmt, rawValue, sentValue)
        }
    }

    /**
     * Indices 0 to 5 have localized head names. Any other index shows its Channels.ALL entry as
     * is.
     */
    private fun channelLabel(i: Int): String = when (i) {
                0 -> context.getString(R.string.head_yaw)
                1 -> context.getString(R.string.head_pitch)
                2 -> context.getString(R.string.head_roll)
                3 -> context.getString(R.string.head_x)
                4 -> context.getString(R.string.head_y)
                5 -> context.getString(R.string.head_z)
                else -> Channels.ALL[i]
    }

    /**
     * Ties a channel index to its views, so sync, texts and refresh can update a row without
     * searching the layout.
     */
    private class Row(
        val index: Int,
        val bar: LiveBar,
        val values: TextView,
        val weightBar: SeekBar,
        val weightText: TextView,
        val maxBar: SeekBar,
        val maxText: TextView,
    )

    companion object {
        const val WEIGHT_STEP = 0.05f  // weight slider step
        /**
         * The angle check comes before the signed check. That gives 1 degree for angles, 0.05 for
         * other signed channels and 0.01 for the rest.
         */
        fun maxStep(i: Int): Float = when {
            Channels.isAngle(i) -> 1f            // degrees
            Channels.isSigned(i) -> WEIGHT_STEP
            else -> 0.01f
        }
        fun groupLabel(g: Channels.Group) = when (g) {
            Channels.Group.HEAD -> R.string.group_head
            Channels.Group.BROWS -> R.string.group_brows
            Channels.Group.EYES -> R.string.group_eyes
            Channels.Group.MOUTH -> R.string.group_mouth
            Channels.Group.JAW -> R.string.group_jaw
            Channels.Group.CHEEKS_NOSE -> R.string.group_cheeks_nose
        }
    }
}
