/*
 * Loads a per-device report from the server by MAC and rebuilds a scrolling screen of cards from
 * it: header status, properties, today/week/month usage tiles, join/leave figures, a daily bar
 * chart, notes, export buttons and a link to the control screen. build() must run before
 * refresh(), because the network callback returns early if the body layout is not initialized yet.
 * Each successful response is stored in last and then fully redrawn by render(), which clears all
 * previous views first. The PDF and CSV exports read only that stored response through
 * deviceRows(), so they do nothing until a load has succeeded. A failed load clears the body and
 * shows the error, but it keeps the previously stored response.
 */
package com.obredex.homenet

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

/**
 * تقرير شاشة واحدة لجهاز واحد: بيانات الجهاز، استهلاكه (نهاردة/أسبوع/شهر)،
 * ودخوله/خروجه، ورسم يومي. زرار بيطلّع التقرير PDF،
 * وزرار تاني بيدّي ملف CSV في الشير شيت.
 */
class DeviceReportScreen(act: MainActivity, private val dev: Device) : Screen(act) {
    override val title = dev.title

    /**
     * Created in build(). Because it is lateinit, the refresh callback checks isInitialized before
     * touching it.
     */
    private lateinit var body: LinearLayout
    /**
     * Latest successful report. It stays null until the first success, so both exports return
     * early until then, and a failed refresh does not overwrite it.
     */
    private var last: JSONObject? = null

    override fun build(): View {
        val scroll = ScrollView(act)
        body = Ui.screenBg(act)
        val p = Ui.dp(act, 14f); body.setPadding(p, p, p, p)
        scroll.addView(body)
        return scroll
    }

    override fun refresh() {
        Net.get(act, "/api/report/device?mac=${dev.mac}") { r ->
            if (!::body.isInitialized) return@get
            if (!r.ok) {
                body.removeAllViews()
                body.addView(Ui.txt(act, "تعذر تحميل التقرير: ${r.err()}", 13f, Ui.RED))
                return@get
            }
            val j = r.json()
            last = j
            // لو السيرفر رجّع اسم للجهاز يتحط في العنوان
            val n = j.optJSONObject("device")?.let { jstr(it, "name") }.orEmpty()
            // The header is changed only for a non-blank server name; otherwise it keeps
            // dev.title.
            if (n.isNotBlank()) act.headerTitle.text = n
            render(j)
        }
    }

    private fun render(j: JSONObject) {
        body.removeAllViews()
        // A missing device object becomes an empty JSONObject, so every opt call falls back to
        // false, 0 or "" and the name falls back to dev.title.
        val d = j.optJSONObject("device") ?: JSONObject()
        val online = d.optBoolean("online")
        val blocked = d.optBoolean("blocked")

        // بطاقة الرأس: الاسم والحالة
        val head = Ui.card(act, 16f)
        val hr = Ui.row(act)
        hr.addView(Ui.dot(act, if (online) Ui.GREEN else Ui.RED))
        hr.addView(Ui.txt(act, "  " + (jstr(d, "name").ifEmpty { dev.title }), 18f, Ui.TEXT, true),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Blocked takes priority over online, so a device that is blocked and online shows the
        // blocked label. The pill is red whenever the device is blocked or offline.
        val pill = Ui.txt(act, if (blocked) "محجوب" else if (online) "متصل" else "مفصول",
            11f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            background = Ui.round(act, if (blocked || !online) Ui.RED else Ui.GREEN, 12f)
            setPadding(Ui.dp(act, 10f), Ui.dp(act, 4f), Ui.dp(act, 10f), Ui.dp(act, 4f))
        }
        hr.addView(pill)
        head.addView(hr)
        val src = jstr(d, "source")

        // Only the exact value "zte" selects the main-router label; any other non-blank source
        // shows the Ruijie label, and a blank source adds nothing.
        if (src.isNotBlank()) head.addView(Ui.spaced(act,
            Ui.txt(act, if (src == "zte") "على الراوتر الرئيسي (WE/ZTE)" else "على راوتر Ruijie",
                11f, Ui.MUTED), 4f))
        body.addView(Ui.spaced(act, head, 8f))

        // ── خصائص الجهاز ─────────────────────────────────────────────────
        body.addView(Ui.sectionTitle(act, "بيانات الجهاز"))
        val props = Ui.card(act)
        kv(props, "الماك", jstr(d, "mac"))
        kv(props, "الـ IP", jstr(d, "ip"))
        kv(props, "الماركة", jstr(d, "vendor"))
        kv(props, "الموديل", jstr(d, "model"))
        kv(props, "النظام", jstr(d, "os"))
        // A value of 0 is treated as absent, because optInt also returns 0 when the field is
        // missing, so the signal row is omitted.
        val rssi = d.optInt("rssi", 0)
        if (rssi != 0) {
            // Bands are checked from strongest down. For example, -60 fails the -55 test but
            // passes -67, so it gets the second label; -80 falls through to the last label.
            val q = when { rssi >= -55 -> "قوية"; rssi >= -67 -> "كويسة"; rssi >= -75 -> "ضعيفة"; else -> "وحشة" }
            kv(props, "قوة الإشارة", "$rssi dBm ($q)")
        }
        kv(props, "أول مرة اتشاف", Fmt.time(d.optLong("first_seen")))
        kv(props, "آخر مرة اتشاف", Fmt.time(d.optLong("last_seen")))
        kv(props, "إجمالي الوقت على الشبكة", Fmt.duration(d.optLong("online_seconds")))
        // The block expiry row appears only for a positive timestamp.
        if (d.optLong("block_until") > 0) kv(props, "الحجب لحد", Fmt.time(d.optLong("block_until")))
        body.addView(Ui.spaced(act, props, 10f))

        // ── الاستهلاك ────────────────────────────────────────────────────
        body.addView(Ui.sectionTitle(act, "الاستهلاك"))
        val use = j.optJSONObject("usage") ?: JSONObject()
        // Each Triple is (seconds, up, down); a missing period object yields all zeros.
        val (tS, tU, tD) = readUse(use, "today")
        val (wS, wU, wD) = readUse(use, "week")
        val (mS, mU, mD) = readUse(use, "month")
        val urow = Ui.row(act)
        // Each tile takes an equal one-third share of the row width with a 6dp end margin, and it
        // skips the sub line when that text is blank.
        fun tile(label: String, total: String, sub: String) {
            val t = Ui.card(act, 10f)
            t.addView(Ui.txt(act, total, 13f, Ui.PRIMARY, true))
            t.addView(Ui.spaced(act, Ui.txt(act, label, 10f, Ui.TEXT, true), 2f))
            if (sub.isNotBlank()) t.addView(Ui.txt(act, sub, 10f, Ui.MUTED))
            val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); lp.marginEnd = Ui.dp(act, 6f)
            urow.addView(t, lp)
        }
        // Tiles show combined traffic. For example, 300 MB down plus 20 MB up is passed to
        // Fmt.bytes as 320 MB.
        tile("النهاردة", Fmt.bytes(tD + tU), Fmt.duration(tS))
        tile("آخر ٧ أيام", Fmt.bytes(wD + wU), Fmt.duration(wS))
        tile("الشهر", Fmt.bytes(mD + mU), Fmt.duration(mS))
        body.addView(Ui.spaced(act, urow, 8f))

        // ── دخول / خروج ──────────────────────────────────────────────────
        val ev = j.optJSONObject("events") ?: JSONObject()
        val events = Ui.card(act, 12f)
        val er = Ui.row(act)
        er.addView(Ui.txt(act, "دخل الشبكة", 12f, Ui.MUTED), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // These same joined/left fields are exported as plain counts through Fmt.num in
        // deviceRows().
        er.addView(Ui.txt(act, Fmt.times(ev.optLong("joined")), 12f, Ui.TEXT, true))
        events.addView(er)
        val er2 = Ui.row(act)
        er2.addView(Ui.txt(act, "خرج من الشبكة", 12f, Ui.MUTED), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        er2.addView(Ui.txt(act, Fmt.times(ev.optLong("left")), 12f, Ui.TEXT, true))
        events.addView(Ui.spaced(act, er2, 6f))
        body.addView(Ui.spaced(act, events, 10f))

        // ── رسم يومي ─────────────────────────────────────────────────────
        val daily = j.optJSONArray("daily")
        body.addView(Ui.sectionTitle(act, "اليوم بيوم"))
        val bars = DailyBars(act)
        // Each daily entry becomes a (day, up+down) pair. Entries that are not objects are
        // dropped, and a missing array gives an empty chart.
        bars.setData(if (daily == null) emptyList() else (0 until daily.length()).mapNotNull { i ->
            val o = daily.optJSONObject(i) ?: return@mapNotNull null
            jstr(o, "day") to (o.optLong("bytes_up") + o.optLong("bytes_down"))
        })
        body.addView(Ui.spaced(act, bars, 6f))
        // ملاحظة صادقة لو مفيش غير يوم واحد
        if (daily == null || daily.length() <= 1)
            body.addView(Ui.txt(act,
                "لسه في يوم واحد بيانات. الرسم هيكمل لوحده كل يوم.", 11f, Ui.MUTED))

        // ── ملاحظة الاستهلاك والمواقع ────────────────────────────────────
        val started = j.optLong("started_ts")
        val honest = Ui.card(act, 12f)
        honest.addView(Ui.txt(act, "البيانات بدأت ${if (started > 0) Fmt.time(started) else "النهاردة"}", 11f, Ui.MUTED))
        honest.addView(Ui.spaced(act, Ui.txt(act,
            "الأرقام دي اللي السيرفر جمعه من الراوتر لحد دلوقتي.",
            11f, Ui.MUTED), 3f))
        body.addView(Ui.spaced(act, honest, 10f))

        val siteNote = Ui.card(act, 12f)
        siteNote.addView(Ui.txt(act, "المواقع اللي الجهاز فتحها", 12f, Ui.TEXT, true))
        siteNote.addView(Ui.spaced(act, Ui.txt(act,
            "الراوتر بيسجل الأجهزة المتصلة بس، مش المواقع اللي بتتفتح. " +
            "مفيش سجل مواقع متاح، ومش بنعرض حاجة تقديرية.",
            11f, Ui.MUTED), 4f))
        body.addView(Ui.spaced(act, siteNote, 10f))

        // ── تصدير ────────────────────────────────────────────────────────
        val ex = Ui.card(act, 12f)
        ex.addView(Ui.txt(act, "خد التقرير معاك", 12f, Ui.TEXT, true))
        ex.addView(Ui.spaced(act, Ui.btn(act, "PDF", Ui.PRIMARY, Color.WHITE) { toPdf() }, 8f))
        ex.addView(Ui.spaced(act, Ui.btn(act, "Excel", Ui.SOFT, Ui.PRIMARY) { toCsv() }, 6f))
        body.addView(Ui.spaced(act, ex, 10f))

        // ── لوحة التحكم ──────────────────────────────────────────────────
        val acts = Ui.card(act, 12f)
        acts.addView(Ui.soft(act, "افتح بيانات الجهاز والتحكم") {
            act.push(DeviceScreen(act, dev))
        })
        body.addView(Ui.spaced(act, acts, 8f))
    }

    /**
     * The order is (sec, up, down), which is why callers sum third + second.
     */
    private fun readUse(use: JSONObject, key: String): Triple<Long, Long, Long> {
        val o = use.optJSONObject(key) ?: JSONObject()
        return Triple(o.optLong("sec"), o.optLong("up"), o.optLong("down"))
    }

    private fun kv(parent: LinearLayout, k: String, v: String) {
        // Blank values produce no row, so absent fields simply disappear from the card. The key
        // and value share the row width 42/58.
        if (v.isBlank()) return
        val r = Ui.row(act)
        r.addView(Ui.txt(act, k, 12f, Ui.MUTED), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.42f))
        // Gravity.LEFT is absolute, so values align left even in a right-to-left layout.
        r.addView(Ui.txt(act, v, 12f, Ui.TEXT, true).apply { gravity = Gravity.LEFT },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.58f).apply {
                marginStart = Ui.dp(act, 12f)
            })
        parent.addView(Ui.spaced(act, r, 7f))
    }

    /** صفوف بيانات الجهاز — للتصدير. */
    private fun deviceRows(): List<Pair<String, String>> {
        // Rows are built from the stored response, not from the views. Unlike kv(), blank values
        // are kept, so the export always has the same fourteen rows.
        val j = last ?: return emptyList()
        val d = j.optJSONObject("device") ?: JSONObject()
        val use = j.optJSONObject("usage") ?: JSONObject()
        val ev = j.optJSONObject("events") ?: JSONObject()
        return listOf(
            "الاسم" to jstr(d, "name"),
            "الماركة" to jstr(d, "vendor"),
            "الموديل" to jstr(d, "model"),
            "الماك" to jstr(d, "mac"),
            "IP" to jstr(d, "ip"),
            "الحالة" to if (d.optBoolean("online", false)) "متصل دلوقتي" else "مش متصل",
            "أول مرة" to Fmt.time(d.optLong("first_seen")),
            "آخر مرة" to Fmt.time(d.optLong("last_seen")),
            "وقت الاتصال الكلي" to Fmt.duration(d.optLong("online_seconds")),
            "النهاردة" to Fmt.bytes(readUse(use, "today").let { it.third + it.second }),
            "الأسبوع" to Fmt.bytes(readUse(use, "week").let { it.third + it.second }),
            "الشهر" to Fmt.bytes(readUse(use, "month").let { it.third + it.second }),
            "مرات الدخول" to Fmt.num(ev.optInt("joined")),
            "مرات الخروج" to Fmt.num(ev.optInt("left")))
    }

    private fun toPdf() {
        val j = last ?: return
        val daily = j.optJSONArray("daily") ?: JSONArray()
        val dayRows = (0 until daily.length()).mapNotNull { i ->
            val o = daily.optJSONObject(i) ?: return@mapNotNull null
            // Each day's PDF cell combines total bytes and online duration, separated by a bullet.
            jstr(o, "day") to
                (Fmt.bytes(o.optLong("bytes_down") + o.optLong("bytes_up")) + "  •  " +
                 Fmt.duration(o.optLong("online_seconds")))
        }
        // Milliseconds are divided by 1000 to match the seconds that Fmt.time receives elsewhere
        // in this class.
        val pdf = Export.pdf(act, "تقرير ${dev.title}",
            "اتعمل في ${Fmt.time(System.currentTimeMillis() / 1000)}",
            listOf("بيانات الجهاز" to deviceRows(), "يوم بيوم" to dayRows))
        // Colons are stripped from the MAC for the file name; for example, AA:BB:CC:DD:EE:FF
        // becomes homenet-device-AABBCCDDEEFF.pdf.
        Export.share(act, "homenet-device-${dev.mac.replace(":", "")}.pdf", "application/pdf", pdf, "تقرير الجهاز")
    }

    private fun toCsv() {
        val j = last ?: return
        // Rows are not all the same width: the header and device rows have two cells, while the
        // daily section has four. A blank two-cell row separates the two sections.
        val rows = ArrayList<List<String>>()
        rows.add(listOf("البند", "القيمة"))
        deviceRows().forEach { (k, v) -> rows.add(listOf(k, v)) }
        val daily = j.optJSONArray("daily") ?: JSONArray()
        rows.add(listOf("", ""))
        rows.add(listOf("اليوم", "المدة بالثواني", "اتحمّل", "اترفع"))
        for (i in 0 until daily.length()) {
            val o = daily.optJSONObject(i) ?: continue
            // Daily figures are written as raw numbers, not formatted text, so a spreadsheet can
            // compute with them.
            rows.add(listOf(
                jstr(o, "day"), o.optLong("online_seconds").toString(),
                o.optLong("bytes_down").toString(), o.optLong("bytes_up").toString()))
        }
        Export.share(act, "homenet-device-${dev.mac.replace(":", "")}.csv",
            "text/csv", Export.csv(rows), "تقرير الجهاز")
    }
}
