/*
 * Shows the saved notices as cards with a level filter, then up to 15 older history entries, and
 * buttons that clear each list. build creates the scroll view and the body layout and must run
 * before render does anything. Every filter tap or clear button rebuilds the whole body through
 * render while keeping the scroll position.
 */
package com.obredex.homenet

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

/** شاشة "الإشعارات": سجل واضح بكل الأحداث والتعديلات مع toggle للمستوى (الكل/حرج/مهم/عادي). */
class NoticesScreen(act: MainActivity) : Screen(act) {
    override val title = "الإشعارات"
    /**
     * Set in build. Until then, render and renderInner return without drawing.
     */
    private var body: LinearLayout? = null
    // مرشح المستوى: -1 = الكل، 0/1/2 = مستوى محدد
    private var filter = -1

    override fun build(): View {
        val sv = ScrollView(act)
        val l = Ui.screenBg(act)
        body = l
        val pad = Ui.dp(act, 14f)
        l.setPadding(pad, pad, pad, pad)
        sv.addView(l)
        render()
        return sv
    }

    override fun refresh() = render()

    // إعادة الرسم مع الحفاظ على مكان التمرير: بنحفظه وبنرجع له بعد الرسم.
    private fun render() {
        val l = body ?: return
        val sv = l.parent as? ScrollView
        val keep = sv?.scrollY ?: 0
        renderInner()
        // The restore is posted so it runs after the rebuilt views are laid out. An immediate
        // scrollTo would be clamped against the just-emptied content.
        sv?.let { s -> s.post { s.scrollTo(0, keep) } }
    }

    private fun renderInner() {
        val l = body ?: return
        // The body is rebuilt from scratch on every render, so the state that carries over is
        // filter and the scroll position.
        l.removeAllViews()

        // أزرار المرشح: الكل / حرج / مهم / عادي
        val opts = arrayOf(-1 to "الكل", Notices.CRIT to "حرج", Notices.IMP to "مهم", Notices.NORM to "عادي")
        for ((i, o) in opts.withIndex()) {
            val v = o.first
            // The selected option gets a solid button in its level color. "All" (-1) borrows the
            // normal level's blue. Tapping any option stores its value and redraws.
            val b = if (filter == v) Ui.btn(act, o.second, Notices.levelColor(if (v < 0) Notices.NORM else v), Color.WHITE) { filter = v; render() }
                    else Ui.soft(act, o.second) { filter = v; render() }
            l.addView(Ui.spaced(act, b, if (i > 0) 6f else 0f))
        }

        val all = Notices.list(act)
        // A filter of -1 shows everything. The header then reads, for example, "3 of 10" when 3 of
        // 10 notices match the chosen level.
        val list = if (filter < 0) all else all.filter { it.level == filter }
        l.addView(Ui.sectionTitle(act, "الإشعارات (${Fmt.num(list.size)} من ${Fmt.num(all.size)})"))

        if (list.isEmpty()) l.addView(Ui.empty(act, "مفيش إشعارات", "أي حاجة تحصل على الشبكة هتتسجل هنا."))

        for (n in list) {
            val c = Ui.card(act, 12f)
            val r = Ui.row(act)
            r.addView(Ui.pill(act, Notices.levelName(n.level), Notices.levelColor(n.level), 0x22FFFFFF))
            val t = Ui.txt(act, n.title, 14f, Ui.TEXT, true)
            r.addView(Ui.spaced(act, t, 0f))
            c.addView(r)
            if (n.body.isNotEmpty()) c.addView(Ui.spaced(act, Ui.txt(act, n.body, 12f, Ui.MUTED), 4f))
            // Timestamps are stored in seconds by Notices.add and are formatted by Monitor.fmt.
            c.addView(Ui.spaced(act, Ui.txt(act, Monitor.fmt(n.ts), 11f, Ui.MUTED), 4f))
            l.addView(Ui.spaced(act, c, 6f))
        }

        // أحداث قبل آخر تحديث: بيظهر أول 15 بس من السجل.
        val hist = Fresh.history(act)
        if (hist.isNotEmpty()) {
            l.addView(Ui.sectionTitle(act, "سجل قبل آخر تحديث (${Fmt.num(hist.size)})"))
            l.addView(Ui.spaced(act, Ui.txt(act, "أحداث من نسخة قديمة، محفوظة للمراجعة بس. مش إشعارات جديدة ومش هتتنبّه تاني.", 11.5f, Ui.MUTED, true), 4f))
            // Only the first 15 history entries are drawn, though the header counts all of them.
            for (n in hist.take(15)) {
                val c = Ui.card(act, 10f)
                c.addView(Ui.txt(act, n.title, 12.5f, Ui.MUTED, true))
                if (n.body.isNotEmpty()) c.addView(Ui.spaced(act, Ui.txt(act, n.body, 11f, Ui.MUTED), 3f))
                c.addView(Ui.spaced(act, Ui.txt(act, Monitor.fmt(n.ts), 10.5f, Ui.MUTED), 3f))
                l.addView(Ui.spaced(act, c, 4f))
            }
            l.addView(Ui.spaced(act, Ui.soft(act, "امسح السجل القديم") { Fresh.clearHistory(act); render() }, 8f))
        }

        // Clearing empties the stored list and redraws at once, keeping the current filter.
        l.addView(Ui.spaced(act, Ui.soft(act, "امسح كل الإشعارات") { Notices.clear(act); render() }, 12f))
    }
}
