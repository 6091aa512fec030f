/*
 * Draws one of seven small outline icons on a Canvas, chosen by kind: 0 to 5 each have their own
 * glyph, and any other value gets the three-slider glyph. Every shape is placed as a fraction of
 * the side s of the largest square that fits and is centred in the view, so the icon scales with
 * its size. A single stroke Paint is reused for all shapes, and changing tint calls invalidate()
 * so the next onDraw paints in the new colour.
 */
package com.obredex.homenet

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/** Custom-drawn outline navigation icon. kind selects the glyph, tint is the stroke colour;
 *  drawn live on a Canvas so it stays crisp at any size and can be recoloured. */
class NavIcon(c: Context, private val kind: Int) : View(c) {
    /**
     * Round caps and joins keep stroke ends and corners soft; the stroke width in pixels comes
     * from dp().
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(1.7f); strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Opaque ARGB grey by default; the setter only stores the value and schedules a redraw.
     */
    var tint = 0xFF9CA3AF.toInt()
        set(v) { field = v; invalidate() }

    /**
     * Converts dp to pixels with the screen density; at density 2.0, 1.7 dp becomes 3.4 px.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // For a 48×32 view: s = 32, ox = 8, oy = 0, so the icon sits in a 32-pixel square centred
        // horizontally.
        val s = min(w, h); val ox = (w - s) / 2f; val oy = (h - s) / 2f   // square box, centred
        // Colour and width are set again on every draw so a tint change takes effect.
        p.color = tint; p.strokeWidth = dp(1.7f)
        // Inner box spanning 70% of the width and 60% of the height: with s = 100 and no offset,
        // that is left 15, top 20, right 85, bottom 80.
        val r = RectF(ox + s * 0.15f, oy + s * 0.2f, ox + s * 0.85f, oy + s * 0.8f)

        when (kind) {
            0 -> {   // top panel on two legs with a base line
                val panelBottom = r.top + s * 0.40f
                canvas.drawRoundRect(RectF(r.left, r.top, r.right, panelBottom), dp(2f), dp(2f), p)
                // The legs start at the panel's lower edge and stop 0.12s above r.bottom, where
                // the base line is drawn.
                canvas.drawLine(r.left + s * 0.20f, panelBottom, r.left + s * 0.20f, r.bottom - s * 0.12f, p)
                canvas.drawLine(r.right - s * 0.20f, panelBottom, r.right - s * 0.20f, r.bottom - s * 0.12f, p)
                canvas.drawLine(r.left + s * 0.12f, r.bottom - s * 0.12f, r.right - s * 0.12f, r.bottom - s * 0.12f, p)
            }
            1 -> {   // box with two antennas and a dot
                canvas.drawRoundRect(RectF(r.left, r.top + s * 0.22f, r.right, r.bottom), dp(2f), dp(2f), p)
                // Each antenna runs from the box's top edge up to r.top, slanting outward.
                canvas.drawLine(r.left + s * 0.20f, r.top + s * 0.22f, r.left + s * 0.12f, r.top, p)
                canvas.drawLine(r.right - s * 0.20f, r.top + s * 0.22f, r.right - s * 0.12f, r.top, p)
                canvas.drawCircle(ox + s * 0.5f, r.top + s * 0.42f, dp(1.2f), p)
            }
            2 -> {   // arch over a bar with a dot below
                val cx = ox + s * 0.5f; val t = oy + s * 0.22f
                val path = Path()
                path.moveTo(cx - s * 0.26f, t + s * 0.34f); path.lineTo(cx - s * 0.26f, t + s * 0.14f)
                // The two quadratic curves meet at the apex (cx, t − 0.06s), which closes the arch
                // over the straight sides.
                path.quadTo(cx - s * 0.24f, t - s * 0.06f, cx, t - s * 0.06f)
                path.quadTo(cx + s * 0.24f, t - s * 0.06f, cx + s * 0.26f, t + s * 0.14f)
                path.lineTo(cx + s * 0.26f, t + s * 0.34f)
                canvas.drawPath(path, p)
                // The bar is 0.34s each side of centre, wider than the arch's 0.26s, so it
                // overhangs both sides.
                canvas.drawLine(cx - s * 0.34f, t + s * 0.34f, cx + s * 0.34f, t + s * 0.34f, p)
                canvas.drawCircle(cx, t + s * 0.44f, dp(1.4f), p)
            }
            3 -> {   // circle with a diagonal stroke
                canvas.drawCircle(ox + s * 0.5f, oy + s * 0.5f, s * 0.32f, p)
                canvas.drawLine(ox + s * 0.28f, oy + s * 0.72f, ox + s * 0.72f, oy + s * 0.28f, p)
            }
            4 -> {   // three horizontal lines
                for (i in 0 until 3) {
                    // For i = 0, 1, 2 the lines sit at r.top + 0.10s, 0.34s and 0.58s; with s =
                    // 100 that is 30, 54 and 78 below oy, all inside r.bottom at 80.
                    val y = r.top + (i * 0.24f + 0.1f) * s
                    canvas.drawLine(r.left + s * 0.1f, y, r.right - s * 0.1f, y, p)
                }
            }
            5 -> {   // bar chart with a base line
                val base = r.bottom - s * 0.05f
                canvas.drawLine(r.left + s * 0.08f, base, r.right - s * 0.08f, base, p)
                // The three bars rise 0.22s, 0.40s and 0.30s from the shared base.
                canvas.drawLine(r.left + s * 0.16f, base, r.left + s * 0.16f, base - s * 0.22f, p)
                canvas.drawLine(ox + s * 0.5f, base, ox + s * 0.5f, base - s * 0.40f, p)
                canvas.drawLine(r.right - s * 0.16f, base, r.right - s * 0.16f, base - s * 0.30f, p)
            }
            else -> {  // three lines, each with a knob at a different position
                val x0 = r.left + s * 0.10f; val x1 = r.right - s * 0.10f
                val ys = floatArrayOf(r.top + s * 0.08f, oy + s * 0.5f, r.bottom - s * 0.08f)
                // Knob x positions, one for each line in ys, so the three knobs sit at different
                // points along the slider tracks.
                val dots = floatArrayOf(x0 + s * 0.24f, x1 - s * 0.22f, x0 + s * 0.36f)
                for (i in 0 until 3) {
                    canvas.drawLine(x0, ys[i], x1, ys[i], p)
                    canvas.drawCircle(dots[i], ys[i], dp(2.2f), p)
                }
            }
        }
    }
}
