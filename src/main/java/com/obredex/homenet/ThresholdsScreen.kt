/*
 * Builds a scrollable form with three number fields: daily whole-network and per-device limits in
 * megabytes, and a monthly package in gigabytes. It loads the server's current values into the
 * fields, and a button posts all three back. Empty fields are sent as 0.
 */
package com.obredex.homenet

import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

class ThresholdsScreen(act: MainActivity) : Screen(act) {
    override val title = "تنبيهات الاستهلاك"
    override fun build(): View {
        // The column sits inside a ScrollView, which is what build returns, so the form can
        // scroll.
        val scroll = ScrollView(act)
        val root: LinearLayout = Ui.screenBg(act).also {
            val p = Ui.dp(act, 14f); it.setPadding(p, p, p, p)
        }
        scroll.addView(root)

        root.addView(Ui.txt(act, "لما الاستهلاك يعدي الرقم، يجيلك تنبيه على الموبايل. صفر يعني مقفول.", 13f, Ui.MUTED))

        val net = EditText(act).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = "حد الشبكة كلها في اليوم (ميجا)"; textSize = 15f }
        val dev = EditText(act).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = "حد الجهاز الواحد في اليوم (ميجا)"; textSize = 15f }
        val pkg = EditText(act).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = "باقة النت الشهرية بالجيجا (اختياري)"; textSize = 15f }
        root.addView(Ui.spaced(act, net, 12f)); root.addView(Ui.spaced(act, dev, 10f)); root.addView(Ui.spaced(act, pkg, 10f))

        // حمّل الحالي
        Net.get(act, "/api/thresholds") { r ->
            if (r.ok) {
                val j = r.json()
                Net.onMain {
                    // Fields are filled inside Net.onMain. A missing or zero value leaves the
                    // field empty so its hint shows, and saving that empty field sends 0 again.
                    val n = j.optInt("net_mb"); val d = j.optInt("device_mb"); val pg = j.optInt("package_gb")
                    if (n > 0) net.setText(n.toString())
                    if (d > 0) dev.setText(d.toString())
                    if (pg > 0) pkg.setText(pg.toString())
                }
            }
        }

        root.addView(Ui.spaced(act, Ui.btn(act, "احفظ الحدود", Ui.PRIMARY, Color.WHITE) {
            // Text that is empty or too large for an Int becomes 0, which the note above treats as
            // off. The number input type limits typing to digits.
            val j = JSONObject()
                .put("net_mb", net.text.toString().toIntOrNull() ?: 0)
                .put("device_mb", dev.text.toString().toIntOrNull() ?: 0)
                .put("package_gb", pkg.text.toString().toIntOrNull() ?: 0)
            // The toast reports either success or the text from rr.err().
            Net.post(act, "/api/thresholds", j) { rr -> Ui.toast(act, if (rr.ok) "اتحفظت" else "فشل: " + rr.err()) }
        }, 16f))
        return scroll
    }
}
