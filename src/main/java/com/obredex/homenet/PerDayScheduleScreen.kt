/*
 * Lets the user pick one device and give each weekday an on/off flag plus a from-hour and a
 * to-hour, then saves them as a single schedule rule or deletes that device's schedule rules. The
 * edited state lives in three seven-slot arrays indexed by day. The checkbox and field listeners
 * write into these arrays, and render rebuilds every view from them and the chosen device. refresh
 * loads the device list, and save reads the arrays, not the text fields.
 */
package com.obredex.homenet

import android.app.AlertDialog
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

class PerDayScheduleScreen(act: MainActivity) : Screen(act) {
    override val title = "جدول لكل يوم"
    private var devices: List<Device> = emptyList()
    private var chosen: Device? = null
    /**
     * Set by build. render and renderInner do nothing while it is null.
     */
    private var body: LinearLayout? = null

    // 7 days; each has enabled + start/end hours
    private val on = BooleanArray(7)
    /**
     * Every day starts with from-hour 22 and to-hour 7 until edited.
     */
    private val startH = IntArray(7) { 22 }
    private val endH = IntArray(7) { 7 }

    override fun build(): View {
        val scroll = ScrollView(act)
        body = Ui.screenBg(act)
        val p = Ui.dp(act, 14f)
        body!!.setPadding(p, p, p, p)
        scroll.addView(body)
        render(); return scroll
    }

    /**
     * An existing choice is kept across refreshes. An empty device list leaves chosen null, so the
     * picker shows its placeholder.
     */
    override fun refresh() { Net.get(act, "/api/devices") { r -> if (r.ok) { devices = Device.list(r.json()); if (chosen==null) chosen = devices.firstOrNull(); render() } } }

    private fun render() {
        val body = body ?: return
        // renderInner removes every child, so the scroll offset is read first and restored in a
        // post, after the new views are laid out.
        val sv = body.parent as? ScrollView
        val y = sv?.scrollY ?: 0
        renderInner()
        if (sv != null) sv.post { sv.scrollTo(0, y) }
    }

    private fun renderInner() {
        val body = body ?: return
        body.removeAllViews()
        body.addView(Ui.txt(act, "اختار الجهاز، وحدد لكل يوم الساعة اللي يتقطع فيها والساعة اللي يرجع فيها.", 13f, Ui.MUTED))
        val pick = Ui.soft(act, "الجهاز: " + (chosen?.title ?: "اختار")) { chooseDevice() }
        body.addView(Ui.spaced(act, pick, 10f))

        for (d in 0 until 7) {
            val card = Ui.card(act, 12f)
            val head = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            val cb = CheckBox(act).apply { isChecked = on[d]; text = DAY_NAMES(d); textSize = 14f; setTextColor(Ui.TEXT); setOnCheckedChangeListener { _, c -> on[d] = c } }
            head.addView(cb)
            card.addView(head)
            val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            // start and end hour
            val from = EditText(act).apply { inputType = InputType.TYPE_CLASS_NUMBER; setText(startH[d].toString()); textSize=14f; hint="من" }
            val to = EditText(act).apply { inputType = InputType.TYPE_CLASS_NUMBER; setText(endH[d].toString()); textSize=14f; hint="لـ" }
            val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            row.addView(from, lp); row.addView(Ui.txt(act, "  الساعة  ", 13f, Ui.MUTED)); row.addView(to, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            card.addView(Ui.spaced(act, row, 4f))
            // keep values in sync on focus change; invalid input keeps the previous value
            from.setOnFocusChangeListener { _, _ -> startH[d] = from.text.toString().toIntOrNull() ?: startH[d] }
            to.setOnFocusChangeListener { _, _ -> endH[d] = to.text.toString().toIntOrNull() ?: endH[d] }
            body.addView(Ui.spaced(act, card, 8f))
        }
        body.addView(Ui.spaced(act, Ui.btn(act, "احفظ الجدول", Ui.PRIMARY, Color.WHITE) { save() }, 14f))
        body.addView(Ui.spaced(act, Ui.btn(act, "امسح جدول الجهاز ده", Ui.CARD, Ui.RED) { clearRules() }, 8f))
    }

    private fun chooseDevice() {
        if (devices.isEmpty()) { Ui.toast(act, "مفيش أجهزة"); return }
        val names = devices.map { it.title }.toTypedArray()
        AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("اختار الجهاز").setItems(names) { _, i -> chosen = devices[i]; render() }.show()
    }

    private fun save() {
        // Without a chosen device, a toast is shown and nothing is sent.
        val d = chosen ?: return Ui.toast(act, "اختار جهاز الأول")
        // A field still being typed in has not written its hour yet; losing focus writes it.
        body?.findFocus()?.clearFocus()
        val slots = JSONArray()
        var any = false
        // Hours become minutes, and unchecked days are left out. For example, day 2 with 22 to 7
        // gives {"d":2,"s":1320,"e":420}.
        for (i in 0 until 7) { if (on[i]) { any = true; slots.put(JSONObject().put("d", i).put("s", startH[i]*60).put("e", endH[i]*60)) } }
        // With no day checked, nothing is posted.
        if (!any) return Ui.toast(act, "علم على يوم واحد على الأقل")
        val j = JSONObject().put("source", d.source).put("mac", d.mac).put("kind", "schedule").put("slots", slots).put("label", "per-day")
        Net.post(act, "/api/rules", j) { r -> if (r.ok) Ui.toast(act, "الجدول اتحفظ") else Ui.toast(act, "فشل: "+r.err()) }
    }

    private fun clearRules() {
        // Without a chosen device, this returns without any message.
        val d = chosen ?: return
        Net.get(act, "/api/rules") { r ->
            if (r.ok) {
                // MACs match ignoring case, and every schedule rule for the device is targeted,
                // whatever its label. The deletes are not awaited, so the toast below appears once
                // they are sent, not once they finish.
                for (rule in Rule.list(r.json())) if (rule.mac.equals(d.mac, true) && rule.kind == "schedule") Net.delete(act, "/api/rules?id=" + rule.id) {}
                Ui.toast(act, "اتمسح")
            } else Ui.toast(act, "فشل: "+r.err())
        }
    }
}
