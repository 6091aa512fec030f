/*
 * The MAC spoofing alerts, opened from ReportsScreen ("تنبيهات انتحال الماك"): the server's alerts
 * feed (/api/alerts) narrowed to kind "spoof", newest first as the feed gives them, one card each
 * with the device, time and the server's text. Tapping a card with a mac opens that device.
 */
package com.obredex.homenet

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

class SpoofScreen(act: MainActivity) : Screen(act) {
    override val title = "تنبيهات انتحال الماك"
    private lateinit var body: LinearLayout

    override fun build(): View {
        val scroll = ScrollView(act)
        body = Ui.screenBg(act)
        val p = Ui.dp(act, 14f); body.setPadding(p, p, p, p)
        scroll.addView(body)
        body.addView(Ui.txt(act, "بجيب التنبيهات…", 13f, Ui.MUTED))
        return scroll
    }

    override fun refresh() {
        if (!::body.isInitialized) return
        Net.get(act, "/api/alerts?limit=200") { r ->
            body.removeAllViews()
            if (!r.ok) { body.addView(Ui.txt(act, "فشل: ${r.err()}", 14f, Ui.RED)); return@get }
            val arr = r.json().optJSONArray("alerts")
            val spoof = (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }
                .filter { it.optString("kind") == "spoof" }
            body.addView(Ui.txt(act, "جهاز بياخد ماك جهاز تاني عشان يعدّي القواعد.", 13f, Ui.MUTED))
            if (spoof.isEmpty()) {
                body.addView(Ui.spaced(act, Ui.txt(act, "مفيش محاولات انتحال", 14f, Ui.GREEN, true), 10f)); return@get
            }
            for (a in spoof) {
                val c = Ui.card(act, 12f)
                c.addView(Ui.txt(act, jstr(a, "device").ifEmpty { jstr(a, "mac") }, 14f, Ui.AMBER, true))
                c.addView(Ui.spaced(act, Ui.txt(act, AlertLogic.stamp(a.optLong("ts")), 11f, Ui.MUTED), 3f))
                val text = jstr(a, "text")
                if (text.isNotEmpty()) c.addView(Ui.spaced(act, Ui.txt(act, text, 12f, Ui.TEXT), 4f))
                val mac = jstr(a, "mac")
                if (mac.isNotEmpty()) c.setOnClickListener { DeviceOpen.open(act, mac, jstr(a, "device"), a) }
                body.addView(Ui.spaced(act, c, 6f))
            }
        }
    }
}
