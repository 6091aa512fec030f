/*
 * The controls tab: one card per job, each handing its replies to its own callback class. All
 * devices cut or restored, marked known, the lock mode on or off, sleep mode, the rules paused for
 * some hours or restored, the guest networks (one, both, or one for a time) and the code they end,
 * the devices on the guest routers, and the main router's own guest network (the WE card).
 * refresh reads the server; bind repaints the guest lines from the last reads.
 */
package com.obredex.homenet

import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class ControlsScreen(act: MainActivity) : Screen(act) {
    override val title = "التحكم"

    private lateinit var body: LinearLayout
    lateinit var devBox: LinearLayout
    /** The WE card's last attempt line, kept so a rebuilt card shows it again. */
    var weTryLine = ""
    internal var weTries = 0
    private var devices: List<Device> = emptyList()
    private lateinit var countLine: TextView
    private lateinit var pauseLine: TextView
    private lateinit var codeLine: TextView
    /** The last status text read for each guest target (GuestNet.stateText). */
    private val netText = HashMap<String, String>()
    private val netView = HashMap<String, TextView>()
    private val timerView = HashMap<String, TextView>()

    override fun build(): View {
        val sv = ScrollView(act)
        body = Ui.screenBg(act)
        val p = Ui.dp(act, 14f)
        body.setPadding(p, p, p, p)
        sv.addView(body)

        body.addView(Ui.sectionTitle(act, "كل الأجهزة"))
        val all = Ui.card(act)
        countLine = Ui.txt(act, "بيحمّل…", 14f, Ui.MUTED)
        all.addView(countLine)
        all.addView(Ui.spaced(act, Ui.action(act, "اقطع النت عن الكل") { allDevices(true, it) }))
        all.addView(Ui.spaced(act, Ui.action(act, "رجّع النت للكل", false) { allDevices(false, it) }, 6f))
        all.addView(Ui.spaced(act, Ui.soft(act, "اعتمد كل الأجهزة الجديدة") { markAllKnown() }, 6f))
        body.addView(all)

        body.addView(Ui.sectionTitle(act, "الأوضاع"))
        val modes = Ui.card(act)
        modes.addView(Ui.cardHead(act, "الوضع المقفول", "يقفل النت على كل الأجهزة لحد ما توقفه"))
        modes.addView(Ui.spaced(act, Ui.btn(act, "شغّل الوضع", Ui.PRIMARY, Color.WHITE) {
            Net.post(act, "/api/lockall", JSONObject().put("on", true), cb = ModeOnCallback(this))
        }))
        modes.addView(Ui.spaced(act, Ui.soft(act, "وقّف الوضع") {
            Net.post(act, "/api/lockall", JSONObject().put("on", false), cb = ModeOffCallback(this))
        }, 6f))
        modes.addView(Ui.spaced(act, Ui.soft(act, "وضع النوم: كل يوم 22:00 — 07:00") { sleepMode() }, 6f))
        modes.addView(Ui.spaced(act, Ui.soft(act, "جدول لكل يوم") { act.push(PerDayScheduleScreen(act)) }, 6f))
        body.addView(modes)

        body.addView(Ui.sectionTitle(act, "وقف القواعد"))
        val pause = Ui.card(act)
        pauseLine = Ui.txt(act, "", 14f, Ui.TEXT, true)
        pause.addView(pauseLine)
        val hours = EditText(act)
        hours.setHint("عدد الساعات")
        hours.inputType = InputType.TYPE_CLASS_NUMBER
        pause.addView(Ui.spaced(act, hours, 8f))
        pause.addView(Ui.spaced(act, Ui.btn(act, "افتح النت الساعات دي", Ui.PRIMARY, Color.WHITE, PauseAction(hours, this)), 8f))
        pause.addView(Ui.spaced(act, Ui.soft(act, "رجّع القواعد دلوقتي") {
            Net.post(act, "/api/pause", JSONObject().put("minutes", 0), cb = RulesResultCallback(this))
        }, 6f))
        body.addView(pause)

        body.addView(Ui.sectionTitle(act, "شبكة الضيوف"))
        val code = Ui.card(act)
        codeLine = Ui.txt(act, "", 14f, Ui.TEXT, true)
        code.addView(codeLine)
        code.addView(Ui.spaced(act, Ui.soft(act, "كود الضيوف والـQR والسجل") { act.push(GuestScreen(act)) }, 8f))
        body.addView(code)
        body.addView(Ui.spaced(act, bothCard(), 8f))
        for (t in GuestArm.TARGETS) body.addView(Ui.spaced(act, netCard(t), 8f))

        body.addView(Ui.sectionTitle(act, "أجهزة راوترات الضيوف"))
        val dev = Ui.card(act)
        dev.addView(Ui.txt(act, GuestDevices.NOTE, 12f, Ui.MUTED))
        devBox = LinearLayout(act)
        devBox.orientation = LinearLayout.VERTICAL
        dev.addView(Ui.spaced(act, devBox, 8f))
        body.addView(dev)

        body.addView(Ui.sectionTitle(act, "شبكة الضيافة على وِى"))
        body.addView(weCard())
        bind()
        return sv
    }

    override fun refresh() {
        Net.get(act, "/api/devices") { r ->
            if (r.ok) devices = Device.list(r.json())
            countLine.text = if (r.ok) Fmt.num(devices.size) + " جهاز — " + Fmt.num(devices.count { it.blocked }) + " مقطوع"
                else "مش قادر أقرا الأجهزة — " + r.err()
            LoadGuestDevicesAction(this, r).invoke()
        }
        Net.get(act, "/api/pause") { r ->
            val until = r.json().optLong("until")
            pauseLine.text = if (r.ok && until > Guest.now()) "القواعد واقفة لحد " + Fmt.time(until) + " (" + Fmt.left(until) + ")"
                else "القواعد شغالة"
        }
        for (t in GuestArm.TARGETS) loadState(t)
        bind()
    }

    /** Repaints the guest lines from the last reads, the live code and the stored timers. */
    fun bind() {
        val cur = Guest.current(act)
        codeLine.text = if (cur == null) "مفيش كود ضيف شغال" else "الكود الشغال: " + Guest.codeText(cur.code)
        for (t in GuestArm.TARGETS) {
            netView[t]?.text = "الحالة: " + (netText[t] ?: "بقرا من الراوتر...")
            timerView[t]?.text = GuestArmFlow.leftText(act, t)
        }
    }

    /** Reads one guest network's state; bind shows it. */
    fun loadState(target: String) {
        GuestNet.status(act, target, Guest.current(act)?.code) { text, _ -> netText[target] = text; bind() }
    }

    /** The state word GuestArm compares ("مقفولة" is closed). */
    private fun word(target: String): String {
        val s = netText[target].orEmpty()
        return if (s.startsWith("شغالة")) "مفتوحة" else if (s.contains(GuestArm.CLOSED)) GuestArm.CLOSED else "مش معروفة"
    }

    private fun name(target: String) = if (target == GuestNet.FIVE) "راوتر الـ5G" else "نيجما"

    /** Closed networks end the live code and their timers. */
    fun endCode(targets: List<String>) {
        if (targets.isEmpty()) return
        GuestArmFlow.cancel(act, targets)
        Guest.current(act)?.let {
            Guest.end(act, it.id, "network_closed")
            Notices.add(act, Notices.IMP, "كود الضيوف اتقفل",
                "الكود ${Guest.codeText(it.code)} اتقفل لأن شبكة الضيوف اتقفلت.")
        }
    }

    /** Runs the guest targets one after another; done gets the ones that succeeded. */
    fun runBoth(action: String, i: Int, results: HashMap<String, String>, uiAction: Ui.Action, done: (List<String>) -> Unit) {
        val order = GuestArm.TARGETS
        if (i >= order.size) {
            val lines = order.joinToString("\n") { name(it) + ": " + (results[it] ?: "—") }
            if (order.all { results[it] == "نجح" }) uiAction.ok(lines) else uiAction.fail(lines)
            done(order.filter { results[it] == "نجح" })
            return
        }
        val t = order[i]
        GuestNet.toggle(act, t, action, cb = RunBothCallback(results, t, this, action, i, uiAction, done))
    }

    private fun bothCard(): LinearLayout {
        val c = Ui.card(act)
        c.addView(Ui.cardHead(act, "الراوترين مع بعض", "نيجما وبعدها الـ5G، وكل واحد ليه سطره"))
        c.addView(Ui.spaced(act, Ui.action(act, "افتح على الاتنين") { a ->
            a.busy(); runBoth("on", 0, HashMap(), a) { reload() }
        }))
        c.addView(Ui.spaced(act, Ui.action(act, "اقفل الاتنين", false) { a ->
            a.busy(); runBoth("off", 0, HashMap(), a) { endCode(it); reload() }
        }, 6f))
        return c
    }

    private fun reload() { for (t in GuestArm.TARGETS) loadState(t); bind() }

    private fun netCard(t: String): LinearLayout {
        val c = Ui.card(act)
        c.addView(Ui.cardHead(act, "شبكة الضيوف — " + name(t)))
        val st = Ui.txt(act, "", 14f, Ui.TEXT, true)
        netView[t] = st
        c.addView(Ui.spaced(act, st, 6f))
        val tl = Ui.txt(act, "", 12f, Ui.AMBER, true)
        timerView[t] = tl
        c.addView(Ui.spaced(act, tl, 4f))
        c.addView(Ui.spaced(act, Ui.action(act, "افتح") { a ->
            a.busy(); GuestNet.toggle(act, t, "on", cb = OneCallback(a, name(t), "on", this, t))
        }))
        c.addView(Ui.spaced(act, Ui.action(act, "اقفل", false) { a ->
            a.busy(); GuestNet.toggle(act, t, "off", cb = OneCallback(a, name(t), "off", this, t))
        }, 6f))
        val read = DurBlock.add(act, c, DurPick(), "افتحها لمدة وبعدها تتقفل")
        c.addView(Ui.spaced(act, Ui.action(act, "افتح بالمؤقت") { a ->
            val m = read() ?: return@action
            val before = word(t)
            a.busy(); GuestNet.toggle(act, t, "on", cb = OneTimedCallback(a, name(t), this, t, m, before))
        }, 6f))
        return c
    }

    private fun allDevices(cut: Boolean, a: Ui.Action) {
        val list = devices.filter { it.blocked != cut }
        if (list.isEmpty()) { a.note("مفيش أجهزة"); return }
        a.busy()
        val done = AtomicInteger(); val bad = AtomicInteger()
        for (d in list) {
            val j = JSONObject().put("source", d.source).put("mac", d.mac)
            if (cut) j.put("minutes", 0)
            Net.post(act, if (cut) "/api/block" else "/api/unblock", j, cb = AllDevicesCallback(done, bad, list.size, a, cut, this))
        }
    }

    private fun markAllKnown() {
        val list = devices.filter { !it.known }
        if (list.isEmpty()) { Ui.toast(act, "كل الأجهزة معتمدة"); return }
        val done = AtomicInteger()
        for (d in list) Net.post(act, "/api/device", JSONObject().put("id", d.id).put("known", true),
            cb = MarkAllKnownCallback(done, list.size, this))
    }

    private fun sleepMode() {
        if (devices.isEmpty()) { Ui.toast(act, "مفيش أجهزة"); return }
        val done = AtomicInteger()
        for (d in devices) Net.post(act, "/api/rules", JSONObject()
            .put("source", d.source).put("mac", d.mac)
            .put("kind", "schedule").put("days", "0,1,2,3,4,5,6")
            .put("start_min", 22 * 60).put("end_min", 7 * 60).put("label", "22:00-07:00"),
            cb = SleepModeListener(done, devices.size, this))
    }

    private fun weCard(): LinearLayout {
        val c = Ui.card(act)
        val st = Ui.txt(act, "الحالة: " + Store.get(act, "we_last_ok", "لسه ما اتقرتش"), 14f, Ui.TEXT, true)
        c.addView(st)
        val stale = WeStale.line(NetNow.read(act).onWifi, Store.get(act, "we_last_ok_at", "0").toLongOrNull() ?: 0L,
            Store.get(act, "we_last_ok", ""), Guest.now())
        if (stale.isNotEmpty()) c.addView(Ui.spaced(act, Ui.txt(act, stale, 12f, Ui.AMBER), 4f))
        val tryLine = Ui.txt(act, weTryLine, 12f, Ui.MUTED)
        c.addView(Ui.spaced(act, tryLine, 4f))
        c.addView(Ui.spaced(act, Ui.txt(act, WeGuest.NO_TIMER, 12f, Ui.MUTED), 4f))
        val res = Ui.txt(act, "", 12f, Ui.MUTED, true)
        for ((label, on) in listOf("افتح شبكة الضيافة" to true, "اقفل شبكة الضيافة" to false)) {
            c.addView(Ui.spaced(act, Ui.soft(act, label) {
                res.setTextColor(Ui.MUTED); res.text = "بينفّذ…"
                Thread {
                    val before = ZteClient.guestOpen(act)
                    val (ok, msg) = ZteClient.guestWifi(act, on)
                    val after = ZteClient.guestOpen(act)
                    Net.onMain(WeCardActResult(before, after, res, ok, msg, this, st, tryLine))
                }.start()
            }, 8f))
        }
        c.addView(Ui.spaced(act, res, 6f))
        c.addView(Ui.spaced(act, Ui.soft(act, "اقرا تاني") { weCardRead(this, st, tryLine) }, 8f))
        return c
    }
}

/** Reads the WE router's guest network on a worker thread, at home only; WeCardReadUpdate writes the outcome. */
internal fun weCardRead(screen: ControlsScreen, st: TextView, tryLine: TextView) {
    if (!NetNow.read(screen.act).onWifi) { tryLine.text = WeStale.OUTSIDE_PRESS; return }
    val n = ++screen.weTries
    tryLine.text = "محاولة $n: بقرا من الراوتر..."
    val ok = AtomicBoolean()
    val msg = AtomicReference<String>()
    Thread {
        val (o, m) = ZteClient.guestState(screen.act)
        ok.set(o); msg.set(m)
        Monitor.log(screen.act, ReadReason.log(m, n, o))
        Net.onMain(WeCardReadUpdate(screen, n, ok, tryLine, st, msg, m))
    }.start()
}
