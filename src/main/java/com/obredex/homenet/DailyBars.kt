/*
 * Keeps at most the last 14 pairs of label and byte count and paints them as bars scaled to the
 * largest value. setData replaces the list and asks for both a layout and a redraw; onMeasure
 * fixes the height, and onDraw recomputes every position from the current width and height.
 */
package com.obredex.homenet

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import java.util.Locale

// daily usage bars for the last 14 entries, drawn by hand.
class DailyBars(c: Context) : View(c) {
    /**
     * Oldest first: the last item becomes the rightmost bar.
     */
    private var data: List<Pair<String, Long>> = emptyList()
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.PRIMARY }
    private val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE5E7EB.toInt() }
    private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE5E7EB.toInt(); strokeWidth = 2f }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Ui.MUTED; textSize = Ui.dp(context, 9f).toFloat(); textAlign = Paint.Align.CENTER
    }

    fun setData(d: List<Pair<String, Long>>) { data = d.takeLast(14); requestLayout(); invalidate() }

    override fun onMeasure(w: Int, h: Int) {
        super.onMeasure(w, h)
        // Width comes from super and the parent's spec; the height spec is ignored.
        setMeasuredDimension(measuredWidth, Ui.dp(context, 120f))
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = (height - Ui.dp(context, 22f)).toFloat() // room below for the day labels
        canvas.drawLine(0f, h, w, h, axisPaint)
        if (data.isEmpty()) {
            canvas.drawText("مفيش بيانات لسه", w / 2f, h / 2f, textPaint)
            return
        }

        val n = data.size
        // Values of zero or less get the empty color and, when some value is positive, a 3px stub.
        val maxValue = data.maxOfOrNull { it.second } ?: 0L
        // reference line at the top; with many bars the max value is written above it.
        canvas.drawLine(0f, Ui.dp(context, 16f).toFloat(), w, Ui.dp(context, 16f).toFloat(), axisPaint)
        // The max appears only above seven bars and per-bar values only at seven or fewer, so with
        // a positive max exactly one kind of number shows.
        if (maxValue > 0 && n > 7) {
            val maxPaint = Paint(textPaint).apply { textAlign = Paint.Align.RIGHT }
            canvas.drawText(Fmt.bytes(maxValue), w, (Ui.dp(context, 16f) - Ui.dp(context, 3f)).toFloat(), maxPaint)
        }

        val labelBand = Ui.dp(context, 14f)
        // Example: a 120dp view gives h = 98dp and plot = 98 − 16 − 14 = 68dp; the floor of 1
        // keeps it from going to zero or below.
        val plot = (h - Ui.dp(context, 16f) - labelBand).coerceAtLeast(1f)
        val gap = Ui.dp(context, 8f).toFloat()
        // Example at 1px per dp, w 300: 14 bars give (300 − 104) / 14 = 14; 3 bars give 94.7,
        // capped to 26.
        val barW = minOf(Ui.dp(context, 26f).toFloat(), (w - gap * (n - 1)) / n)
        val valuePaint = Paint(textPaint).apply { color = Ui.TEXT; textAlign = Paint.Align.CENTER }

        for (i in 0 until n) {
            // Bar i starts at w − barW and moves left by barW + gap per step, so capped bars leave
            // the left side empty.
            val x = w - (i + 1) * barW - i * gap // latest = rightmost
            val value = data[n - 1 - i].second
            // Example: max 2 GB, value 1 GB, plot 68 gives 34; if all values are zero every bar is
            // 2px.
            val bh = if (maxValue <= 0L) 2f else (value.toFloat() / maxValue * plot).coerceAtLeast(3f)
            val r = RectF(x, h - bh, x + barW, h)
            canvas.drawRoundRect(r, 4f, 4f, if (value > 0) barPaint else emptyPaint)
            // per-bar values only when there are at most seven bars.
            if (value > 0 && n <= 7) {
                canvas.drawText(short(value), x + barW / 2f, h - bh - Ui.dp(context, 4f), valuePaint)
            }
            val label = data[n - 1 - i].first.takeLast(2) // day number only
            canvas.drawText(label, x + barW / 2f, h + Ui.dp(context, 14f), textPaint)
        }
    }

    private fun short(v: Long): String = when {
        // Example: 1.5 GB gives "1.5", 300 MB gives "300" and under 1 MB gives "0", with no unit
        // added.
        v >= 1024L * 1024 * 1024 -> "%.1f".format(Locale.US, v / (1024.0 * 1024 * 1024))
        else -> (v / (1024 * 1024)).toString() // below a GB: whole MB
    }
}
