/*
 * Shows the status of a set of routers. refresh() writes the phone's current network into a header
 * line, then load() paints any cached server reply at once and replaces it when the network reply
 * arrives. Each applied reply rebuilds the unit list. The first reply that contains a main unit
 * also starts one background live read of that unit. That read's result, or a timeout note, is
 * kept in fields that card() reads on every render. Rendering keeps the first three children of
 * body (network line, summary, stamp) and rebuilds everything after them, so build() must run
 * before refresh().
 */
package com.obredex.homenet

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Router status screen. The units and their verdicts come from the server (/api/routers), shown from
 * the cache first and then updated; the main unit is additionally read live from the phone via ZteClient.
 */
class RoutersScreen(act: MainActivity) : Screen(act) {
    override val title = "الراوترات"
    /**
     * Time in milliseconds when the last reply was applied, cached or fresh; ago() measures from
     * it, so a cache paint counts as just updated.
     */
    private var loadedAt = 0L
    /**
     * Replaced wholesale on each apply; renderInner draws one card per entry in this order.
     */
    private var units: List<RouterUnit> = emptyList()
    /**
     * Server note; when empty, no note card is drawn.
     */
    private var note = ""

    private lateinit var body: LinearLayout
    private lateinit var netLine: TextView
    private lateinit var summary: TextView
    private lateinit var stamp: TextView

    // Live reading state for the MAIN unit.
    private var zteLive: ZteClient.Probe? = null
    /**
     * A non-empty value replaces the waiting text on the main card; it is set either by the
     * timeout or by a probe that threw.
     */
    private var zteNote: String = ""
    /**
     * Set once any probe answer arrives, success or failure, so the timeout callback then leaves
     * the card alone.
     */
    private var zteDone = false
    /**
     * Bumped per attempt; callbacks carry the value they started with and act only if it is still
     * current.
     */
    private var zteGen = 0

    /** When we began reading the main unit; lets the card show how long it has been waiting. */
    private var zteAt = 0L

    /** Seconds we wait for the main unit's reading before showing a note instead. */
    private val MAX_WAIT_SEC = ZteClient.PROBE_WAIT_SEC

    /**
     * The order of the three addView calls fixes indexes 0..2 of body, which renderInner keeps
     * while clearing everything after them.
     */
    override fun build(): View {
        val sv = ScrollView(act)
        body = Ui.screenBg(act)
        val p = Ui.dp(act, 14f)
        body.setPadding(p, p, p, p)
        sv.addView(body)

        netLine = Ui.txt(act, "", 13f, Ui.MUTED)
        body.addView(netLine)
        summary = Ui.txt(act, "بجيب حالة الراوترات…", 15f, Ui.TEXT, bold = true)
        body.addView(Ui.spaced(act, summary, 8f))
        stamp = Ui.txt(act, "", 12f, Ui.MUTED)
        body.addView(stamp)
        return sv
    }

    override fun refresh() {
        val n = NetNow.read(act)
        netLine.text = when {
            n.onWifi -> "انت متصل دلوقتي بـ ${n.ssid} • ${NetNow.routerName(n.gateway)}"
            n.mobile -> "انت على بيانات الموبايل، مش على واي فاي البيت — حالة الراوترات جاية من السيرفر"
            else -> "مش متصل بأي شبكة دلوقتي"
        }
        // Amber flags that the phone is not on Wi-Fi, whether it is on mobile data or has no
        // network.
        netLine.setTextColor(if (n.onWifi) Ui.MUTED else Ui.AMBER)
        load()
    }

    private fun load() {
        // Painting the cached copy first gives content before the network reply arrives; a later
        // reply simply re-applies over it.
        Cache.get(act, "routers")?.let { apply(it) }
        Net.get(act, "/api/routers") { r ->
            if (!r.ok) {
                // Report the failure only when nothing cached is on screen.
                if (Cache.get(act, "routers") == null) {
                    summary.text = "مش قادر أجيب حالة الراوترات"
                    // The last failure's line is dropped first; this one lands at index 3, so the
                    // next render removes it.
                    while (body.childCount > 3) body.removeViewAt(3)
                    body.addView(Ui.txt(act, r.err(), 12f, Ui.RED))
                }
                return@get
            }
            Cache.put(act, "routers", r.body)
            apply(r.body)
        }
    }

    private fun apply(raw: String) {
        // An unparseable body returns early and leaves the previous units and screen as they were.
        val o = try { JSONObject(raw) } catch (e: Exception) { return }
        // A reply without a routers array gives an empty list, and the summary then reads zero
        // routers.
        val arr = o.optJSONArray("routers") ?: JSONArray()
        units = (0 until arr.length()).map { RouterUnit(arr.getJSONObject(it)) }
        note = jstr(o, "note")
        loadedAt = System.currentTimeMillis()
        render()
        // Runs after every apply, but zteTried stops a second probe once one has started.
        probeZte()
    }

    /**
     * Read the main router from the phone in a background thread, then re-render. Tried once per screen.
     *
     * After [MAX_WAIT_SEC] without an answer the card stops waiting and shows a note instead. A reading
     * that arrives later still updates the card; a generation counter drops anything from an older attempt.
     */
    private fun probeZte() {
        // With no main unit this returns before setting zteTried, so a later reply that has a main
        // unit can still start the probe.
        if (zteTried || units.none { it.isMain }) return
        zteTried = true
        zteAt = System.currentTimeMillis()
        val gen = ++zteGen
        // The timeout callback runs after MAX_WAIT_SEC * 1000 ms, here 30000, and writes a note
        // only if this attempt is current and unanswered.
        body.postDelayed({
            if (gen == zteGen && !zteDone) {
                // Mention the network the phone is on, if known.
                val gw = try { NetNow.read(act).gateway } catch (e: Exception) { "" }
                zteNote = "مفيش رد بعد ${MAX_WAIT_SEC} ثانية — التطبيق مش عارف حالة الراوتر من المسار ده دلوقتي" +
                    if (gw.isNotEmpty()) " (الموبايل على شبكة $gw)" else ""
                render()
            }
        }, MAX_WAIT_SEC * 1000L)
        // The probe runs off the main thread, and its result is handed to Net.onMain before any
        // field or view is touched.
        Thread {
            var res: ZteClient.Probe? = null
            var err = ""
            try { res = ZteClient.probe(act) }
            catch (t: Throwable) { err = "القراءة اتوقفت: ${t.javaClass.simpleName} — ${t.message ?: "من غير رسالة"}" }
            Net.onMain {
                if (gen != zteGen) return@onMain   // a newer attempt owns the card
                zteDone = true
                // A null result with no exception leaves zteNote empty, so the card keeps its
                // waiting text. A reading that lands after the timeout still wins, because card()
                // prefers live text over the note.
                res?.let { zteLive = it } ?: run { zteNote = err }
                render()
            }
        }.start()
    }
    private var zteTried = false

    /**
     * Rebuild the list, putting the scroll back where it was.
     */
    internal fun render() {
        // Nothing to draw before build().
        if (!::body.isInitialized) return
        // This is the ScrollView created in build(); its offset is saved before the children are
        // replaced.
        val sv = body.parent as? ScrollView
        val y = sv?.scrollY ?: 0
        renderInner()
        sv?.let { it.post { it.scrollTo(0, y) } }   // after the relayout
    }

    private fun renderInner() {
        // remove cards after the summary (keep index 0..2)
        while (body.childCount > 3) body.removeViewAt(3)
        val up = units.count { it.online }
        val down = units.size - up
        val onTxt = Fmt.num(up)
        // Example: 5 units with 3 online gives down = 2 and the dual wording. The counts use each
        // unit's server flag, including the main unit, whose card shows the live reading instead.
        val downTxt = when (down) {
            0 -> "كلهم واصلين"
            1 -> "1 مش واصل"
            2 -> "2 مش واصلين"
            else -> "${Fmt.num(down)} مش واصلين"
        }
        summary.text = "${Fmt.num(units.size)} راوتر • $onTxt شغال • $downTxt"
        // The stamp is computed only at render time and does not tick between renders.
        stamp.text = "آخر تحديث قبل ${ago()}"

        for (u in units) body.addView(Ui.spaced(act, card(u), 12f))

        if (note.isNotEmpty()) {
            val n = Ui.card(act); n.addView(Ui.txt(act, note, 12f, Ui.MUTED))
            body.addView(Ui.spaced(act, n, 12f))
        }
    }

    private fun ago(): String {
        val s = (System.currentTimeMillis() - loadedAt) / 1000
        // Example: loadedAt 150 s ago gives s = 150, then 150 / 60 = 2 minutes, and Fmt.count
        // picks its form for 2.
        return if (s < 60) "لحظات" else Fmt.count(s / 60, "دقيقة", "دقيقتين", "دقايق", "دقيقة")
    }

    private fun card(u: RouterUnit): LinearLayout {
        val c = Ui.card(act)
        // The main unit shows the live reading from the phone; the others show what the server reported.
        val live = if (u.isMain) zteLive else null
        // Before an answer arrives, the main unit counts as not online, so its verdict is amber
        // and its client row is hidden.
        val online = if (u.isMain) (live != null && live.ok) else u.online
        // Precedence: live text first. For the main unit it falls back to the waiting text or
        // zteNote; for other units, to the server verdict. Example: probe started 12 s ago with no
        // note shows 12 of 30 seconds.
        val verdict = live?.text
            ?: if (u.isMain) {
                if (zteNote.isEmpty()) {
                    val waiting = if (zteAt > 0) ((System.currentTimeMillis() - zteAt) / 1000).toInt() else 0
                    "بيقرأ من الراوتر دلوقتي… ($waiting ث من $MAX_WAIT_SEC)"
                } else zteNote
            } else u.verdict
        // The main unit's count comes only from the live reading, and is 0 without one.
        val clients = if (u.isMain) (live?.devices ?: 0) else u.clients

        // head: dot + name + project
        val head = Ui.row(act); head.gravity = Gravity.CENTER_VERTICAL
        // Main-unit colors: amber while unanswered, green for an ok reading, red for a failed one.
        val dotColor = when {
            !u.isMain -> if (online) Ui.GREEN else Ui.RED
            live == null -> Ui.AMBER   // still reading
            live.ok -> Ui.GREEN
            else -> Ui.RED
        }
        head.addView(Ui.dot(act, dotColor, 10f))
        head.addView(Ui.txt(act, u.name.ifEmpty { "راوتر" }, 15f, Ui.TEXT, bold = true)
            .apply { setPadding(Ui.dp(act, 8f), 0, 0, 0) })
        // The project chip is shown only when the project is set and differs from the unit name.
        if (u.project.isNotEmpty() && u.project != u.name) {
            head.addView(Ui.txt(act, u.project, 11f, Ui.PRIMARY).apply {
                background = Ui.round(act, Ui.SOFT, 8f, 0)
                setPadding(Ui.dp(act, 7f), Ui.dp(act, 2f), Ui.dp(act, 7f), Ui.dp(act, 2f))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = Ui.dp(act, 8f) })
        }
        c.addView(head)

        // connection verdict
        c.addView(Ui.spaced(act, Ui.txt(act, verdict, 13f, if (online) Ui.GREEN else Ui.AMBER, bold = true), 6f))

        // key/value facts
        val grid = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        kv(grid, "الموديل", u.model.ifEmpty { "مش معروف" })
        if (online) kv(grid, "الأجهزة المتصلة", Fmt.count(clients.toLong(), "جهاز", "جهازين", "أجهزة", "جهاز"))
        if (live != null && live.host.isNotEmpty()) kv(grid, "القراءة من", live.host)
        kv(grid, "السوفتوير", shortFw(u.firmware))
        if (u.lanIp.isNotEmpty()) kv(grid, "عنوانه في الشبكة", u.lanIp)
        if (u.wanIp.isNotEmpty()) kv(grid, "عنوانه على النت", u.wanIp)
        if (u.sn.isNotEmpty()) kv(grid, "السيريال", u.sn)
        kv(grid, "آخر مرة شغال", u.lastSeenTxt.ifEmpty { "مش معروف" })
        c.addView(Ui.spaced(act, grid, 8f))

        // problems (amber bullets)
        var onWifiNow = false
        try {
            onWifiNow = NetNow.read(act).onWifi
        } catch (e: Exception) { }
        for (prob in u.problems) {
            // While the phone is on Wi-Fi, skip the main unit's problems about home Wi-Fi.
            if (u.isMain && onWifiNow && prob.contains("واي فاي البيت")) continue
            c.addView(Ui.spaced(act, Ui.txt(act, "• $prob", 12f, Ui.AMBER), 5f))
        }
        // offline Ruijie: it comes back by itself once power returns
        if (!online && u.kind == "ruijie") {
            c.addView(Ui.spaced(act, Ui.txt(act, "لو الكهربا قطعت عنه، هيرجع لوحده أول ما الكهربا ترجع.", 12f, Ui.MUTED), 5f))
        }
        // informational lines for the main unit (local route, public access, last good reading)
        if (u.isMain) {
            // An exception or an empty host list both produce the line saying the local route is
            // disabled.
            val hosts = try { ZteClient.localHosts(act).joinToString(" و ") } catch (e: Exception) { "" }
            c.addView(Ui.spaced(act, Ui.txt(act,
                if (hosts.isNotEmpty()) "المسار المحلي: الموبايل بيحاول على $hosts من شبكة البيت." else "المسار المحلي مقفول من الإعدادات.",
                12f, Ui.MUTED), 5f))
            val pubOn = try { Store.getBool(act, "zte_allow_public", false) } catch (e: Exception) { false }
            if (pubOn) c.addView(Ui.spaced(act, Ui.txt(act, "الوصول من بره البيت متفعّل في الإعدادات، والكارت ده مش بيستخدمه.", 12f, Ui.MUTED), 5f))
            // The last good reading is shown only when there is no live reading that is ok.
            if (live?.ok != true) {
                val last = try { ZteSync.lastAt(act) } catch (e: Exception) { 0L }
                if (last > 0) {
                    // lastAt is compared with seconds, so it holds epoch seconds. Example: 150 s
                    // ago gives mins = 2 and the else wording.
                    val mins = (System.currentTimeMillis() / 1000L - last) / 60L
                    val ago = when {
                        mins < 1 -> "من أقل من دقيقة"
                        mins == 1L -> "من دقيقة"
                        else -> "من ${Fmt.num(mins)} دقيقة"
                    }
                    // Marked as not live: it is the last good reading, not the current one.
                    c.addView(Ui.spaced(act, Ui.txt(act, "آخر قراءة ناجحة: ${Fmt.time(last)} — $ago (مش حية)", 12f, Ui.MUTED), 5f))
                }
            }
            if (live == null && zteNote.isEmpty()) {
                val waiting = if (zteAt > 0) ((System.currentTimeMillis() - zteAt) / 1000).toInt() else 0
                c.addView(Ui.spaced(act, Ui.txt(act, "بجرب أوصل للراوتر دلوقتي… ($waiting ث)", 12f, Ui.MUTED), 4f))
            }
            c.addView(Ui.spaced(act, Ui.soft(act, "المسموح لهم بالاتصال") { act.push(AclScreen(act)) }, 10f))
        }
        // A Ruijie unit's list is the server's devices on that router.
        if (u.kind == "ruijie")
            c.addView(Ui.spaced(act, Ui.soft(act, "المسموح لهم — ${u.name}") { act.push(RuijieAclScreen(act, u.name, u.name)) }, 10f))
        return c
    }

    /**
     * Zero widths with weights 0.45 and 0.55 split each row between label and value, however long
     * the texts are.
     */
    private fun kv(parent: LinearLayout, k: String, v: String) {
        val r = Ui.row(act); r.gravity = Gravity.CENTER_VERTICAL
        r.addView(Ui.txt(act, k, 12f, Ui.MUTED).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.45f) })
        r.addView(Ui.txt(act, v, 12f, Ui.TEXT).apply {
            gravity = Gravity.START
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.55f).apply { marginStart = Ui.dp(act, 8f) }
        })
        parent.addView(Ui.spaced(act, r, 3f))
    }

    private fun shortFw(s: String): String {
        if (s.isEmpty()) return "مش معروف"
        // Example: "V1.2;build 7" gives "V1.2". If the part before the first ';' is blank, the
        // first 24 characters of the whole string are used instead.
        val first = s.split(";")[0].trim()
        return if (first.isEmpty()) s.take(24) else first
    }
}
