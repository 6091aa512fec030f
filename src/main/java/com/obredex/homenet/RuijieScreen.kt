/*
 * The local login try on the two Ruijie routers (RuijieLocal): a user name and password, one
 * button per router, and what the router answered. It only logs in; nothing is written.
 */
package com.obredex.homenet

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ScrollView

/**
 * Holds no state of its own: each router's button starts its own login thread and reports through
 * the action passed to its lambda.
 */
class RuijieScreen(act: MainActivity) : Screen(act) {

    override val title get() = "الدخول المحلي لراوترات Ruijie"

    override fun build(): View {
        val scroll = ScrollView(act)
        val b = Ui.screenBg(act)
        val p = Ui.dp(act, 14f)
        b.setPadding(p, p, p, p)
        scroll.addView(b)
        val c = Ui.card(act)
        c.addView(Ui.cardHead(act, "اختبار قراءة فقط", "بيدخل على الراوتر من واي فاي البيت ويقرا ردّه، من غير أي تغيير."))
        // The user box starts filled with "admin"; the password box starts empty and masked.
        val user = EditText(act).apply { setText("admin"); textSize = 14f; inputType = InputType.TYPE_CLASS_TEXT }
        val pass = EditText(act).apply {
            setHint("الباسورد"); textSize = 14f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        c.addView(Ui.spaced(act, user, 8f))
        c.addView(Ui.spaced(act, pass, 6f))
        b.addView(c)
        // One button per entry from RuijieLocal.routers; each lambda keeps its own r, so a tap
        // logs in to that router only.
        for (r in RuijieLocal.routers(act)) {
            b.addView(Ui.spaced(act, Ui.action(act, "جرّب الدخول لـ${r.label} (${r.host})", false) { a ->
                a.busy("بجرب أدخل…")
                // The user name is trimmed but the password is not, so spaces in the password are
                // sent as typed.
                val u = user.text.toString().trim(); val pw = pass.text.toString()
                Thread {
                    // The login runs off the main thread; o.ok picks the success or failure view,
                    // and o.detail is shown in both cases.
                    val o = RuijieLocal.login(act, r, u, pw)
                    Net.onMain { if (o.ok) a.ok("دخلنا ✓\n${o.detail}") else a.fail(o.detail) }
                }.start()
            }, 10f))
        }
        return scroll
    }
}
