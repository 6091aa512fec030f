/*
 * Fetches a weekly network report as JSON from the server, shows it as a scrolling column of
 * cards, and exports it as PDF or CSV. build creates the scroll container and a loading message.
 * refresh then requests /api/report/week and, on success, stores the object in report and calls
 * render, which rebuilds body from scratch. The export buttons read only the stored report, so
 * they do nothing until a fetch has succeeded.
 */
package com.obredex.homenet

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A week in review — how much went down and up, who used the most, and the
 * events of the week, with PDF and CSV export.
 */
class WeekScreen(act: MainActivity) : Screen(act) {

    override val title = "تقرير الأسبوع"

    /**
     * Created in build and cleared on every render or error, so refresh must not run before build
     * or the lateinit access throws.
     */
    private lateinit var body: LinearLayout
    /**
     * Keeps the last successful response; a later failed fetch shows the error but leaves this
     * value, so exports still use the older data.
     */
    private var report: JSONObject? = null

    override fun build(): View {
        val sv = ScrollView(act)
        body = Ui.screenBg(act)
        val pad = Ui.dp(act, 14f)
        body.setPadding(pad, pad, pad, pad)
        sv.addView(body)
        body.addView(Ui.txt(act, "بجيب تقرير الأسبوع…", 13f, Ui.MUTED))
        return sv
    }

    override fun refresh() {
        Net.get(act, "/api/report/week") { r ->
            if (!r.ok) {
                body.removeAllViews()
                body.addView(Ui.txt(act, "مش قادر أجيب التقرير: ${r.err()}", 13f, Ui.RED))
                return@get
            }
            report = r.json()
            // Runs only on success, after report is set, so the !! cannot meet a null assigned
            // here.
            render(report!!)
        }
    }

    private fun render(o: JSONObject) {
        body.removeAllViews()

        val from = jstr(o, "from")
        val to = jstr(o, "to")
        body.addView(Ui.txt(act, "من ${fmtDay(from)} لـ ${fmtDay(to)}", 13f, Ui.MUTED))
        val since = jstr(o, "started_on")
        // Both values are year-month-day text, so string comparison matches date order; the note
        // appears only when data began after the report's start.
        if (since.isNotEmpty() && since > from)
            body.addView(Ui.spaced(act,
                Ui.txt(act, "البيانات بدأت ${fmtDay(since)}، فالتقرير بيحسب من اليوم ده.", 12f, Ui.MUTED), 4f))

        // ---- total ----------------------------------------------------------
        val tot = o.optJSONObject("totals") ?: JSONObject()
        // The large figure is down plus up; missing keys read as 0 through optLong.
        val hero = Ui.card(act)
        hero.addView(Ui.txt(act, "الأسبوع ده", 13f, Ui.MUTED, true))
        hero.addView(Ui.spaced(act,
            Ui.txt(act, Fmt.bytes(tot.optLong("down") + tot.optLong("up")), 26f, Ui.TEXT, true), 4f))
        hero.addView(Ui.spaced(act,
            Ui.txt(act, "اتحمّل ${Fmt.bytes(tot.optLong("down"))} • اترفع ${Fmt.bytes(tot.optLong("up"))}",
                12f, Ui.MUTED), 4f))
        hero.addView(Ui.spaced(act,
            Ui.txt(act, "إجمالي وقت الاتصال ${Fmt.duration(tot.optLong("sec"))}", 12f, Ui.MUTED), 4f))
        body.addView(Ui.spaced(act, hero, 12f))

        // ---- who used the most ----------------------------------------------
        val rows = o.optJSONArray("rows") ?: JSONArray()
        if (rows.length() > 0) {
            body.addView(Ui.sectionTitle(act, "الأجهزة الأكثر استخدامًا"))
            val card = Ui.card(act)
            // Shows at most 10 rows in server order; the PDF takes up to 40 and the CSV takes
            // every row.
            for (i in 0 until minOf(rows.length(), 10)) {
                val d = rows.optJSONObject(i) ?: continue
                // An empty name falls back to the MAC for display only.
                val name = jstr(d, "name").ifEmpty { jstr(d, "mac") }
                val row = Ui.txt(act,
                    "\u200F\u2068$name\u2069  •  ${Fmt.bytes(d.optLong("down"))}", 13f, Ui.TEXT)
                row.gravity = Gravity.START
                row.textDirection = View.TEXT_DIRECTION_RTL
                // Rows with no MAC get no click handler; the handler passes the raw name, which
                // may be empty, not the MAC fallback.
                jstr(d, "mac").takeIf { m -> m.isNotEmpty() }?.let { mac ->
                    row.setOnClickListener { DeviceOpen.open(act, mac, jstr(d, "name"), d) }
                }
                card.addView(Ui.spaced(act, row, 6f))
            }
            body.addView(Ui.spaced(act, card, 8f))
        }

        // ---- the events ------------------------------------------------------
        val c = o.optJSONObject("counts") ?: JSONObject()
        body.addView(Ui.sectionTitle(act, "اللي حصل"))
        val ev = Ui.card(act)
        fun eventRow(label: String, value: String) =
            Ui.spaced(act, Ui.txt(act, "$label: $value", 12f, Ui.TEXT), 5f)
        // The first row is added without spacing, and the rest go through eventRow with a 5dp gap.
        ev.addView(Ui.txt(act, "أجهزة دخلت: ${Fmt.num(c.optInt("joined"))}", 12f, Ui.TEXT))
        ev.addView(eventRow("أجهزة جديدة", Fmt.num(c.optInt("new_device"))))
        ev.addView(eventRow("تنبيهات", Fmt.num(c.optInt("alerts"))))
        ev.addView(eventRow("مرات انقطاع الراوتر", Fmt.num(c.optInt("down"))))
        body.addView(Ui.spaced(act, ev, 8f))

        // ---- export ----------------------------------------------------------
        body.addView(Ui.sectionTitle(act, "خد التقرير معاك"))
        val ex = Ui.card(act)
        ex.addView(Ui.txt(act,
            "ينفع تبعته على واتساب أو تحفظه في Drive، أو تفتحه في Excel.", 12f, Ui.MUTED))
        ex.addView(Ui.spaced(act, Ui.btn(act, "PDF", Ui.PRIMARY, Color.WHITE) { toPdf() }, 10f))
        ex.addView(Ui.spaced(act, Ui.btn(act, "Excel", Ui.SOFT, Ui.PRIMARY) { toCsv() }, 6f))
        body.addView(Ui.spaced(act, ex, 8f))
    }

    private fun toPdf() {
        // Returns silently when no report has loaded yet.
        val o = report ?: return
        val tot = o.optJSONObject("totals") ?: JSONObject()
        val c = o.optJSONObject("counts") ?: JSONObject()
        val rows = o.optJSONArray("rows") ?: JSONArray()

        val devices = buildList<Pair<String, String>> {
            // Uses the raw name with no MAC fallback, so an unnamed device gets an empty label in
            // the PDF.
            for (i in 0 until minOf(rows.length(), 40)) {
                val d = rows.optJSONObject(i) ?: continue
                add(jstr(d, "name") to "${Fmt.bytes(d.optLong("down"))}  •  ${Fmt.duration(d.optLong("sec"))}")
            }
        }
        // The period row shows the raw from and to strings rather than fmtDay output.
        val sections = listOf(
            "الإجمالي" to listOf(
                "المدة" to "${jstr(o, "from")} → ${jstr(o, "to")}",
                "اتحمّل" to Fmt.bytes(tot.optLong("down")),
                "اترفع" to Fmt.bytes(tot.optLong("up")),
                "وقت الاتصال" to Fmt.duration(tot.optLong("sec")),
            ),
            "اللي حصل" to listOf(
                "أجهزة دخلت" to Fmt.num(c.optInt("joined")),
                "أجهزة جديدة" to Fmt.num(c.optInt("new_device")),
                "تنبيهات" to Fmt.num(c.optInt("alerts")),
                "مرات انقطاع الراوتر" to Fmt.num(c.optInt("down")),
            ),
            "الأجهزة" to devices,
        )

        val pdf = Export.pdf(act, "تقرير شبكة البيت — الأسبوع",
            "اتعمل في ${Fmt.time(System.currentTimeMillis() / 1000)}", sections)
        Export.share(act, "homenet-week-${stamp()}.pdf", "application/pdf", pdf,
            "تقرير شبكة البيت")
    }

    private fun toCsv() {
        val o = report ?: return
        val rows = o.optJSONArray("rows") ?: JSONArray()
        val lines = ArrayList<List<String>>()
        lines.add(listOf("الجهاز", "المدة بالثواني", "اتحمّل بالبايت", "اترفع بالبايت"))
        // Exports every row as raw byte and second counts, unformatted, so a spreadsheet can
        // compute with them; entries that are not objects are skipped.
        for (i in 0 until rows.length()) {
            val d = rows.optJSONObject(i) ?: continue
            lines.add(listOf(jstr(d, "name"), d.optLong("sec").toString(),
                d.optLong("down").toString(), d.optLong("up").toString()))
        }
        Export.share(act, "homenet-week-${stamp()}.csv", "text/csv",
            Export.csv(lines), "تقرير شبكة البيت")
    }

    /**
     * Locale.US keeps the digits in the file name ASCII whatever the device locale.
     */
    private fun stamp() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Reformats the date as a day and month name in the Fmt.AR locale; if parsing fails, including
     * on an empty string, the input is returned unchanged.
     */
    private fun fmtDay(iso: String): String = try {
        val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso)!!
        SimpleDateFormat("d MMMM", Fmt.AR).format(d)
    } catch (e: Exception) { iso }
}
