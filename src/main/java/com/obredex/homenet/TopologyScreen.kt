/*
 * Fetches the routers and their attached devices, then draws one section per router with the main
 * router first. load requests the topology endpoint and, on the main thread, clears the body. It
 * then shows either an error line or the reordered routers, each with a title followed by an empty
 * note or one card per child device. build and refresh share load. The lateinit guard turns a
 * refresh before build into a no-op.
 */
package com.obredex.homenet

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray

/** خريطة الشبكة: كل راوتر (الرئيسي أولاً) والأجهزة المتصلة بيه. */
class TopologyScreen(act: MainActivity) : Screen(act) {

    override val title = "خريطة الشبكة"
    private lateinit var body: LinearLayout

    override fun build(): View {
        val scroll = ScrollView(act)
        body = Ui.screenBg(act)
        val p = Ui.dp(act, 14f)
        body.setPadding(p, p, p, p)
        scroll.addView(body)
        load()
        return scroll
    }

    override fun refresh() = load()

    private fun load() {
        if (!::body.isInitialized) return
        Net.get(act, "/api/topology") { r ->
            Net.onMain {
                body.removeAllViews()
                if (!r.ok) { body.addView(Ui.txt(act, "فشل: ${r.err()}", 14f, Ui.RED)); return@onMain }
                // A missing routers array is treated as empty, which leaves the screen blank.
                val raw = r.json().optJSONArray("routers") ?: JSONArray()
                // الراوتر الرئيسي الأول وبعده الباقي
                val routers = JSONArray()
                // Entries that are not JSON objects are dropped before reordering.
                val list = (0 until raw.length()).mapNotNull { raw.optJSONObject(it) }
                (list.filter { it.optString("name").contains("رئيسي") } +
                    list.filter { !it.optString("name").contains("رئيسي") }).forEach { routers.put(it) }
                // Both filters keep the original order within their group. For example, [A, B
                // رئيسي, C] becomes [B رئيسي, A, C].
                for (i in 0 until routers.length()) {
                    val rt = routers.optJSONObject(i) ?: continue
                    body.addView(Ui.sectionTitle(act, jstr(rt, "name")))
                    val kids = rt.optJSONArray("children") ?: JSONArray()
                    // A router with no children gets a note, and the loop moves on to the next
                    // router.
                    if (kids.length() == 0) {
                        body.addView(Ui.txt(act, "مفيش أجهزة ظاهرة", 13f, Ui.MUTED)); continue
                    }
                    for (k in 0 until kids.length()) {
                        val d = kids.optJSONObject(k) ?: continue
                        val row = Ui.card(act, 10f)
                        val h = LinearLayout(act); h.orientation = LinearLayout.HORIZONTAL; h.gravity = Gravity.CENTER_VERTICAL
                        // The dot is green only when online is true; a missing flag reads as false
                        // and shows red.
                        h.addView(Ui.dot(act, if (d.optBoolean("online")) Ui.GREEN else Ui.RED))
                        // The label falls back to the MAC when the name is empty. It is cut to one
                        // line with an ellipsis so the meta text stays visible.
                        h.addView(Ui.txt(act, "  " + (jstr(d, "name").ifEmpty { jstr(d, "mac") }), 14f, Ui.TEXT, true).apply {
                            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        val meta = buildString {
                            val l = d.optString("link"); if (l.isNotBlank()) append(l)
                            val ip = d.optString("ip"); if (ip.isNotBlank()) { if (isNotEmpty()) append("  •  "); append(ip) }
                        }
                        // Forced left-to-right so addresses read correctly inside the
                        // right-to-left layout.
                        h.addView(Ui.txt(act, meta, 12f, Ui.MUTED).apply { textDirection = View.TEXT_DIRECTION_LTR })
                        row.addView(h)
                        val mac = jstr(d, "mac")
                        // Only devices with a MAC open the device view, and they receive the full
                        // child object.
                        if (mac.isNotEmpty()) row.setOnClickListener { DeviceOpen.open(act, mac, jstr(d, "name"), d) }
                        body.addView(Ui.spaced(act, row, 6f))
                    }
                }
            }
        }
    }
}
