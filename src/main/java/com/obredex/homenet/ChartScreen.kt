/*
 * Draws a horizontal bar chart of daily usage for the last 14 days. build creates the scrolling
 * container and starts load, and refresh simply reloads. load fetches /api/usage, sums upload and
 * download bytes per day, and draws one row per day, scaled against the busiest day.
 */
package com.obredex.homenet

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray

class ChartScreen(act: MainActivity) : Screen(act) {
    override val title = "رسم الاستهلاك"
    /**
     * Assigned in build; load returns early until that has happened.
     */
    private lateinit var body: LinearLayout

    override fun build(): View {
        val sv = ScrollView(act)
        body = Ui.screenBg(act); val p = Ui.dp(act, 14f); body.setPadding(p, p, p, p)
        sv.addView(body)
        load()
        return sv
    }

    override fun refresh() { load() }

    private fun load() {
        if (!::body.isInitialized) return
        // Views are only touched after the callback moves to the main thread through Net.onMain.
        Net.get(act, "/api/usage?days=14") { r ->
            Net.onMain {
                val b = body
                // Clearing first stops repeated refreshes from stacking duplicate rows.
                b.removeAllViews()
                if (!r.ok) { b.addView(Ui.txt(act, "فشل: ${r.err()}", 14f, Ui.RED)); return@onMain }
                val arr = r.json().optJSONArray("usage") ?: JSONArray()
                // نجمّع الرفع والتنزيل حسب اليوم
                val byDay = LinkedHashMap<String, Long>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val day = o.optString("day")
                    // Entries for the same day are added together, and missing byte fields count
                    // as 0.
                    byDay[day] = (byDay[day] ?: 0L) + (o.optLong("bytes_up") + o.optLong("bytes_down"))
                }
                if (byDay.isEmpty()) { b.addView(Ui.txt(act, "مفيش بيانات لسه", 14f, Ui.MUTED)); return@onMain }
                val max = byDay.values.maxOrNull() ?: 1L
                // Rows are drawn in ascending string order of the day key, not in response order.
                for ((day, v) in byDay.keys.sorted().let { ks -> ks.associateWith { byDay[it] ?: 0L } }) {
                    val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
                    // Only the last five characters of the day label are shown.
                    row.addView(Ui.txt(act, day.takeLast(5), 11f, Ui.MUTED))
                    val bar = View(act).apply {
                        // Bar width in dp is 110 × value / max, with a floor of 2. For example,
                        // 300 MB against a 600 MB max gives 55 dp.
                        val w = if (max > 0) (v * 110f / max).toInt().coerceAtLeast(2) else 2
                        layoutParams = LinearLayout.LayoutParams(Ui.dp(act, w.toFloat()), Ui.dp(act, 14f))
                        setBackgroundColor(Ui.PRIMARY)
                    }
                    row.addView(Ui.spaced(act, bar, 0f))
                    val vlp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    vlp.marginStart = Ui.dp(act, 10f); vlp.marginEnd = Ui.dp(act, 10f)
                    row.addView(Ui.txt(act, Fmt.bytes(v), 11f, Ui.TEXT), vlp)
                    b.addView(Ui.spaced(act, row, 4f))
                }
            }
        }
    }
}
