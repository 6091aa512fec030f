/*
 * Holds a string and the matrix Qr.encode makes from it, and paints the matrix either into this
 * view or into a new bitmap. Both paths use a 4-module light margin and a whole-pixel cell size.
 * Until setText is called, or when encoding returns null, onDraw paints only the light background
 * and toBitmap returns null.
 */
package com.obredex.homenet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * Renders a string as a QR code onto a canvas. Quiet zone of 4
 * modules, crisp integer cell size. Also renders itself headlessly
 * to a Bitmap.
 */
class QrView(c: Context) : View(c) {
    private var text: String? = null
    private var matrix: Array<BooleanArray>? = null
    private val dark = Paint().apply { color = Color.BLACK; isAntiAlias = false; isDither = false; style = Paint.Style.FILL }
    private val light = Paint().apply { color = Color.WHITE; isAntiAlias = false; style = Paint.Style.FILL }

    fun setText(text: String) {
        this.text = text
        // Null when the text exceeds capacity, which leaves the view blank.
        matrix = Qr.encode(text)
        // requestLayout lets onMeasure run again; invalidate repaints with the new matrix.
        requestLayout(); invalidate()
    }

    fun payload() = text
    fun modules() = matrix?.size ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Falls back to Ui.dp(context, 240f) when the width spec gives zero.
        val side = if (w > 0) w else Ui.dp(context, 240f)
        // keep square; cap by available height when it is constrained
        val use = if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && (h in 1..<side)) h else side
        setMeasuredDimension(use, use)
    }

    private val quiet = 4

    /**
     * Integer division keeps cells crisp; for example, 21 modules plus 8 margin in 300 px gives
     * cell 10 and uses 290 px.
     */
    private fun cell(): Int {
        val m = matrix ?: return 0
        val n = m.size + quiet * 2
        val side = minOf(width, height)
        return if (n > 0) side / n else 0
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), light)
        val m = matrix ?: return
        val cell = cell()
        if (cell < 1) return
        val n = m.size
        val side = cell * (n + quiet * 2)
        // Leftover pixels are split evenly to centre the code.
        val left = (width - side) / 2
        val top = (height - side) / 2
        val q = quiet * cell
        for (y in 0 until n) for (x in 0 until n) {
            if (m[y][x]) {
                val l = left + q + x * cell; val t = top + q + y * cell
                canvas.drawRect(l.toFloat(), t.toFloat(), (l + cell).toFloat(), (t + cell).toFloat(), dark)
            }
        }
    }

    /** Render the QR headlessly to a bitmap at most [px] pixels wide. */
    fun toBitmap(px: Int = 1400): Bitmap? {
        val m = matrix ?: return null
        val n = m.size
        // With the default 1400 and 21 modules, cell is 1400 / 29 = 48 and the bitmap is 1392 px
        // square; too small a px returns null.
        val cell = px / (n + quiet * 2)
        if (cell < 1) return null
        val side = cell * (n + quiet * 2)
        val bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawRect(0f, 0f, side.toFloat(), side.toFloat(), light)
        val q = quiet * cell
        for (y in 0 until n) for (x in 0 until n) {
            if (m[y][x]) {
                val l = q + x * cell; val t = q + y * cell
                canvas.drawRect(l.toFloat(), t.toFloat(), (l + cell).toFloat(), (t + cell).toFloat(), dark)
            }
        }
        return bmp
    }
}
