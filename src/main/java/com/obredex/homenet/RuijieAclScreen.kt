/*
 * Shows a read-only list of the devices attached to one router, with no controls that change them.
 * build() creates a scroll view and its body container and renders straight away. Devices are
 * fetched only when refresh() runs load(), which filters the server's list and re-renders. The
 * fields devices, loading and err are shared state: load() writes them and every render reads them
 * to pick between a loading line, an error line, or the list. Each render discards and rebuilds
 * all views while keeping the scroll offset.
 */
package com.obredex.homenet

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

class RuijieAclScreen(act: MainActivity, private val routerName: String, private val matchKey: String) : Screen(act) {

    override val title get() = "المسموح لهم — $routerName"

    private var body: LinearLayout? = null
    private var devices: List<Device> = emptyList()
    /**
     * Starts true so the first render, before any fetch, shows the loading text instead of an
     * empty list.
     */
    private var loading = true
    private var err = ""

    override fun build(): View {
        val scroll = ScrollView(act)
        val b = Ui.screenBg(act)
        // body must be set before render(), otherwise render() returns early and nothing is drawn.
        body = b
        val p = Ui.dp(act, 14f)
        b.setPadding(p, p, p, p)
        scroll.addView(b)
        render()
        return scroll
    }

    override fun refresh() = load()

    private fun load() {
        // Shows the loading state before the request so stale content is not taken for fresh.
        loading = true; render()
        Net.get(act, "/api/devices") { r ->
            if (r.ok) {
                // Keeps non-ZTE devices whose router name contains matchKey in any case. For
                // example, matchKey "office" keeps a device on "Main-OFFICE-AP".
                devices = Device.list(r.json()).filter { !it.isZte && it.routerName.contains(matchKey, ignoreCase = true) }
                err = ""
            } else err = "مش قادر أقرا الأجهزة من السيرفر"
            loading = false; render()
        }
    }

    private fun render() {
        val b = body ?: return
        // removeAllViews in renderInner resets scrolling. The old offset is restored in a post so
        // it applies after the new layout.
        val sv = b.parent as? ScrollView
        val y = sv?.scrollY ?: 0
        renderInner()
        sv?.post { sv.scrollTo(0, y) }
    }

    private fun renderInner() {
        val b = body ?: return
        b.removeAllViews()

        val head = Ui.card(act)
        head.addView(Ui.cardHead(act, routerName, "قايمة المتصلين على الراوتر ده — عرض فقط"))
        head.addView(Ui.spaced(act, Ui.txt(act,
            "الأجهزة اللي تحت دي بتاعة الراوتر ده بس، جاية من Ruijie Cloud بالسيرفر بيقول كل جهاز تابع لأنهي راوتر. " +
            "دي قراءة بس: الإضافة والحذف والتعديل محتاجين دخول محلي لسه ما اتأكدش، فمفيش أزرار بتعدّل هنا.", 12f, Ui.AMBER), 8f))
        head.addView(Ui.spaced(act,
            Ui.soft(act, "جرّب الدخول المحلي للراوتر (اختبار)") { act.push(RuijieScreen(act)) },
            10f))
        b.addView(head)

        // Both early returns leave only the header card visible.
        if (loading) { b.addView(Ui.txt(act, "بيقرا…", 13f, Ui.MUTED)); return }
        if (err.isNotEmpty()) { b.addView(Ui.txt(act, err, 13f, Ui.RED)); return }

        val online = devices.filter { it.online }
        b.addView(Ui.sectionTitle(act, "متصلين دلوقتي (${Fmt.num(online.size)}) من ${Fmt.num(devices.size)}"))

        if (devices.isEmpty()) {
            b.addView(Ui.empty(act, "مفيش أجهزة", "السيرفر مارجّعش أجهزة للشبكة دي."))
        }
        // Sorting on a Boolean descending puts online devices (true) first. The stable sort keeps
        // server order within each group.
        for (d in devices.sortedByDescending { it.online }) {
            val c = Ui.card(act, 12f)
            val top = Ui.row(act)
            val txt = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            txt.addView(Ui.txt(act, d.title, 14f, Ui.TEXT, bold = true))
            // The IP is appended only when non-blank, giving "MAC" or "MAC  ·  IP".
            txt.addView(Ui.spaced(act, Ui.txt(act, d.mac + if (d.ip.isBlank()) "" else "  ·  ${d.ip}", 12f, Ui.MUTED), 2f))
            top.addView(txt, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            top.addView(Ui.pill(act, if (d.online) "متصل" else "خارج",
                if (d.online) Ui.GREEN else Ui.MUTED, if (d.online) 0xFFE7F6EC.toInt() else 0xFFEDEFF2.toInt()))
            c.addView(top)
            b.addView(Ui.spaced(act, c, 6f))
        }

        // A fixed 24dp spacer adds room below the last card.
        b.addView(View(act).apply {
            layoutParams = LinearLayout.LayoutParams(1, Ui.dp(act, 24f))
        })
    }
}
