/*
 * Shows a scrolling monitor page built from the stored state of `Monitor`, `RouterWatch` and the
 * router's allow list. `build` creates the container and `render` rebuilds every card from
 * scratch, so each action ends by calling `render` again. `check` starts a poll, and the
 * `checking` flag stops a second poll while one is running. Router allow-list changes (allow one
 * device, apply a saved group) run on a worker thread. Their results come back through
 * `Net.onMain`, where the screen shows a toast, logs the change and redraws.
 */
package com.obredex.homenet

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * Network monitor: live devices, power-outage log, device-usage log,
 * profiles, change log, weekly reports.
 */
class MonitorScreen(act: MainActivity) : Screen(act) {

    override val title = "مراقبة الشبكة"

    /**
     * Container the cards are rebuilt into; stays null until `build` runs, so `render` does
     * nothing before then.
     */
    private var body: LinearLayout? = null
    /**
     * True from the start of a poll until its callback fires; it blocks overlapping polls and
     * switches the status text to the checking message.
     */
    private var checking = false
    /**
     * Time of the last poll finished on this screen, in epoch seconds; 0 means none yet, and the
     * status card then shows `Monitor.routerLastOk` instead.
     */
    private var lastCheck = 0L

    override fun build(): View {
        val scroll = ScrollView(act)
        val b = Ui.screenBg(act)
        body = b
        val p = Ui.dp(act, 14f)
        b.setPadding(p, p, p, p)
        scroll.addView(b)
        // Fills the container straight away so the first frame already has content.
        render()
        return scroll
    }

    override fun refresh() {
        // Called with no action, so a poll started here gives no busy or success feedback.
        if (!checking) check()
    }

    private fun check(a: Ui.Action? = null) {
        if (checking) return
        checking = true
        a?.busy("بيفحص الراوترات والأجهزة...")
        // Redraws before polling so the status card shows the in-progress text while the poll
        // runs.
        render()
        Monitor.poll(act, Monitor.pollSeconds(act)) { _ ->
            checking = false
            // Stored in seconds to match the other timestamps passed to `Monitor.fmt`.
            lastCheck = System.currentTimeMillis() / 1000
            val rs = RouterWatch.state(act)
            a?.ok("نجح: ${Fmt.num(rs.size)} راوتر اتفحصوا — ${RouterWatch.summary(act)}")
            render()
        }
    }

    fun render() {
        // Redraws while keeping the scroll position, because removing every child would otherwise
        // jump back to the top.
        val b = body ?: return
        val scroller = b.parent as? ScrollView
        val sy = scroller?.scrollY ?: 0
        renderInner()
        // Posted so the scroll is restored after the new children are laid out; scrolling at once
        // would be clamped to the old height.
        scroller?.post { scroller.scrollTo(0, sy) }
    }

    private fun renderInner() {
        val b = body ?: return
        b.removeAllViews()
        // A failed Wi-Fi read counts as off Wi-Fi and only adds the warning line.
        val onWifi = try { NetNow.read(act).onWifi } catch (e: Exception) { false }
        val poll = Monitor.pollSeconds(act)

        // ---- status card ----
        val head = Ui.card(act)
        // While a poll runs this shows the checking text; otherwise it shows this screen's last
        // poll, falling back to the last successful router check.
        val whenText = if (checking) "بفحص الشبكة دلوقتي…"
        else "آخر فحص: " + Monitor.fmt(if (lastCheck > 0) lastCheck else Monitor.routerLastOk(act))
        head.addView(Ui.cardHead(act, "حالة المراقبة", whenText))
        head.addView(Ui.spaced(act,
            Ui.txt(act,
                "الفحص بيحصل كل ${Monitor.durText(poll)}. أي انقطاع بيبان بحدود دقة الفحص ده، لأن الراوتر مابيسجلش وهو مقفول.",
                12f, Ui.MUTED), 6f))
        if (!onWifi)
            head.addView(Ui.spaced(act, Ui.txt(act,
                "انت مش على واي فاي البيت دلوقتي، فالفحص ده مش هيقدر يشوف الراوتر — ومش هيتحسب انقطاع.",
                12f, Ui.AMBER), 6f))
        head.addView(Ui.spaced(act,
            Ui.action(act, "افحص دلوقتي", false) { a -> check(a) }, 10f))
        b.addView(head)

        // ---- router watch ----
        b.addView(Ui.sectionTitle(act, "الراوترات"))
        val rcard = Ui.card(act)
        val rs = RouterWatch.state(act)
        if (rs.isEmpty())
            rcard.addView(Ui.txt(act, "لسه مفيش فحص للراوترات.", 13f, Ui.MUTED))
        for (r in rs) {
            val row = Ui.row(act)
            val col = LinearLayout(act); col.orientation = LinearLayout.VERTICAL
            col.addView(Ui.txt(act, r.name, 14f, Ui.TEXT, true))
            col.addView(Ui.spaced(act, Ui.txt(act,
                "${RouterWatch.modeText(r.mode)} · آخر تغيير ${Monitor.fmt(r.at)}",
                12f, Ui.MUTED), 2f))
            // The note is shown only for routers that are not up, so a healthy router shows just
            // its mode and time.
            if (r.note.isNotEmpty() && r.mode != "up")
                col.addView(Ui.spaced(act, Ui.txt(act, r.note, 11f, Ui.MUTED), 1f))
            row.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // Maps the mode to a dot colour: green for up, red for down, amber for unreadable, and
            // muted for any other mode.
            val dc = when (r.mode) {
                "up" -> Ui.GREEN; "down" -> Ui.RED; "unreadable" -> Ui.AMBER; else -> Ui.MUTED
            }
            row.addView(Ui.dot(act, dc))
            rcard.addView(Ui.spaced(act, row, 8f))
        }
        rcard.addView(Ui.spaced(act,
            Ui.soft(act, "افحص الراوترات") { RouterWatch.check(act) { render() } }, 10f))
        b.addView(Ui.spaced(act, rcard, 6f))

        // ---- live devices ----
        var wl: Set<String>?
        try {
            // Reads the router allow list as lowercased MACs; `wl` becomes null if the read throws
            // or returns no list. The same set is later passed to the save-group dialog.
            val acl = ZteClient.aclRead(act).first
            wl = acl?.entries?.map { it.mac.lowercase() }?.toSet()
        } catch (e: Exception) { wl = null }

        // Only devices marked open in the last poll count as connected now.
        val live = Monitor.devices(act).filter { it.open }
        b.addView(Ui.sectionTitle(act, "مين على الشبكة دلوقتي (${Fmt.num(live.size)})"))
        if (live.isEmpty()) {
            b.addView(Ui.empty(act, "مفيش أجهزة مسجلة في آخر فحص",
                "دوس «افحص دلوقتي» وانت على واي فاي البيت."))
        } else {
            val lc = Ui.card(act, 14f)
            for (d in live) {
                // When `wl` is null, every device fails this test and is shown as not allowed,
                // with an allow button.
                val inList = wl?.contains(d.mac) == true
                val row = Ui.row(act)
                val col = LinearLayout(act); col.orientation = LinearLayout.VERTICAL
                val nm = d.name.ifBlank { "بدون اسم" }
                col.addView(Ui.txt(act, nm, 14f, Ui.TEXT, true))
                col.addView(Ui.spaced(act, Ui.txt(act,
                    "${d.mac}  ·  ${if (d.src == "zte") "وى" else "Ruijie"}", 12f, Ui.MUTED), 2f))
                row.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(Ui.pill(act,
                    if (inList) "مسموح" else "غريب",
                    if (inList) Ui.GREEN else Ui.RED,
                    if (inList) 0xFFE7F6EC.toInt() else 0xFFFDECEC.toInt()))
                lc.addView(Ui.spaced(act, row, 8f))
                if (!inList)
                    lc.addView(Ui.spaced(act,
                        Ui.soft(act, "اسمح") { confirmAllow(d.mac, d.name) }, 6f))
            }
            b.addView(lc)
        }

        // ---- power outage log ----
        val outs = Monitor.outages(act)
        b.addView(Ui.sectionTitle(act, "انقطاع الراوتر عن الكهرباء/النت"))
        val oc = Ui.card(act)
        if (outs.isEmpty()) {
            oc.addView(Ui.txt(act, "مفيش انقطاع مسجل لحد الآن.", 13f, Ui.MUTED))
        } else {
            // Shows at most the first 10 outages in the order `Monitor.outages` returns them.
            for (o in outs.take(10)) {
                val up = if (o.up == 0L) "لسه واقف لحد آخر فحص" else Monitor.fmt(o.up)
                // An `up` of 0 means the router had not come back by the last poll, so the
                // duration runs to now. Example: down at 1000 and up at 1900 gives 900 seconds.
                val dur = (if (o.up == 0L) System.currentTimeMillis() / 1000 else o.up) - o.down
                oc.addView(Ui.txt(act,
                    "وقف ${Monitor.fmt(o.down)} ← رجع $up", 13f, Ui.TEXT))
                oc.addView(Ui.spaced(act, Ui.txt(act,
                    "المدة المقدرة: ${Monitor.durText(dur)} (± ${Monitor.durText(poll)})",
                    12f, Ui.MUTED), 2f))
            }
        }
        b.addView(Ui.spaced(act, oc, 6f))

        // ---- device usage log ----
        val devs = Monitor.devices(act)
        b.addView(Ui.sectionTitle(act, "سجل الأجهزة"))
        if (devs.isEmpty())
            b.addView(Ui.empty(act, "لسه مفيش سجل",
                "أول فحص ناجح هو اللي بيبدأ السجل."))
        // Lists up to 12 devices, including ones no longer connected.
        for (d in devs.take(12)) {
            val c = Ui.card(act, 14f)
            val nm = d.name.ifBlank { "بدون اسم" }
            c.addView(Ui.txt(act, "$nm  •  ${d.mac}", 13f, Ui.TEXT, true))
            c.addView(Ui.spaced(act, Ui.txt(act,
                (if (d.open) "متصل دلوقتي" else "آخر ظهور " + Monitor.fmt(d.lastSeen)) +
                "  •  النهاردة: " + Monitor.durText(Monitor.minutesToday(act, d.mac) * 60),
                12f, Ui.MUTED), 4f))
            // Each session is a start/end pair where an end of 0 means still open; the last three
            // are shown newest first.
            for (s in d.sessions.takeLast(3).reversed()) {
                val en = if (s[1] == 0L) "لسه" else Monitor.fmt(s[1])
                c.addView(Ui.spaced(act,
                    Ui.txt(act, "من ${Monitor.fmt(s[0])} لـ $en", 11f, Ui.MUTED), 2f))
            }
            if (d.sessions.size > 3)
                c.addView(Ui.spaced(act, Ui.txt(act,
                    "وفي ${Fmt.num(d.sessions.size)} فترة مسجلة كلها",
                    11f, Ui.MUTED), 4f))
            c.addView(Ui.spaced(act,
                Ui.soft(act, "السجل الكامل") {
                    // Opens the full history for this one MAC on a new screen.
                    act.push(DeviceHistoryScreen(act, d.mac))
                }, 8f))
            b.addView(Ui.spaced(act, c, 6f))
        }

        // ---- profiles ----
        b.addView(Ui.sectionTitle(act, "وقت المذاكرة"))
        val sc = Ui.card(act)
        sc.addView(Ui.txt(act,
            "مجموعة جاهزة فيها الأجهزة المسموح لها وقت المذاكرة. تطبيقها بيظبط قايمة الراوتر على الأجهزة دي بالظبط، فالباقي بيتقطع.",
            12f, Ui.MUTED))
        val profs = Monitor.profiles(act)
        if (profs.isEmpty())
            sc.addView(Ui.spaced(act, Ui.txt(act,
                "مفيش مجموعات محفوظة.", 12f, Ui.AMBER), 8f))
        for ((nm, macs) in profs) {
            sc.addView(Ui.spaced(act, Ui.txt(act,
                "$nm (${Fmt.num(macs.size)})", 13f, Ui.TEXT), 8f))
            sc.addView(Ui.spaced(act,
                Ui.soft(act, "طبّق") { confirmProfile(nm, macs) }, 6f))
            sc.addView(Ui.spaced(act,
                Ui.soft(act, "احذف") { Monitor.deleteProfile(act, nm); render() }, 6f))
        }
        sc.addView(Ui.spaced(act,
            Ui.soft(act, "احفظ القايمة الحالية كمجموعة") { saveProfileDialog(wl) }, 10f))
        b.addView(Ui.spaced(act, sc, 6f))

        // ---- change log ----
        val chg = Monitor.changes(act)
        b.addView(Ui.sectionTitle(act, "سجل التغييرات"))
        val cc = Ui.card(act)
        if (chg.isEmpty()) cc.addView(Ui.txt(act, "مفيش تغييرات مسجلة.", 13f, Ui.MUTED))
        for ((t, x) in chg.take(15)) {
            cc.addView(Ui.txt(act, Monitor.fmt(t) + " — " + x, 12f, Ui.TEXT))
            cc.addView(View(act).apply {
                // A 1-pixel-wide spacer that only adds 6 dp of vertical gap between entries.
                layoutParams = LinearLayout.LayoutParams(1, Ui.dp(act, 6f))
            })
        }
        b.addView(Ui.spaced(act, cc, 6f))

        // ---- weekly report ----
        b.addView(Ui.sectionTitle(act, "التقرير الأسبوعي"))
        val rep = Ui.card(act)
        rep.addView(Ui.txt(act, Monitor.weeklyReport(act), 12f, Ui.TEXT))
        rep.addView(Ui.spaced(act, Ui.txt(act,
            "التقرير بيتكتب لوحده كل 7 أيام وبيوصلك إشعار بيه من غير ما تدوس حاجة. أندرويد مابيسمحش لتطبيق يبعت على واتساب من غير ما تدوس، فالزرار تحت بيسلّمه لواتساب بضغطة.",
            11f, Ui.MUTED), 8f))
        rep.addView(Ui.spaced(act,
            Ui.btn(act, "ابعت التقرير على واتساب", Ui.PRIMARY, Color.WHITE) { share() }, 10f))
        val arch = Monitor.reports(act)
        if (arch.isNotEmpty()) {
            rep.addView(Ui.spaced(act, Ui.txt(act, "تقارير محفوظة:", 12f, Ui.TEXT, true), 10f))
            // Only the first six saved reports get an open button.
            for ((t, x) in arch.take(6))
                rep.addView(Ui.spaced(act,
                    Ui.soft(act, Monitor.fmt(t) + " — افتح") { showReport(t, x) }, 6f))
        }
        b.addView(Ui.spaced(act, rep, 6f))

        b.addView(View(act).apply {
            // Blank space at the bottom so the last card is not flush with the screen edge.
            layoutParams = LinearLayout.LayoutParams(1, Ui.dp(act, 24f))
        })
    }

    // ---- explicit dialogs ----

    private fun confirmAllow(mac: String, name: String) {
        // Falls back to the MAC as the label when the device has no name; the router still
        // receives the original, possibly blank, name.
        val nm = name.ifBlank { mac }
        AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("نسمح للجهاز ده؟")
            .setMessage("$nm\n$mac\n\nهيتضاف لقايمة المسموح لهم على الراوتر. مفيش جهاز تاني هيتأثر.")
            .setPositiveButton("اسمح") { _, _ ->
                Thread {
                    // Router call runs on a worker thread; its result pair holds success first and
                    // an error message second.
                    val r = ZteClient.aclAdd(act, mac, name)
                    // The toast, log and redraw must run on the main thread because they touch
                    // views.
                    Net.onMain {
                        Ui.toast(act, if (r.first) "اتضاف للقايمة" else r.second)
                        if (r.first) Monitor.log(act, "اتضاف $nm للقايمة")
                        render()
                    }
                }.start()
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    private fun saveProfileDialog(wl: Set<String>?) {
        // Null means the list could not be read during render; an empty list leaves nothing to
        // save.
        if (wl.isNullOrEmpty()) {
            Ui.toast(act, "مش قادر أقرا القايمة من الراوتر دلوقتي")
            return
        }
        val nm = EditText(act).apply {
            hint = "اسم المجموعة (مثال: وقت المذاكرة)"
            inputType = InputType.TYPE_CLASS_TEXT
            textSize = 15f
        }
        val wrap = LinearLayout(act)
        wrap.setPadding(Ui.dp(act, 16f), Ui.dp(act, 16f), Ui.dp(act, 16f), Ui.dp(act, 16f))
        wrap.addView(nm)
        AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("حفظ ${Fmt.num(wl.size)} جهاز كمجموعة")
            .setView(wrap)
            .setPositiveButton("احفظ") { _, _ ->
                val n = nm.text.toString().trim()
                // A blank name only shows a toast; the dialog still closes, so the user must open
                // it again.
                if (n.isEmpty()) {
                    Ui.toast(act, "اكتب اسم")
                } else {
                    // Saves the lowercased MACs from `wl`, which matches the lowercased comparison
                    // in `confirmProfile`.
                    Monitor.saveProfile(act, n, wl.toList())
                    render()
                }
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    private fun confirmProfile(name: String, macs: List<String>) {
        // Reads the live list again rather than using the one from render, so the counts shown
        // match the router now.
        val st = ZteClient.aclRead(act).first
        if (st == null) {
            Ui.toast(act, "مش قادر أقرا القايمة من الراوتر")
            return
        }
        // Computes the difference both ways. Example: router has a and b, group is b and c, so c
        // is added and a is removed. Group MACs are compared as stored, so they must already be
        // lowercase.
        val cur = st.entries.map { it.mac.lowercase() }.toSet()
        val add = macs.filter { !cur.contains(it) }
        val del = st.entries.filter { !macs.contains(it.mac.lowercase()) }
        AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("نطبّق «$name»؟")
            .setMessage(
                "هيتضاف ${Fmt.num(add.size)} جهاز، وهيتشال ${Fmt.num(del.size)} جهاز " +
                "من قايمة الراوتر.\n\nأي جهاز هيتشال مش هيعرف يتصل بالواي فاي " +
                "لحد ما ترجّعه.")
            .setPositiveButton("طبّق") { _, _ -> applyProfile(name, add, del) }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    private fun applyProfile(name: String, add: List<String>, del: List<ZteClient.AclEntry>) {
        // Applies every change one at a time on a worker thread and keeps going after a failure.
        Thread {
            var ok = 0
            var bad = ""
            for (m in add) {
                val r = ZteClient.aclAdd(act, m, "مسموح — $name")
                // Only the latest error message is kept; earlier failures are reflected only in a
                // lower success count.
                if (r.first) ok++ else bad = r.second
            }
            for (e in del) {
                val r = ZteClient.aclDelete(act, e)
                if (r.first) ok++ else bad = r.second
            }
            Net.onMain {
                Ui.toast(act,
                    if (bad.isEmpty()) "اتطبق: ${Fmt.num(ok)} تغيير"
                    else "اتعمل جزء، وبعدين: $bad")
                // Logged even when some changes failed; the count is successful changes only.
                Monitor.log(act, "اتطبّق «$name» — ${Fmt.num(ok)} تغيير على القايمة")
                render()
            }
        }.start()
    }

    private fun showReport(t: Long, text: String) {
        AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("تقرير ${Monitor.fmt(t)}")
            .setMessage(text)
            .setPositiveButton("ابعت على واتساب") { _, _ ->
                val i = Intent(Intent.ACTION_SEND)
                i.type = "text/plain"
                i.putExtra(Intent.EXTRA_TEXT, text)
                act.startActivity(Intent.createChooser(i, "ابعت التقرير"))
            }
            .setNegativeButton("اقفل", null)
            .show()
    }

    private fun share() {
        val i = Intent(Intent.ACTION_SEND)
        i.type = "text/plain"
        // Shares the report generated now, not an archived one.
        i.putExtra(Intent.EXTRA_TEXT, Monitor.weeklyReport(act))
        act.startActivity(Intent.createChooser(i, "ابعت التقرير"))
    }
}
