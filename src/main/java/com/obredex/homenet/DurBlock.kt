/*
 * The duration picker that GuestScreen puts on its network cards. DurPick keeps what was picked
 * (a preset, or the custom box's text); DurBlock.add draws the label, a row of preset buttons and
 * the custom-minutes box into a card and returns a reader that GuestArm.minutes turns into
 * minutes at tap time: 0 for no timer, null when the custom text is out of bounds.
 */
package com.obredex.homenet

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

/** What one picker holds: preset 0 = no timer, above 0 = those minutes, -1 = the custom box. */
class DurPick {
    var preset = 0
    var custom = ""
}

object DurBlock {
    private val PRESETS = listOf("بدون" to 0, "30 دقيقة" to 30, "ساعة" to 60, "ساعتين" to 120, "مدة تانية" to -1)

    fun add(c: Context, parent: LinearLayout, pick: DurPick, label: String): () -> Int? {
        parent.addView(Ui.spaced(c, Ui.txt(c, label, 12f, Ui.MUTED, true), 10f))
        val row = Ui.row(c)
        val box = EditText(c)
        box.setHint("عدد الدقايق (${GuestTimer.MIN_CUSTOM_MIN}–${GuestTimer.MAX_CUSTOM_MIN})")
        box.inputType = InputType.TYPE_CLASS_NUMBER
        box.textSize = 15f; box.setTextColor(Ui.TEXT); box.setHintTextColor(Ui.MUTED)
        box.setText(pick.custom)
        fun paint() {
            row.removeAllViews()
            for ((l, m) in PRESETS) {
                val b = if (pick.preset == m) Ui.btn(c, l, Ui.PRIMARY, Color.WHITE) {}
                    else Ui.soft(c, l) { pick.preset = m; paint() }
                row.addView(b)
                (b.layoutParams as LinearLayout.LayoutParams).marginEnd = Ui.dp(c, 6f)
            }
            box.visibility = if (pick.preset < 0) View.VISIBLE else View.GONE
        }
        paint()
        parent.addView(Ui.spaced(c, row, 6f))
        parent.addView(Ui.spaced(c, box, 6f))
        return {
            pick.custom = box.text.toString()
            GuestArm.minutes(pick.preset, pick.custom).also {
                if (it == null) Ui.toast(c, "اكتب مدة من ${GuestTimer.MIN_CUSTOM_MIN} لـ " +
                    "${GuestTimer.MAX_CUSTOM_MIN} دقيقة")
            }
        }
    }
}
