/*
 * Builds a scrolling single-card form with a server field prefilled from storage, a token field, a
 * save button and a status line. The save button's handler reads the fields that build creates, so
 * build must run first. Saving trims both inputs and stores the address and the token secret. It
 * then requests /api/devices and either switches to tab 0 or shows why the connection failed.
 */
package com.obredex.homenet

import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

/**
 * First setup: enter the server address and the token, save them and test the
 * connection. On success it switches to the first tab.
 */
class SetupScreen(act: MainActivity) : Screen(act) {

    override val title get() = "الإعداد الأول"
    /**
     * These fields are assigned in build. Reading them before build runs throws an
     * uninitialized-property exception.
     */
    private lateinit var serverBox: EditText
    private lateinit var tokenBox: EditText
    private lateinit var status: TextView

    override fun build(): View {
        val scroll = ScrollView(act)
        val root = Ui.screenBg(act).apply { setPadding(Ui.dp(act, 16f), Ui.dp(act, 16f),
            Ui.dp(act, 16f), Ui.dp(act, 16f)) }
        val card = Ui.card(act, 18f)
        card.addView(Ui.txt(act, "ربط التطبيق بالسيرفر", 18f, Ui.TEXT, true))
        card.addView(Ui.spaced(act, Ui.txt(act,
            "الصق التوكن اللي ظهر لك في صفحة الإعداد. مش هتحتاج باسورد الراوتر هنا.",
            13f, Ui.MUTED), 6f))

        card.addView(Ui.spaced(act, Ui.txt(act, "عنوان السيرفر", 13f, Ui.TEXT, true), 16f))
        serverBox = EditText(act).apply {
            setText(Store.server(act))
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
            textSize = 14f
        }
        card.addView(serverBox)

        card.addView(Ui.spaced(act, Ui.txt(act, "التوكن", 13f, Ui.TEXT, true), 12f))
        tokenBox = EditText(act).apply {
            hint = "الصق التوكن هنا"
            // The visible-password variation shows the pasted token as plain text, so it can be
            // checked.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            textSize = 14f
        }
        card.addView(tokenBox)

        card.addView(Ui.spaced(act,
            Ui.btn(act, "حفظ واختبار الاتصال", Ui.PRIMARY, Color.WHITE) { save() }, 18f))
        status = Ui.txt(act, "", 13f, Ui.MUTED)
        card.addView(Ui.spaced(act, status, 12f))

        root.addView(card)
        scroll.addView(root)
        return scroll
    }

    private fun save() {
        val url = serverBox.text.toString().trim().trimEnd('/')
        val tok = tokenBox.text.toString().trim()
        // If either field is empty after trimming, a toast is shown and nothing is stored.
        if (url.isEmpty() || tok.isEmpty()) {
            Ui.toast(act, "اكتب العنوان والتوكن"); return
        }
        // Stored before the test request is sent.
        Store.put(act, "server", url)
        Store.putSecret(act, "token", tok)
        status.text = "جاري الاختبار..."
        // A failed test does not undo the address and token already stored.
        Net.get(act, "/api/devices") { r ->
            if (r.ok) {
                status.text = "تم الربط بنجاح"; status.setTextColor(Ui.GREEN)
                // The app switches to the first tab only when the request succeeds.
                act.selectTab(0)
            } else {
                // A 401 is reported as a wrong token. Any other failure shows r.err().
                status.text = "فشل الاتصال: " +
                    (if (r.code == 401) "التوكن غلط" else r.err())
                status.setTextColor(Ui.RED)
            }
        }
    }
}
