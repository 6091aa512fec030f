/*
 * Shows one month's report: a projection card built from the summary endpoint, a totals card, and
 * a ranked list of devices built from the month report endpoint. load() starts both requests one
 * after the other and does not wait for either. Each callback adds views to the shared body layout
 * through Net.onMain. The month report callback first empties body of all but this load's
 * projection card, so the card stays whichever response arrives first.
 */
package com.obredex.homenet

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

/** Per-month digest of the home network: month projection, totals and the top devices. */
class MonthReportScreen(act: MainActivity) : Screen(act) {
    override val title = "تقرير الشهر"
    private lateinit var body: LinearLayout
    private var projCard: View? = null   // this load's projection card

    override fun build(): View {
        val scroll = ScrollView(act)
        body = Ui.screenBg(act)
        val pad = Ui.dp(act, 14f); body.setPadding(pad, pad, pad, pad)
        scroll.addView(body); load(); return scroll
    }

    override fun refresh() = load()

    private fun load() {
        // refresh() can run before build() has assigned body, and reading an unset lateinit would
        // throw, so load() does nothing until then.
        if (!::body.isInitialized) return
        // This note is appended to whatever body already holds; only the month report callback
        // clears it.
        projCard = null
        body.addView(Ui.txt(act, "بيتحسب ويتحفظ لوحده أول كل شهر.", 13f, Ui.MUTED))

        Net.get(act, "/api/summary") { r ->
            if (!r.ok) return@get
            // A failed request or a missing projection object adds no card and shows no error.
            val proj = r.json().optJSONObject("projection") ?: return@get
            Net.onMain {
                val pkg = proj.optLong("package_bytes")
                val projected = proj.optLong("projected")
                val used = proj.optLong("month_to_date")
                val card = Ui.card(act, 10f)
                card.addView(Ui.txt(act, "توقع الشهر", 14f, Ui.TEXT, true))
                card.addView(Ui.txt(act, "استهلكت لحد دلوقتي ${Fmt.bytes(used)} من ${Fmt.bytes(pkg)}", 13f, Ui.MUTED))
                // will_exceed picks both the sentence and its colour: red with the projected total
                // when true, green otherwise.
                card.addView(Ui.txt(act, if (proj.optBoolean("will_exceed")) "على المعدل ده هتعدي الباقة: ${Fmt.bytes(projected)}" else "على المعدل ده هتخلص الشهر في حدود: ${Fmt.bytes(projected)}", 13f, if (proj.optBoolean("will_exceed")) Ui.RED else Ui.GREEN))
                projCard = Ui.spaced(act, card, 10f); body.addView(projCard)
            }
        }
        Net.get(act, "/api/report/month") { r ->
            Net.onMain {
                // clear everything shown so far, including the loading note, but this load's projection card
                (0 until body.childCount).map(body::getChildAt).filter { it !== projCard }.forEach(body::removeView)
                if (!r.ok) { body.addView(Ui.txt(act, "فشل: ${r.err()}", 14f, Ui.RED)); return@onMain }
                // A missing report falls back to an empty object, so every field shows its opt
                // default (an empty string or 0) and nothing throws.
                val report = r.json().optJSONObject("report") ?: JSONObject()
                body.addView(Ui.spaced(act, Ui.txt(act, "شهر ${report.optString("month")}", 17f, Ui.TEXT, true), 10f))
                val card = Ui.card(act)
                card.addView(Ui.txt(act, "إجمالي وقت الاتصال: ${Fmt.duration(report.optLong("total_seconds"))}", 14f))
                card.addView(Ui.txt(act, "إجمالي الترافيك: ${Fmt.bytes(report.optLong("total_bytes"))}", 14f))
                card.addView(Ui.txt(act, "أجهزة دخلت: ${report.optInt("joined")} · جديدة: ${report.optInt("new_devices")}", 14f))
                card.addView(Ui.txt(act, "تنبيهات: ${report.optInt("alerts")} · محاولات انتحال: ${report.optInt("spoof")}", 14f))
                body.addView(Ui.spaced(act, card, 10f))

                body.addView(Ui.sectionTitle(act, "أكتر استهلاكاً"))
                val devs = report.optJSONArray("devices") ?: JSONArray()
                for (i in 0 until devs.length()) {
                    // The rank label comes from the raw index, so skipped non-object entries still
                    // use up a number: if entry 1 is skipped, the next shown line is labelled 3.
                    val d = devs.optJSONObject(i) ?: continue
                    val line = Ui.card(act, 10f)
                    // Label fallback: name, then vendor, then mac; for example, a blank name and
                    // vendor "X" gives "X".
                    val nm = d.optString("name").ifBlank { d.optString("vendor").ifBlank { d.optString("mac") } }
                    line.addView(Ui.txt(act, "${i + 1}. $nm", 14f, Ui.TEXT, true))
                    line.addView(Ui.txt(act, "${Fmt.duration(d.optLong("seconds"))} · ${Fmt.bytes(d.optLong("bytes"))}", 13f, Ui.MUTED))
                    val mac = d.optString("mac")
                    // optString returns "null" for a JSON null, so only rows with a real mac are
                    // tappable; the whole device object is passed on.
                    if (mac.isNotEmpty() && mac != "null") line.setOnClickListener { DeviceOpen.open(act, mac, d.optString("name"), d) }
                    body.addView(Ui.spaced(act, line, 6f))
                }
            }
        }
    }
}
