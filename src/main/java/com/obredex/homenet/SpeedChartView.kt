/*
 * Draws the speed tests of the seven days that end with the latest one: each test a dot at its
 * time and its speed, joined by a line, scaled to the fastest, with each day's name below.
 */
package com.obredex.homenet

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import java.util.Calendar
import java.util.Locale

class SpeedChartView(c: Context) : View(c) {
    /** (seconds, Mbit/s), oldest first. */
    private var tests: List<Pair<Long, Double>> = emptyList()
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.PRIMARY; strokeWidth = 4f; style = Paint.Style.STROKE }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.PRIMARY }
    private val axis = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE5E7EB.toInt(); strokeWidth = 2f }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Ui.MUTED; textSize = Ui.dp(context, 9f).toFloat(); textAlign = Paint.Align.CENTER
    }

    fun setTests(t: List<Pair<Long, Double>>) { tests = t.sortedBy { it.first }; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val top = Ui.dp(context, 16f).toFloat()
        val h = (height - Ui.dp(context, 22f)).toFloat() // room below for the day names
        canvas.drawLine(0f, h, w, h, axis)
        if (tests.isEmpty()) { canvas.drawText("مفيش بيانات لسه", w / 2f, h / 2f, label); return }
        val end = tests.last().first
        val start = end - 7 * 86400L
        val max = tests.maxOf { it.second }.coerceAtLeast(1.0)
        canvas.drawLine(0f, top, w, top, axis)
        canvas.drawText("%.0f".format(Locale.US, max), w - Ui.dp(context, 10f), top - Ui.dp(context, 3f), label)
        // Right to left, as the screen reads: the latest test sits at the right edge.
        val pad = Ui.dp(context, 8f).toFloat()
        fun x(ts: Long) = pad + (w - 2 * pad) * ((ts.coerceAtLeast(start) - start).toFloat() / (end - start))
        fun y(v: Double) = h - ((v / max) * (h - top)).toFloat()
        val path = Path()
        tests.forEachIndexed { i, (ts, v) -> if (i == 0) path.moveTo(x(ts), y(v)) else path.lineTo(x(ts), y(v)) }
        canvas.drawPath(path, line)
        for ((ts, v) in tests) canvas.drawCircle(x(ts), y(v), 5f, dot)
        // One name under the middle of each of the seven days.
        val cal = Calendar.getInstance()
        for (d in 0 until 7) {
            val mid = start + d * 86400L + 43200L
            cal.timeInMillis = mid * 1000
            canvas.drawText(DAY_NAMES(cal.get(Calendar.DAY_OF_WEEK) - 1).toString(), x(mid), h + Ui.dp(context, 14f), label)
        }
    }
}
