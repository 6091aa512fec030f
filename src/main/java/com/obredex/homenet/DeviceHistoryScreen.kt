/*
 * Shows one device's recorded online periods, grouped by day, in a scrolling list of cards. build
 * creates the ScrollView and the padded body, then calls render. render, also used by refresh,
 * rebuilds everything through renderInner and keeps the scroll position. renderInner adds a header
 * card with the device's name, source and session count. It then adds one section per day from
 * Monitor.byDay, with that day's total time and a card listing each period.
 */
package com.obredex.homenet

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

/** سجل الجهاز — كروت منظمة حسب اليوم. */
class DeviceHistoryScreen(act: MainActivity, private val mac: String) : Screen(act) {
    override val title = "سجل الجهاز"
    /**
     * Assigned only in build, so a refresh before build returns early and draws nothing.
     */
    private lateinit var body: LinearLayout

    override fun build(): View {
        val scroll = ScrollView(act)
        body = Ui.screenBg(act)
        val p = Ui.dp(act, 14f)
        body.setPadding(p, p, p, p)
        scroll.addView(body)
        render()
        return scroll
    }

    override fun refresh() { render() }

    /** يحافظ على مكان السكرول وقت الـ refresh. */
    private fun render() {
        if (!::body.isInitialized) return
        // The offset is read before the views are cleared, because removing the children resets
        // it. The restore is posted so it runs after the new content is laid out.
        val sv = body.parent as? ScrollView
        val y = sv?.scrollY ?: 0
        renderInner()
        if (sv != null) sv.post { sv.scrollTo(0, y) }
    }

    private fun renderInner() {
        if (!::body.isInitialized) return
        body.removeAllViews()
        // Matches the MAC exactly and is case-sensitive. A null result still draws the header,
        // with a generic name and the unknown-source label.
        val dev = Monitor.devices(act).firstOrNull { it.mac == mac }

        val head = Ui.card(act)
        val src = when (dev?.src) {
            "zte" -> "راوتر وى"
            "ruijie" -> "شبكة Ruijie (negma / 5G)"
            else -> "مصدر مش معروف"
        }
        head.addView(Ui.cardHead(act, dev?.name?.ifBlank { "بدون اسم" } ?: "جهاز", "$mac  ·  $src"))
        val sessions = Monitor.sessionsFor(act, mac)
        head.addView(Ui.spaced(
            act,
            Ui.txt(
                act,
                "عدد الفترات المسجلة: ${Fmt.num(sessions.size)}  •  دقة التسجيل: ${Monitor.durText(Monitor.pollSeconds(act))}",
                12f,
                Ui.MUTED
            ),
            6f
        ))
        head.addView(Ui.spaced(
            act,
            Ui.txt(
                act,
                "بداية الفترة أول فحص شاف الجهاز، ونهايتها أول فحص ماشافهوش. يعني الحدود على قد دقة الفحص مش بالثانية.",
                11f,
                Ui.MUTED
            ),
            4f
        ))
        body.addView(head)

        // Each day maps to a pair of total seconds and that day's periods. If there are none, an
        // empty state is shown and the bottom spacer is skipped.
        val days = Monitor.byDay(act, mac)
        if (days.isEmpty()) {
            body.addView(Ui.empty(act, "مفيش فترات مسجلة", "الجهاز ده لسه ماتسجلش وهو متصل في أي فحص."))
            return
        }
        for ((day, pack) in days) {
            val (total, list) = pack
            body.addView(Ui.sectionTitle(act, "$day — ${Monitor.durText(total)}"))
            val c = Ui.card(act, 14f)
            // Periods are drawn in the reverse of the order byDay returns them.
            for (s in list.reversed()) {
                // An end of 0 marks a period that is still open. Its duration is measured to the
                // current epoch second, so it grows on each refresh: start 1000 and now 1600 gives
                // durText(600).
                val en = if (s[1] == 0L) System.currentTimeMillis() / 1000 else s[1]
                val open = s[1] == 0L
                val endTxt = if (open) "لسه متصل" else Monitor.fmt(s[1])
                c.addView(Ui.txt(act, "من ${Monitor.fmt(s[0])} لـ $endTxt", 13f, Ui.TEXT))
                c.addView(Ui.spaced(
                    act,
                    Ui.txt(
                        act,
                        Monitor.durText(en - s[0]) + if (open) " (الفترة لسه مفتوحة)" else "",
                        12f,
                        Ui.MUTED
                    ),
                    2f
                ))
            }
            body.addView(Ui.spaced(act, c, 6f))
        }
        // A 24dp spacer keeps the last card clear of the bottom edge.
        body.addView(View(act).apply { layoutParams = LinearLayout.LayoutParams(1, Ui.dp(act, 24f)) })
    }
}
