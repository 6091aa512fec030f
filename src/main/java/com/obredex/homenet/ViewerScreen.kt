/*
 * Builds a scrolling screen that creates or cancels a view-only code through POST /api/viewer and
 * shows the outcome in one text field. The field is assigned in build(), so build() must run
 * before make() or revoke() can write to it. The two buttons are the only callers of those
 * methods.
 */
package com.obredex.homenet

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import org.json.JSONObject

/**
 * إنشاء/إلغاء كود المشاهدة (POST /api/viewer).
 */
class ViewerScreen(act: MainActivity) : Screen(act) {
    override val title = "مستخدم مشاهدة"

    private lateinit var out: TextView

    override fun build(): View {
        val scroll = ScrollView(act)
        val body = Ui.screenBg(act)
        val p = Ui.dp(act, 14f)
        body.setPadding(p, p, p, p)
        scroll.addView(body)

        body.addView(Ui.txt(act,
            "كود تاني تقدر تديه لحد يشوف بس، ميقدرش يقطع ولا يغيّر حاجة.",
            13f, Ui.MUTED))

        out = Ui.txt(act, "", 15f, Ui.TEXT, bold = true)
        // The token is forced left-to-right while the surrounding text is Arabic.
        out.textDirection = View.TEXT_DIRECTION_LTR
        body.addView(Ui.spaced(act, out, 12f))

        body.addView(Ui.spaced(act, Ui.btn(act, "اعمل كود مشاهدة", Ui.PRIMARY, Color.WHITE) { make() }, 12f))

        body.addView(Ui.spaced(act, Ui.btn(act, "الغي الكود", Ui.CARD, Ui.RED) { revoke() }, 8f))
        return scroll
    }

    private fun make() {
        // An empty body asks for a new code. On success the reply's token field is shown, and
        // optString avoids an exception if the field is absent.
        Net.post(act, "/api/viewer", JSONObject()) { r ->
            if (r.ok) out.text = "الكود: " + r.json().optString("token")
            else Ui.toast(act, "فشل: " + r.err())
        }
    }

    private fun revoke() {
        // This uses the same endpoint as make(). Only the revoke flag tells the two requests
        // apart.
        val j = JSONObject().put("revoke", true)
        Net.post(act, "/api/viewer", j) { r ->
            if (r.ok) {
                out.text = "اتلغى"
                Ui.toast(act, "اتلغى")
            } else {
                Ui.toast(act, "فشل: " + r.err())
            }
        }
    }
}
