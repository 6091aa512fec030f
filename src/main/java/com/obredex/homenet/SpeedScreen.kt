/*
 * Builds a scrolling speed screen with three cards: a current-speed card with a test button, a
 * seven-day chart with summary figures, and a static note. build() must run before refresh() or
 * run(), because it assigns the lateinit views those methods write to. load() fetches the last
 * seven days of tests from the server and fills the chart, the latest reading and the best, worst
 * and average figures. run() times a download on a background thread, shows the result on the main
 * thread, posts it to the server and then calls load() to redraw.
 */
package com.obredex.homenet

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray

class SpeedScreen(act: MainActivity) : Screen(act) {
    override val title = "سرعة النت"
    private lateinit var body: LinearLayout
    private lateinit var now: TextView
    private lateinit var lastLine: TextView
    private lateinit var chart: SpeedChartView
    private lateinit var stats: TextView
    /**
     * Set by load() to the number of tests it parsed.
     */
    private var count = 0

    override fun build(): View {
        val scroll = ScrollView(act)
        body = Ui.screenBg(act)
        val p = Ui.dp(act, 14f)
        body.setPadding(p, p, p, p)
        scroll.addView(body)

        val c1 = Ui.card(act)
        c1.addView(Ui.txt(act, "السرعة الحالية", 13f, Ui.MUTED, true))
        now = Ui.txt(act, "—", 30f, Ui.TEXT, true); c1.addView(Ui.spaced(act, now, 4f))
        lastLine = Ui.txt(act, "", 12f, Ui.MUTED); c1.addView(Ui.spaced(act, lastLine, 2f))
        c1.addView(Ui.spaced(act, Ui.btn(act, "ابدأ اختبار السرعة", Ui.PRIMARY, Color.WHITE) { run() }, 12f))
        c1.addView(Ui.spaced(act, Ui.txt(act, "التطبيق بينزّل ملف ٤ ميجا من السيرفر ويقيس الوقت. الاختبار بيتم من الموبايل، فبيبان سرعة اللي انت شايفه.", 11f, Ui.MUTED), 8f))
        body.addView(c1)

        val c2 = Ui.card(act)
        c2.addView(Ui.txt(act, "آخر ٧ أيام", 13f, Ui.MUTED, true))
        chart = SpeedChartView(act).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 170f)) }
        c2.addView(Ui.spaced(act, chart, 8f))
        stats = Ui.txt(act, "", 12f, Ui.MUTED); c2.addView(Ui.spaced(act, stats, 6f))
        body.addView(Ui.spaced(act, c2, 12f))

        val c3 = Ui.card(act)
        c3.addView(Ui.txt(act, "إمتى بيتعمل الاختبار", 13f, Ui.MUTED, true))
        c3.addView(Ui.spaced(act, Ui.txt(act, "الاختبار بيشتغل لوحده كل نص ساعة والتطبيق في الخلفية وهو على واي فاي البيت، وبيسجل النتيجة هنا.", 11f, Ui.MUTED), 6f))
        body.addView(Ui.spaced(act, c3, 12f))
        return scroll
    }

    override fun refresh() = load()

    private fun load() {
        Net.get(act, "/api/speed?days=7") { r ->
            if (!r.ok) return@get
            val o = r.json()
            // A missing array is treated as empty, so the screen shows the no-tests message
            // instead of failing.
            val arr = o.optJSONArray("tests") ?: JSONArray()
            val pts = mutableListOf<Pair<Long, Double>>()
            // Null entries are skipped, and a test without mbps is plotted as 0.0; load() treats
            // the last entry as the most recent test.
            for (i in 0 until arr.length()) { val t = arr.optJSONObject(i) ?: continue; pts.add(Pair(t.optLong("ts"), t.optDouble("mbps", 0.0))) }
            count = pts.size
            chart.setTests(pts)
            // With no tests, now and lastLine keep whatever text they already had.
            if (pts.isNotEmpty()) {
                now.text = "%.1f".format(Locale.US, pts.last().second) + " ميجابت/ث"
                lastLine.text = "آخر اختبار " + Fmt.time(pts.last().first)
            }
            // Best, worst and average come from the server response, not from pts, each defaulting
            // to 0.0 when absent.
            stats.text = if (pts.isEmpty()) "مفيش اختبارات مسجلة لسه — اضغط الزرار فوق."
            else "أعلى ${"%.1f".format(Locale.US, o.optDouble("best", 0.0))} • أقل ${"%.1f".format(Locale.US, o.optDouble("worst", 0.0))} • المتوسط ${"%.1f".format(Locale.US, o.optDouble("avg", 0.0))} ميجابت/ث"
        }
    }

    private fun run() {
        now.text = "بختبر…"
        Thread {
            // These stay zero if anything in the try block throws, which sends the main-thread
            // block down its failure path.
            var mbps = 0.0; var ms = 0L; var bytes = 0L
            try {
                // t0 is taken before connecting, so the timing includes connection setup as well
                // as transfer.
                val t0 = System.currentTimeMillis()
                val conn = (URL(Store.server(act) + "/api/speedtest?bytes=4194304").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 30000
                    setRequestProperty("Authorization", "Bearer " + Store.token(act))
                }
                var total = 0L
                // Reads in 64 KiB chunks until read() returns -1, counting the bytes that actually
                // arrived rather than the requested size.
                conn.inputStream.use { s -> val buf = ByteArray(65536); var n: Int; while (s.read(buf).also { n = it } > 0) total += n }
                // For example, 4,194,304 bytes in 2,000 ms gives 33.55 megabits over 2 s, about
                // 16.8 Mbit/s.
                ms = System.currentTimeMillis() - t0; bytes = total
                // megabits per second
                mbps = if (ms > 0) (total * 8.0 / 1_000_000.0) / (ms / 1000.0) else 0.0
            } catch (e: Exception) {}
            Net.onMain {
                // Catches both an exception and a zero elapsed time, since both leave mbps at 0.
                if (mbps <= 0) { now.text = "الاختبار فشل — جرب تاني"; return@onMain }
                now.text = "%.1f".format(Locale.US, mbps) + " ميجابت/ث"
                // After the result is posted, load() redraws the chart so it includes this test.
                Net.call(act, "POST", "/api/speed", """{"mbps":$mbps,"ms":$ms,"bytes":$bytes,"src":"phone"}""") { load() }
            }
        }.start()
    }
}
