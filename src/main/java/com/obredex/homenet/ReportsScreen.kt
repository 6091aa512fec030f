/*
 * Builds the home network report screen as a stack of cards inside one vertical layout. refresh
 * first redraws from the cached report, then fires four requests whose callbacks each add their
 * part to a shared JSON snapshot and count down. When the last one returns, the snapshot is cached
 * if non-empty and passed to applyAll, which copies only the sections present into the fields and
 * redraws. renderInner rebuilds every view from those fields on each pass. The speed test runs on
 * its own thread, and the CSV export reuses the stored usage rows and device titles.
 */
package com.obredex.homenet

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// ReportsScreen: the home network report. Shows the live totals, per router
// consumption this month, the biggest data users, a week on week comparison
// built from the daily usage rows, and links to the detailed reports, the
// speed test and the CSV export. The last fetched report is cached so an
// offline open still has something to show.
class ReportsScreen(act: MainActivity) : Screen(act) {
    override val title = "التقارير"
    private lateinit var body: LinearLayout
    /**
     * Replaced only when a fetched or cached snapshot carries a usage array; otherwise the
     * previous rows stay and are drawn again.
     */
    private var usage = JSONArray()             // per device per day rows
    /**
     * Drives the online count in the header, the top ten list and the name lookup in the CSV
     * export.
     */
    private var devices: List<Device> = emptyList()
    private var overview = JSONObject()          // live truth from the server
    /**
     * Read for its routers array and the line total shown above the bars.
     */
    private var cons = JSONObject()              // per router data usage this month

    /**
     * Must run before render can draw anything: body is lateinit and render returns early until it
     * is set, so data that arrives first only fills the fields.
     */
    override fun build(): View {
        val sv = ScrollView(act)
        body = Ui.screenBg(act)
        val p = Ui.dp(act, 14f)
        body.setPadding(p, p, p, p)
        sv.addView(body); return sv
    }

    override fun refresh() {
        // Paints the cached report at once, before any request returns; with no cache entry this
        // step is skipped.
        Cache.get(act, "report")?.let { applyAll(it) }
        // left counts the four outstanding requests. Each callback calls done whether it succeeded
        // or not, so a failed request still lets the count reach zero and adds no key of its own
        // to snap.
        val snap = JSONObject(); var left = 4
        fun done() {
            left--
            if (left == 0) {
                // cache only when something came back, so an offline open
                // still shows the last saved report; a section that failed keeps its saved copy.
                if (snap.length() > 0) {
                    Cache.get(act, "report")?.let { old -> try { JSONObject(old) } catch (_: Exception) { null } }
                        ?.let { o -> o.keys().forEach { if (!snap.has(it)) snap.put(it, o.get(it)) } }
                    Cache.put(act, "report", snap.toString())
                }
                // Runs even on an empty snapshot; applyAll then changes no field and just redraws
                // what is already held.
                applyAll(snap.toString())
            }
        }
        Net.get(act, "/api/usage?days=21") { r ->
            if (r.ok) snap.put("usage", r.json().optJSONArray("usage") ?: JSONArray())
            done()
        }
        Net.get(act, "/api/devices") { r -> if (r.ok) snap.put("devices", r.json()); done() }
        Net.get(act, "/api/consumption") { r -> if (r.ok) snap.put("consumption", r.json()); done() }
        Net.get(act, "/api/report/overview") { r -> if (r.ok) snap.put("overview", r.json()); done() }
    }

    private fun applyAll(raw: String) {
        // Unparseable text returns without touching state or redrawing.
        val r = try { JSONObject(raw) } catch (_: Exception) { return }
        r.optJSONArray("usage")?.let { usage = it }
        r.optJSONObject("devices")?.let { devices = Device.list(it) }
        r.optJSONObject("consumption")?.let { cons = it }
        r.optJSONObject("overview")?.let { overview = it }
        render()
    }

    // local calendar day key, offset by whole days from now
    private fun dayString(offsetDays: Int): String {
        val t = System.currentTimeMillis() + offsetDays * 86400000L
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(t))
    }

    private fun render() {
        if (!::body.isInitialized) return
        // keep the scroll position so a background refresh does not jump the
        // screen back to the top while reading.
        val sv = body.parent as? ScrollView
        val savedY = sv?.scrollY ?: 0
        renderInner()
        // Posted so the restore runs after the rebuilt views are laid out, when the content is
        // tall enough to reach savedY again.
        if (sv != null) sv.post { sv.scrollTo(0, savedY) }
    }

    private fun renderInner() {
        if (!::body.isInitialized) return
        body.removeAllViews()
        val today = dayString(0)
        val weekStart = dayString(-6)      // this week = last 7 days incl today
        val prevStart = dayString(-13)     // last week = 7 to 13 days ago

        // day and week totals from the day stamped usage rows
        var todaySec = 0L; var thisWeek = 0L; var lastWeek = 0L
        val perMacWeek = HashMap<String, Long>(); val perMacPrev = HashMap<String, Long>()
        val daysSet = ArrayList<String>(); val daysAll = HashMap<String, Long>()
        for (i in 0 until usage.length()) {
            val o = usage.optJSONObject(i) ?: continue
            val day = o.optString("day"); val sec = o.optLong("online_seconds")
            // Keyed by source plus MAC, so the same MAC seen through two sources is tracked as two
            // devices.
            val key = o.optString("source") + ":" + o.optString("mac")
            if (!daysSet.contains(day)) daysSet.add(day)
            daysAll[day] = (daysAll[day] ?: 0L) + sec
            if (day == today) todaySec += sec
            // Plain string comparison: a row from 0 to 6 days ago counts as this week and one from
            // 7 to 13 days ago as last week. Older rows fall through both checks, so of the 21
            // days fetched the oldest 7 feed neither total.
            if (day >= weekStart) { thisWeek += sec; perMacWeek[key] = (perMacWeek[key] ?: 0L) + sec }
            else if (day >= prevStart) { lastWeek += sec; perMacPrev[key] = (perMacPrev[key] ?: 0L) + sec }
        }

        val live = overview.optJSONObject("live") ?: JSONObject()
        val startedOn = jstr(overview, "started_on")
        val startedTs = overview.optLong("started_ts")

        // header
        val head = Ui.card(act, 16f)
        head.addView(Ui.txt(act, "تقرير شبكة البيت", 17f, Ui.TEXT, true))
        head.addView(Ui.spaced(act, Ui.txt(act, "النهارده " + Fmt.dayMonth(System.currentTimeMillis() / 1000), 12f, Ui.MUTED), 4f))
        val onlineNow = devices.count { it.online }
        head.addView(Ui.spaced(act, Ui.txt(act, "$onlineNow جهاز متصل دلوقتي من ${devices.size}", 12f, Ui.MUTED), 2f))
        body.addView(Ui.spaced(act, head, 8f))

        // data used per router this month, one bar each, so you see at a
        // glance which line is eating data. The main router reports no byte
        // counters, so its state and known devices are shown instead of 0 used.
        val routers = cons.optJSONArray("routers")
        // The whole card, including the main router section, is skipped when the consumption data
        // has no routers.
        if (routers != null && routers.length() > 0) {
            val cc = Ui.card(act, 14f)
            cc.addView(Ui.txt(act, "استهلاك كل راوتر الشهر ده", 14f, Ui.TEXT, true))
            cc.addView(Ui.spaced(act,
                Ui.txt(act, "${Fmt.bytes(cons.optLong("total"))} على الخط كله", 11f, Ui.MUTED), 4f))
            for (i in 0 until routers.length()) {
                val rt = routers.optJSONObject(i) ?: continue
                val row = Ui.row(act)
                row.addView(Ui.txt(act, rt.optString("name"), 13f, Ui.TEXT, true)
                    .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(Ui.txt(act, "${Fmt.bytes(rt.optLong("total"))}  ${rt.optDouble("pct")}%", 12f, Ui.PRIMARY, true),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = Ui.dp(act, 12f) })
                cc.addView(Ui.spaced(act, row, 8f))
                // bar width proportional to the router's share, clamped to 2..100
                val bar = View(act)
                // pct is truncated to an int and then clamped, so 0.4% still draws a 2% bar and
                // 130% draws a full one.
                val w = (rt.optDouble("pct").toInt().coerceAtLeast(2)).coerceAtMost(100)
                bar.setBackgroundColor(Ui.PRIMARY)
                val wrap = LinearLayout(act).apply {
                    orientation = LinearLayout.HORIZONTAL
                    background = Ui.round(act, 0xFFE5E7EB.toInt(), 4f)
                    // The bar and an empty spacer split the row by weights w and 100 - w, so the
                    // filled part takes w percent of the width.
                    addView(bar, LinearLayout.LayoutParams(0, Ui.dp(act, 7f), w.toFloat()))
                    addView(View(act), LinearLayout.LayoutParams(0, Ui.dp(act, 7f), (100 - w).toFloat()))
                }
                cc.addView(wrap)
                cc.addView(Ui.spaced(act, Ui.txt(act, "${rt.optInt("devices")} جهاز", 11f, Ui.MUTED), 3f))
            }
            val mainRow = Ui.row(act)
            mainRow.addView(Ui.txt(act, "الراوتر الرئيسي (وى)", 13f, Ui.TEXT, true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            mainRow.addView(Ui.txt(act, "مفيش عدّاد بيانات", 12f, Ui.AMBER, true),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = Ui.dp(act, 12f) })
            cc.addView(Ui.spaced(act, mainRow, 8f))
            cc.addView(Ui.txt(act, "الراوتر ده مابيرجّعش عدّادات بايتات، فمفيش استهلاك يتعرض. اللي بيتجمع منه فعلاً:", 11f, Ui.MUTED))
            // Looks up the router whose id is zte; with no match the status line is left out.
            val wst = RouterWatch.state(act).firstOrNull { it.id == "zte" }
            if (wst != null) {
                cc.addView(Ui.spaced(act, Ui.txt(act, "• حالته: ${RouterWatch.modeText(wst.mode)} (آخر تغيير ${Monitor.fmt(wst.at)})", 11f, Ui.TEXT), 4f))
            }
            val known = Monitor.devices(act).filter { it.src == "zte" }
            cc.addView(Ui.spaced(act, Ui.txt(act, "• أجهزة مسجلة عنده: " + Fmt.num(known.size), 11f, Ui.TEXT), 4f))
            // Only the first four known devices are listed, while the count above covers all of
            // them.
            for (zd in known.take(4)) {
                val nm = zd.name.ifBlank { zd.mac }
                val st = if (zd.open) "متصل دلوقتي" else "آخر ظهور " + Monitor.fmt(zd.lastSeen)
                cc.addView(Ui.spaced(act, Ui.txt(act, "   - $nm · $st", 11f, Ui.MUTED), 2f))
            }
            cc.addView(Ui.spaced(act, Ui.txt(act, "• آخر فحص: " + Monitor.fmt(Monitor.routerLastOk(act)) + " · التفاصيل الكاملة في مراقبة الشبكة", 11f, Ui.MUTED), 4f))
            body.addView(Ui.spaced(act, cc, 8f))
        }

        // live totals since the counter started
        val tiles = Ui.row(act)
        val dn = live.optLong("down"); val up = live.optLong("up")
        tile(tiles, "تحميل", Fmt.bytes(dn), Ui.PRIMARY)
        tile(tiles, "رفع", Fmt.bytes(up), Ui.PRIMARY)
        tile(tiles, "وقت الاتصال", Fmt.duration(live.optLong("online_seconds")), Ui.TEXT)
        body.addView(Ui.spaced(act, tiles, 10f))

        // honesty note about when the counter started
        val n = Ui.card(act, 12f)
        // Prefers the timestamp, then the started_on text, and falls back to the word for today.
        val since = if (startedTs > 0) Fmt.time(startedTs) else if (startedOn.isNotBlank()) startedOn else "النهارده"
        n.addView(Ui.txt(act, "البيانات بدأت " + since, 12f, Ui.TEXT, true))
        n.addView(Ui.spaced(act, Ui.txt(act,
            "الأرقام فوق من أول ما الراوتر اتقري. التقرير اليومي والأسبوعي بيكمل لوحده كل دقيقة، فالمقارنة مع الأسبوع اللي فات هتبان بعد أول أسبوع.", 11f, Ui.MUTED), 4f))
        body.addView(Ui.spaced(act, n, 10f))

        // per device breakdown, biggest data users first
        body.addView(Ui.sectionTitle(act, "الأجهزة النهارده"))
        // Top ten by combined down and up bytes; sortedByDescending is stable, so devices with
        // equal totals keep their input order.
        val sorted = devices.sortedByDescending { it.trafficDown + it.trafficUp }.take(10)
        if (sorted.isEmpty()) body.addView(Ui.txt(act, "لسه مفيش أجهزة متسجلة. افتح الراوتر من الإعدادات عشان يجيب القايمة.", 12f, Ui.MUTED))
        sorted.forEach { d ->
            val c = Ui.card(act, 10f)
            val r = Ui.row(act)
            r.addView(Ui.dot(act, if (d.online) Ui.GREEN else Ui.RED))
            r.addView(Ui.txt(act, "\u200f  ${d.title}", 13f, Ui.TEXT, true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            r.addView(Ui.txt(act, Fmt.bytes(d.trafficDown + d.trafficUp), 12f, Ui.MUTED))
            r.addView(Ui.txt(act, "  ‹", 15f, Ui.MUTED))
            c.addView(r)
            // Empty parts are dropped before joining, so a device with no traffic and no online
            // time gets no sub line at all.
            val sub = listOf(
                if (d.trafficDown > 0) "تحميل " + Fmt.bytes(d.trafficDown) else "",
                if (d.trafficUp > 0) "رفع " + Fmt.bytes(d.trafficUp) else "",
                if (d.onlineSeconds > 0) Fmt.duration(d.onlineSeconds) else ""
            ).filter { it.isNotEmpty() }.joinToString("  •  ")
            if (sub.isNotEmpty()) c.addView(Ui.spaced(act, Ui.txt(act, sub, 11f, Ui.MUTED), 3f))
            // Tapping the card pushes DeviceScreen for that device.
            c.isClickable = true; c.setOnClickListener { act.push(DeviceScreen(act, d)) }
            body.addView(Ui.spaced(act, c, 5f))
        }

        // week on week comparison from the daily usage rows
        if (thisWeek > 0 || lastWeek > 0) {
            val wc = Ui.card(act, 12f)
            wc.addView(Ui.txt(act, "مقارنة الأسابيع", 14f, Ui.TEXT, true))
            wc.addView(Ui.spaced(act, Ui.txt(act, "آخر 7 أيام: " + Fmt.duration(thisWeek), 12f, Ui.MUTED), 6f))
            if (lastWeek > 0) {
                // Integer percent of last week, truncated. With 700 s this week and 500 s last
                // week, (200 * 100) / 500 = 40% increase. The middle branch is reached only when
                // the two totals are equal.
                val pct = if (thisWeek > lastWeek) "زيادة ${((thisWeek - lastWeek) * 100 / lastWeek)}%"
                    else if (thisWeek >= lastWeek) "زيها زي الأسبوع اللي فات"
                    else "نقص ${((lastWeek - thisWeek) * 100 / lastWeek)}%"
                wc.addView(Ui.txt(act, "الـ 7 أيام اللي قبلها: " + Fmt.duration(lastWeek) + "  •  " + pct, 12f, Ui.MUTED))
            } else {
                wc.addView(Ui.txt(act, "المقارنة هتظهر لما يبقى عندنا أسبوعين بيانات.", 11f, Ui.MUTED))
            }
            body.addView(Ui.spaced(act, wc, 10f))
        }

        // month report entry
        body.addView(Ui.sectionTitle(act, "تقرير الشهر"))
        val mo = Ui.card(act)
        mo.addView(Ui.txt(act, "الشهر اللي فات: مين استهلك أكتر، ومين دخل جديد.", 13f, Ui.MUTED))
        mo.addView(Ui.spaced(act, Ui.soft(act, "افتح تقرير الشهر") { act.push(MonthReportScreen(act)) }, 10f))
        mo.addView(Ui.spaced(act, Ui.soft(act, "تنبيهات انتحال الماك") { act.push(SpoofScreen(act)) }, 8f))
        body.addView(Ui.spaced(act, mo, 6f))

        // graphs & maps: topology, timeline, history chart
        body.addView(Ui.sectionTitle(act, "خريطة الشبكة وخط اليوم"))
        val gr = Ui.card(act)
        gr.addView(Ui.soft(act, "خريطة الشبكة") { act.push(TopologyScreen(act)) })
        gr.addView(Ui.spaced(act, Ui.soft(act, "خط اليوم بالدقيقة") { act.push(TimelineScreen(act)) }, 8f))
        gr.addView(Ui.spaced(act, Ui.soft(act, "رسم الاستهلاك") { act.push(ChartScreen(act)) }, 8f))
        body.addView(Ui.spaced(act, gr, 6f))

        // real speed test: measure download over the actual network
        body.addView(Ui.sectionTitle(act, "اختبار السرعة"))
        val sp = Ui.card(act)
        sp.addView(Ui.txt(act, "يقيس سرعة التحميل من الموبايل على الشبكة الحالية.", 12f, Ui.MUTED))
        sp.addView(Ui.spaced(act, Ui.soft(act, "ابدأ اختبار السرعة") { speedTest() }, 10f))
        body.addView(Ui.spaced(act, sp, 4f))

        // export the daily report as a CSV that opens in Excel
        body.addView(Ui.sectionTitle(act, "تصدير"))
        val ex = Ui.card(act)
        ex.addView(Ui.txt(act, "تقرير يفتح في إكسل، فيه كل الأيام والأجهزة.", 12f, Ui.MUTED))
        ex.addView(Ui.spaced(act, Ui.btn(act, "تصدير تقرير (CSV)", Ui.PRIMARY, Color.WHITE) { exportCsv() }, 10f))
        body.addView(Ui.spaced(act, ex, 4f))
        // A 30dp empty spacer at the bottom keeps the last card clear of the screen edge.
        body.addView(View(act).apply { layoutParams = LinearLayout.LayoutParams(1, Ui.dp(act, 30f)) })
    }

    /**
     * Width 0 with weight 1 makes the three tiles share the row equally; each also gets a 6dp end
     * margin.
     */
    private fun tile(parent: LinearLayout, label: String, value: String, color: Int) {
        val c = Ui.card(act, 10f)
        c.addView(Ui.txt(act, value, 15f, color, true))
        c.addView(Ui.spaced(act, Ui.txt(act, label, 11f, Ui.MUTED), 3f))
        parent.addView(c, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            .apply { marginEnd = Ui.dp(act, 6f) })
    }

    // speed test: download 4 MB from the server over the phone's current
    // network and report the throughput.
    private fun speedTest() {
        Ui.toast(act, "جاري اختبار السرعة...")
        // The download runs off the main thread, and both toasts are issued through Net.onMain.
        Thread {
            try {
                val url = URL(Store.server(act) + "/api/speedtest?bytes=4194304")
                val conn = url.openConnection() as HttpURLConnection
                // Sends the stored token as a bearer Authorization header.
                conn.setRequestProperty("Authorization", "Bearer " + Store.token(act))
                // Allows 15 s to connect and 60 s for each read.
                conn.connectTimeout = 15000; conn.readTimeout = 60000
                // Timing starts before inputStream opens the connection, so connection setup and
                // the wait for the response count in the elapsed time.
                val t0 = System.currentTimeMillis()
                var got = 0L
                conn.inputStream.use { ins ->
                    val b = ByteArray(16384)
                    var n: Int
                    // Counts the bytes actually read, not the requested size, so a shorter
                    // response is measured as it arrived. The loop ends when read returns -1.
                    while (ins.read(b).also { n = it } > 0) got += n
                }
                val dt = (System.currentTimeMillis() - t0) / 1000.0
                // Bits over seconds: 4,194,304 bytes in 2.0 s is 33.55 Mbit / 2.0 = 16.8 Mbps. A
                // zero elapsed time divides by 1 instead.
                val mbps = (got * 8.0 / 1_000_000.0) / (if (dt > 0) dt else 1.0)
                Net.onMain { Ui.toast(act, "سرعة التحميل: " + String.format(Locale.US, "%.1f", mbps) + " ميجابت/ث") }
            } catch (e: Exception) {
                // A null message leaves only the failure prefix.
                Net.onMain { Ui.toast(act, "فشل الاختبار: " + (e.message ?: "")) }
            }
        }.start()
    }

    // Build the CSV from the same usage rows and share it. A UTF-8 BOM is
    // written first.
    private fun exportCsv() {
        val sb = StringBuilder()
        // Must stay the first character so spreadsheet tools read the Arabic header as UTF-8.
        sb.append("\uFEFF")
        sb.append("اليوم,الجهاز,الماك,وقت الاتصال (ثانية),رفع,تحميل\n")
        // device names lookup by source+mac
        val nameBy = HashMap<String, String>()
        // A later device with the same source and MAC key overwrites an earlier one.
        for (d in devices) nameBy[d.source + ":" + d.mac] = d.title
        for (i in 0 until usage.length()) {
            val o = usage.optJSONObject(i) ?: continue
            val key = o.optString("source") + ":" + o.optString("mac")
            sb.append(o.optString("day")).append(",")
            // Fields are not quoted, so commas in names become spaces; a row with no matching
            // device falls back to its MAC.
            sb.append((nameBy[key] ?: o.optString("mac")).replace(",", " ")).append(",")
            sb.append(o.optString("mac")).append(",")
            sb.append(o.optLong("online_seconds")).append(",")
            sb.append(o.optLong("bytes_up")).append(",")
            sb.append(o.optLong("bytes_down")).append("\n")
        }
        // The name carries today's local date, so two exports on the same day write to the same
        // file.
        val name = "homenet-report-" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + ".csv"
        val f = File(act.cacheDir, name)
        // writeText encodes UTF-8 by default, which matches the mark written first.
        f.writeText(sb.toString())
        // The URI carries only the file name under this authority, so a receiving app can read it
        // only if that authority serves files from cacheDir.
        val uri = Uri.parse("content://com.obredex.homenet.files/" + name)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "تقرير شبكة البيت")
            // Lets the chosen app read the shared URI without a permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        act.startActivity(Intent.createChooser(send, "ابعت التقرير"))
    }
}
