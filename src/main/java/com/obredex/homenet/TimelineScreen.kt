/*
 * Builds a scrollable screen that fetches network events for a chosen window of hours and lists
 * them newest first. build creates the body container and calls load. refresh and the period
 * buttons also call load, which requests the timeline endpoint. On the main thread it clears the
 * body, re-adds the period buttons, then adds an error line, an empty-state line, or one card per
 * event. The hours field is shared state: each button sets it before reloading, so the query and
 * the highlighted button always agree.
 */
package com.obredex.homenet

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray

/** خط اليوم: أحداث الشبكة في المدة المختارة (6 ساعات / يوم / أسبوع). */
class TimelineScreen(act: MainActivity) : Screen(act) {

    override val title = "خط اليوم"
    private lateinit var body: LinearLayout
    /**
     * Window sent as the hours query parameter. It starts at 24 and changes only through the
     * period buttons.
     */
    private var hours = 24

    override fun build(): View {
        val scroll = ScrollView(act)
        body = Ui.screenBg(act)
        val p = Ui.dp(act, 14f)
        body.setPadding(p, p, p, p)
        scroll.addView(body)
        // load returns at once if body is unassigned, so this call must come after body is set.
        load()
        return scroll
    }

    override fun refresh() = load()

    /**
     * The button whose hours equal the current window is drawn as the primary button and the rest
     * as soft ones. With hours = 168, only "أسبوع" is primary. The first button gets no top
     * spacing and the others get 6.
     */
    private fun addPeriods() {
        val periods = listOf("6 ساعات" to 6, "24 ساعة" to 24, "أسبوع" to 168)
        for ((label, h) in periods) {
            body.addView(Ui.spaced(act, if (hours == h)
                Ui.btn(act, label, Ui.PRIMARY, Color.WHITE) { hours = h; load() }
            else Ui.soft(act, label) { hours = h; load() }, if (h == 6) 0f else 6f))
        }
    }

    private fun load() {
        // refresh can arrive before build; with no body yet, no request is sent.
        if (!::body.isInitialized) return
        val asked = hours
        Net.get(act, "/api/timeline?hours=$hours") { r ->
            Net.onMain {
                if (asked != hours) return@onMain   // the reply of a period the user has left
                body.removeAllViews()
                // أزرار المدة تتضاف من جديد بعد المسح
                addPeriods()
                // The period buttons were already re-added, so after a failure the user can still
                // pick a period and retry.
                if (!r.ok) { body.addView(Ui.txt(act, "فشل: ${r.err()}", 14f, Ui.RED)); return@onMain }
                val ev = r.json().optJSONArray("events") ?: JSONArray()
                if (ev.length() == 0) body.addView(Ui.spaced(act, Ui.txt(act, "مفيش حركة في المدة دي", 14f, Ui.MUTED), 12f))
                // الأحدث فوق
                for (i in ev.length() - 1 downTo 0) {
                    // Entries that are not JSON objects are skipped without stopping the loop.
                    val e = ev.optJSONObject(i) ?: continue
                    val c = Ui.card(act, 8f)
                    val row = LinearLayout(act); row.orientation = LinearLayout.HORIZONTAL
                    row.addView(Ui.txt(act, Fmt.time(e.optLong("ts")), 12f, Ui.MUTED))
                    // Known kinds get Arabic labels; any other kind is shown as its raw string.
                    val kind = when (e.optString("kind")) {
                        "threshold" -> "تعدى الحد"; "joined" -> "دخل"
                        "anomaly" -> "استهلاك غير عادي"; "left" -> "خرج"
                        "spoof" -> "انتحال"; "new_device" -> "جهاز جديد"
                        "flapping" -> "بيدخل ويخرج"; else -> e.optString("kind")
                    }
                    val kv = Ui.txt(act, kind, 13f, Ui.TEXT, true)
                    kv.setPadding(Ui.dp(act, 14f), 0, Ui.dp(act, 14f), 0)
                    row.addView(kv)
                    val who = jstr(e, "device_name").ifEmpty { jstr(e, "mac") }
                    // Zero width with weight 1 lets the name fill the space left after the time
                    // and kind.
                    row.addView(Ui.txt(act, "   $who", 11f, Ui.MUTED), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    c.addView(row)
                    // Only events with a MAC become clickable, and the whole event object is
                    // passed on.
                    val mac = jstr(e, "mac"); if (mac.isNotEmpty()) c.setOnClickListener { DeviceOpen.open(act, mac, jstr(e, "device_name"), e) }
                    body.addView(Ui.spaced(act, c, 4f))
                }
            }
        }
    }
}
