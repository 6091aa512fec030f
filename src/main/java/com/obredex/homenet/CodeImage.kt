/*
 * Renders the guest code card offscreen into a bitmap. render builds a vertical LinearLayout of
 * text views and an optional QrView, measures it at exactly px wide with unbounded height, lays it
 * out, and draws it onto a white ARGB_8888 canvas. The views are never attached to a window, so
 * these explicit measure and layout calls are what give them their size.
 */
package com.obredex.homenet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

// بيرسم كارت كود شبكة الضيوف (مع QR لو فيه payload) على Bitmap عن طريق Views و Canvas.
object CodeImage {
    fun render(c: Context, code: String, ssid: String, until: Long, qrPayload: String?,
               px: Int = 1080): Bitmap {
        // Padding scales with the width, so the default 1080 px gives 60 px.
        val pad = px / 18
        val root = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.WHITE)
            setPadding(pad, pad, pad, pad)
        }
        // Views are appended in call order, so the card reads top to bottom in the order of the
        // calls below.
        fun addTxt(s: String, sp: Float, color: Int): TextView {
            val tv = TextView(c).apply {
                text = s; textSize = sp; setTextColor(color)
            }
            root.addView(tv)
            return tv
        }
        val dark = 0xFF12202E.toInt(); val muted = 0xFF5A6B7C.toInt()
        addTxt("كود شبكة الضيوف", 22f, muted)
        // Text sizes are in sp, so they follow the device font scale rather than px.
        addTxt(Guest.codeText(code), 64f, dark).apply {
            setTypeface(typeface, Typeface.BOLD)
            // Forcing left-to-right keeps the code's characters in order inside the right-to-left
            // layout.
            textDirection = View.TEXT_DIRECTION_LTR
            gravity = Gravity.CENTER
            setPadding(0, pad / 3, 0, pad / 5)
        }
        addTxt("الشبكة: $ssid", 20f, dark)
        // When until is 0 or less, the closing-time line is left out.
        if (until > 0) addTxt("بيقفل ${Fmt.left(until)}", 18f, muted).setPadding(0, pad / 6, 0, 0)
        if (qrPayload != null) {
            val qr = QrView(c).apply { setText(qrPayload) }
            // The QR code is square and fills the width inside the padding: 1080 − 120 gives 960
            // px.
            val qrSize = px - pad * 2
            root.addView(qr, LinearLayout.LayoutParams(qrSize, qrSize).apply { topMargin = pad / 3 })
        }
        // قياس ورسم
        root.measure(View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // Height is clamped to at least 1, because createBitmap rejects a zero height.
        val h = root.measuredHeight.coerceAtLeast(1)
        root.layout(0, 0, px, h)
        val bmp = Bitmap.createBitmap(px, h, Bitmap.Config.ARGB_8888)
        // The canvas is filled first so that transparent areas come out white.
        val canvas = Canvas(bmp); canvas.drawColor(Color.WHITE); root.draw(canvas)
        return bmp
    }
}
