/*
 * Runs the guest Wi-Fi screen. build() lays out a scrolling page of cards once, and bind()
 * repaints it from the stored guest-code record (Guest) and from per-network maps keyed by the
 * targets "negma" and "5g". Opening or closing a network posts to /api/guest/ssid, and netAttempt
 * judges the reply by the state it reads back, retrying once before a verdict. runBoth chains the
 * two targets through netDo's done callback. The live code's digits and QR stay hidden until
 * loadNetState reports, through pwOk, that the code matches the negma password. netBusy keeps
 * router writes apart, and netLoaded limits each network to one status read per visit.
 */
package com.obredex.homenet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import org.json.JSONObject

/**
 * Guest code hub: make the code, send it to the routers, QR it, share it,
 * replace it, close it, and open or close the guest network with an
 * optional timer.
 */
class GuestScreen(act: MainActivity) : Screen(act) {
    override val title = "كود الضيوف"

    private lateinit var body: LinearLayout
    private lateinit var codeTxt: TextView
    private lateinit var codeSub: TextView
    private lateinit var factsView: TextView
    private lateinit var appliedView: TextView
    private lateinit var qr: QrView
    private lateinit var qrHolder: FrameLayout
    private lateinit var qrGate: TextView
    /**
     * Three-state confirmation for the negma network. True means the status read said the live
     * code is its password, false means the network is open but its password differs, and null
     * means not read yet or not applicable. showVerified and applyQrGate both branch on it.
     */
    private var pwOk: Boolean? = null
    private lateinit var copyOut: TextView
    private lateinit var histWrap: LinearLayout
    private lateinit var minutesRow: LinearLayout
    /**
     * Minute value the duration row was last drawn for. It starts at -1 so the first bindMinutes
     * always builds the row; later calls skip the rebuild when minutes has not changed.
     */
    private var minutesShown = -1
    /**
     * Comma-joined ids of the closed codes last seen by bindHistory. A different key rebuilds the
     * history area.
     */
    private var histKey = ""
    /**
     * Lifetime chosen in the duration row (60, 180 or 1440 minutes), passed to Guest.start
     * whenever a code is made.
     */
    private var minutes = 60
    /**
     * Set at the end of build(). bind, showVerified and applyQrGate return early while it is
     * false, so callbacks never reach lateinit views before they are assigned.
     */
    private var built = false
    private lateinit var macBox: EditText
    private lateinit var ssidBox: EditText
    private lateinit var timerNote: TextView
    private lateinit var copyBtn: TextView

    // Per-network state and views.
    private val netState = HashMap<String, String>()
    /**
     * Last result line per target, kept so bind() can repaint it after a rebuild. Its colour is
     * picked from its leading success or failure word.
     */
    private val netOut = HashMap<String, String>()
    /**
     * State label per target, filled by netCard and written by paintState.
     */
    private val netStateView = HashMap<String, TextView>()
    /**
     * Output line per target that receives each write's final verdict.
     */
    private val netOutView = HashMap<String, TextView>()

    // State comes from reading the router.
    private var netBusy = false
    /**
     * An absent or empty entry means not read yet and paints as "reading". A change of kind stamps
     * guest_at_<target> in Store, which paintState shows as the last-change time.
     */
    internal val netKind = HashMap<String, String>() // "open" | "closed" | "unknown" | ""
    /**
     * Readable detail from the last read or successful write, shown above the last-change time in
     * the info line.
     */
    private val netDetail = HashMap<String, String>()
    private val netDot = HashMap<String, View>()
    private val netInfo = HashMap<String, TextView>()
    /**
     * Result view of the combined card. netBothOut holds its text so a rebuilt bothCard starts
     * with the last combined result.
     */
    private var netBothView: TextView? = null
    private var netBothOut = ""

    // Per-network close timers.
    private val timerPick = HashMap<String, DurPick>()
    private val jointTimerPick = DurPick() // timer for both networks at once
    private val timerLine = HashMap<String, TextView>()
    /**
     * Filled by netDo before each write. GuestArmFlow.arm and the close note both read it to know
     * what the network was before the tap.
     */
    private val preKind = HashMap<String, String>()         // state before the last tap
    /**
     * Cleared by refresh(). bind() reads a network only when its name is missing here.
     */
    private val netLoaded = HashSet<String>()               // networks already read this visit

    /**
     * Wraps the body in a ScrollView and fills it once. built is set before the first bind so
     * bind's guard lets the first paint through.
     */
    override fun build(): View {
        val root = ScrollView(act)
        body = Ui.screenBg(act)
        val pad = Ui.dp(act, 14f)
        body.setPadding(pad, pad, pad, pad)
        root.addView(body)
        buildPage()
        built = true
        bind()
        return root
    }

    /**
     * Clearing netLoaded first makes the bind below issue a fresh status read for both networks.
     */
    override fun refresh() {
        // Re-read the routers on every visit.
        netLoaded.clear()
        bind()
    }

    /**
     * Adds the page sections in a fixed order. emptyCard and liveCard share one container, and
     * bind toggles which of the two is visible.
     */
    private fun buildPage() {
        body.removeAllViews()

        // 1) Both routers at once.
        body.addView(Ui.sectionTitle(act, "شبكة الضيوف — الراوترين مع بعض"))
        body.addView(Ui.spaced(act, bothCard(), 4f))

        // 2) Nigma's own guest network.
        body.addView(Ui.sectionTitle(act, "شبكة الضيوف على نيجما"))
        body.addView(Ui.spaced(act, netCard("negma", "نيجما"), 4f))

        // 3) The 5G router's own guest network, same card.
        body.addView(Ui.sectionTitle(act, "شبكة الضيوف على راوتر الـ5G"))
        body.addView(Ui.spaced(act, netCard("5g", "راوتر الـ5G"), 4f))

        // 4) The code itself: card OR empty state, never both.
        body.addView(Ui.sectionTitle(act, "الكود الشغال دلوقتي"))
        val codeSlot = LinearLayout(act)
        codeSlot.orientation = LinearLayout.VERTICAL

        // The empty state's title and subtitle are rewritten by bind, depending on whether negma
        // was read as closed.
        emptyCard = Ui.card(act)
        emptyTitle = Ui.txt(act, "مفيش كود شغال", 15f, Ui.TEXT, true)
        emptyCard.addView(emptyTitle)
        emptySub = Ui.txt(act, "", 12f, Ui.MUTED)
        emptySub.minLines = 2
        emptyCard.addView(Ui.spaced(act, emptySub, 6f))
        emptyCard.addView(Ui.spaced(act,
            Ui.btn(act, "اعمل كود جديد", Ui.PRIMARY, Color.WHITE) { make() }, 10f))
        codeSlot.addView(emptyCard)

        // The live card is added after the empty card; both stay in the tree and only their
        // visibility changes.
        liveCard = liveCardView()
        codeSlot.addView(Ui.spaced(act, liveCard, 0f))
        body.addView(Ui.spaced(act, codeSlot, 4f))

        // 5) Making one: duration, guest SSID, MAC, the button.
        body.addView(Ui.sectionTitle(act, "كود جديد"))
        body.addView(Ui.spaced(act, makeCard(), 4f))

        // 6) Timers.
        body.addView(Ui.sectionTitle(act, "قفل تلقائي"))
        body.addView(Ui.spaced(act, timerCard(), 4f))

        // 7) Allow-list note.
        body.addView(Ui.sectionTitle(act, "قايمة المسموح لهم"))
        body.addView(Ui.spaced(act, aclCard(), 4f))

        // 8) History.
        histWrap = LinearLayout(act)
        histWrap.orientation = LinearLayout.VERTICAL
        body.addView(histWrap)
        // Fixed-height spacer so the last card does not sit against the bottom edge of the scroll.
        val spacer = View(act)
        spacer.layoutParams = LinearLayout.LayoutParams(1, Ui.dp(act, 28f))
        body.addView(spacer)
    }

    private lateinit var emptyCard: LinearLayout
    private lateinit var emptyTitle: TextView
    private lateinit var emptySub: TextView
    private lateinit var liveCard: LinearLayout
    private lateinit var liveBody: LinearLayout
    private lateinit var verifyLine: TextView

    /**
     * qrSsid and qrCode remember what the QR was drawn for. bind redraws only when either differs,
     * and GuestQr.checked compares the painted payload against them.
     */
    private var qrSsid = ""         // what the painted QR was rendered for
    private var qrCode = ""

    /**
     * Repaints the whole page from stored state and starts status reads for networks not yet read.
     * Every action and every visit ends here, so it must tolerate repeated calls.
     */
    private fun bind() {
        if (!built) return
        // Timed out? End it and say so, once.
        Guest.expired(act)?.let {
            Guest.end(act, it.id, "expired")
            Notices.add(act, Notices.IMP, "كود الضيوف خلص",
                "الكود ${Guest.codeText(it.code)} خلص وقته. اعمل كود جديد.")
        }

        // With no live code, the QR bookkeeping and pwOk are reset, so a later code is always
        // drawn and verified from scratch.
        val cur = Guest.current(act)
        if (cur == null) {
            emptyCard.visibility = View.VISIBLE
            liveCard.visibility = View.GONE
            qrSsid = ""; qrCode = ""; pwOk = null
            // A closed network reads differently from simply having no code.
            val closed = netKind["negma"] == "closed"
            emptyTitle.text =
                if (closed) "مقفولة — مفيش كود شغال" else "مفيش كود شغال"
            emptySub.text = if (closed)
                "شبكة الضيوف مقفولة، فالكود اللي كان شغال خلص واتسجل في السجل. " +
                "لو فتحتها تاني هيتولد كود جديد لوحده."
            else
                "اعمل كود جديد، وحدد المدة، وهو بيبقى باسورد شبكة الضيوف " +
                "على الراوترين."
        } else {
            emptyCard.visibility = View.GONE
            liveCard.visibility = View.VISIBLE
            codeTxt.text = spaced(cur.code)
            codeSub.text = if (cur.until > 0) "بيقفل ${Fmt.left(cur.until)}"
                else "من غير وقت محدد"
            factsView.text = factsText(cur)
            appliedView.text = Guest.appliedText(cur) +
                if (cur.note.isNotEmpty()) " — ${cur.note}" else ""
            // Re-render the QR only when the network or the code changed.
            val ssid = cur.ssid.takeIf { it.isNotEmpty() } ?: guestSsid()
            // A new code or network invalidates the router confirmation, so pwOk goes back to null
            // and negma is read again for it below.
            if (ssid != qrSsid || cur.code != qrCode) {
                qrSsid = ssid; qrCode = cur.code; pwOk = null; netLoaded.remove("negma")
                val payload = GuestQr.payload(ssid, cur.code)
                // Qr.encode returning null means the payload cannot be drawn. The square is hidden
                // and the live code is still shown as text.
                if (Qr.encode(payload) == null) {
                    // The payload can't be encoded: hide the square and say why.
                    qrHolder.visibility = View.GONE
                    qrGate.setTextColor(Ui.RED)
                    qrGate.text = "الـQR مش قادر يترسم — نص الشبكة فيه حرف مش " +
                        "مدعوم في الرسم. الكود نفسه شغال، اكتبه للضيف بنفسك."
                } else {
                    qr.setText(payload)
                }
            }
            // The QR gate is applied before showVerified, so both reflect the same pwOk value.
            applyQrGate()
            showVerified()
        }
        bindMinutes()
        bindHistory()
        paintTimer()
        // Repaint each network, then read the ones not read yet this visit.
        for (t in listOf("negma", "5g")) {
            paintState(t)
            // Colour comes from the line's prefix: نجح paints green, فشل paints red, and anything
            // else, such as progress text, stays muted.
            val out = netOut[t] ?: ""
            netOutView[t]?.let {
                it.text = out; it.setTextColor(when {
                    out.startsWith("نجح") -> Ui.GREEN
                    out.startsWith("فشل") -> Ui.RED
                    else -> Ui.MUTED
                })
            }
        }
        // Reads are skipped while a write is in flight. Those networks stay out of netLoaded and
        // are read by a later bind.
        if (!netBusy) for (t in listOf("negma", "5g")) if (t !in netLoaded) loadNetState(t)
    }

    /** Shows the code only once the router confirmed it is the network password. */
    private fun showVerified() {
        if (!built) return
        // Only a confirmed match reveals the digits, QR and actions. An open network with a
        // different password, or an unfinished read, shows the explanatory line instead.
        if (pwOk == true) {
            liveBody.visibility = View.VISIBLE
            verifyLine.visibility = View.GONE
        } else if (pwOk == false) {
            liveBody.visibility = View.GONE
            verifyLine.visibility = View.VISIBLE
            verifyLine.setTextColor(Ui.AMBER)
            verifyLine.text = "الكود مش شغال على الشبكة لسه — اضغط «افتح الشبكة» " +
                "من فوق وهو يتحط عليها، وبعدها يظهر هنا."
        } else {
            liveBody.visibility = View.GONE
            verifyLine.visibility = View.VISIBLE
            verifyLine.setTextColor(Ui.MUTED)
            verifyLine.text = "بنتأكد إن الكود شغال على الشبكة... الكود والـQR " +
                "بيظهروا بعد التأكيد."
        }
    }

    /**
     * Rebuilds the three duration buttons, drawing the selected one as a primary button. Each tap
     * sets minutes and calls this again, and the minutesShown check turns a tap on the
     * already-selected value into a no-op.
     */
    private fun bindMinutes() {
        if (minutesShown == minutes) return
        minutesShown = minutes
        minutesRow.removeAllViews()
        for ((l, m) in listOf("ساعة" to 60, "3 ساعات" to 180, "يوم" to 1440)) {
            val b = if (minutes == m) Ui.btn(act, l, Ui.PRIMARY, Color.WHITE) {
                minutes = m; bindMinutes()
            } else Ui.soft(act, l) { minutes = m; bindMinutes() }
            minutesRow.addView(b)
            (b.layoutParams as LinearLayout.LayoutParams)
                .marginEnd = Ui.dp(act, 6f)
        }
    }

    /** The last closed codes; rebuilt only when their key changes. */
    private fun bindHistory() {
        Guest.scrub(act)
        // Takes at most the first six non-live records in the order Guest.all returns them.
        val hist = Guest.all(act).filter { !it.live }.take(6)
        // For example, records 9 and 4 give the key "9:done:expired,4:manual:revoked"; any change
        // in that set, its order or their states triggers the clear below.
        val key = hist.joinToString(",", transform = BindHistoryKey())
        if (key != histKey) {
            histKey = key
            histWrap.removeAllViews()
            if (hist.isNotEmpty()) histWrap.addView(Ui.sectionTitle(act, "الأكواد اللي فاتت"))
            for (r in hist) histWrap.addView(Ui.spaced(act, histRow(r), 6f))
            histWrap.visibility = if (hist.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /** The SSID the next code goes onto. */
    private fun guestSsid() = GuestNet.ssid(act)

    // ── router state, made from reads ─────────────────────────────────────────

    // "open" | "closed" | "unknown" — "unknown" when the router could not be read.
    private fun loadNetState(target: String) {
        // The target is marked loaded before the request, so a bind during the read does not start
        // a second one.
        netLoaded.add(target)
        // Resetting pwOk for negma makes the gate show "checking" until this read answers.
        if (target == "negma") pwOk = null
        // The live code rides along so the server can tell whether it is the
        // router's password.
        val live = Guest.current(act)?.code.orEmpty()
        // For target 5g, SSID sh2 and live code 12345678, the path ends
        // "target=5g&name=sh2&code=12345678". With no live code the code parameter is dropped.
        val path = "/api/guest/ssid?action=status&target=$target" +
            "&name=${Uri.encode(guestSsid())}" +
            if (live.isEmpty()) "" else "&code=${Uri.encode(live)}"
        Net.get(act, path, 15_000) { r ->
            val st = r.json().optJSONObject("state")
            val kind: String
            val detail: String
            // Cases are tried in order. A failed request or a missing state object is "unknown"; a
            // network that does not exist is "closed"; an existing, enabled one is "open"; an
            // existing but disabled one is also "closed".
            when {
                !r.ok -> { kind = "unknown"
                    detail = "مش قادر أقرا من الراوتر دلوقتي — ${r.err()}" }
                st == null -> { kind = "unknown"
                    detail = "مفيش رد واضح من السيرفر" }
                !st.optBoolean("exists") -> { kind = "closed"
                    detail = "مش موجودة على الراوتر" }
                // The open detail names the radio, then whether isolation (l2iso) is on, then
                // whether the router password equals the live code (pwMatch).
                st.optBoolean("enable") -> { kind = "open"
                    detail = "شغالة على ${st.optString("radio", "")}" +
                        (if (st.optBoolean("l2iso")) " ومعزولة"
                         else " بس العزل مش متسجل عليها") +
                        (if (st.optBoolean("pwMatch"))
                            " — والكود الشغال هو باسوردها فعلاً"
                         else " — بس الباسورد على الراوتر مش الكود الشغال") }
                else -> { kind = "closed"
                    detail = "موجودة على الراوتر بس مقفولة" }
            }
            // The last-change stamp moves only when the kind differs from what was held, so
            // repeated reads of the same state keep the older time.
            if (kind != netKind[target]) {
                netKind[target] = kind
                Store.put(act, "guest_at_$target", Guest.now().toString())
            }
            netDetail[target] = detail
            netState[target] = detail
            paintState(target)
            if (target == "negma" && Guest.current(act)?.code.orEmpty() == live) {
                // pwOk gets a real answer only from a successful read of an existing, enabled
                // negma network, made with the code still live. Every other outcome leaves it
                // null, so the digits stay hidden.
                pwOk = if (r.ok && st != null && st.optBoolean("exists") &&
                    st.optBoolean("enable")) st.optBoolean("pwMatch") else null
                applyQrGate()
                showVerified()
            }
        }
    }

    /**
     * Paints one target's label, dot and info line from netKind. An absent or empty kind paints as
     * "reading".
     */
    private fun paintState(target: String) {
        val kind = netKind[target] ?: ""
        netStateView[target]?.let {
            when (kind) {
                "open" -> { it.text = "الحالة: مفتوحة"; it.setTextColor(Ui.GREEN) }
                "closed" -> { it.text = "الحالة: مقفولة"; it.setTextColor(Ui.MUTED) }
                "unknown" -> {
                    it.text = "الحالة: مش معروفة — مش قادر أقرا من الراوتر"
                    it.setTextColor(Ui.AMBER)
                }
                else -> {
                    it.text = "الحالة: بقرا من الراوتر..."
                    it.setTextColor(Ui.MUTED)
                }
            }
        }
        netDot[target]?.background = Ui.circle(when (kind) {
            "open" -> Ui.GREEN
            "closed" -> 0xFFB0B8C4.toInt()
            "unknown" -> Ui.AMBER
            else -> 0xFFD5DAE1.toInt()
        })
        netInfo[target]?.let {
            // A missing or unparsable stamp becomes 0 and is shown as a dash instead of a time.
            val at = Store.get(act, "guest_at_$target", "0").toLongOrNull() ?: 0L
            val d = netDetail[target].orEmpty()
            it.text = (if (d.isEmpty()) "" else "$d\n") +
                "آخر تغيير: ${if (at > 0) Fmt.time(at) else "—"}"
        }
    }

    /**
     * Starts one open ("on") or close ("off") write for a target and hands the reply to
     * netAttempt. done receives the verdict line and is how runBoth moves on; armMin above 0 arms
     * this network's close timer on a confirmed open.
     */
    internal fun netDo(target: String, action: String, out: TextView,
                      done: ((String) -> Unit)? = null, quiet: Boolean = false,
                      armMin: Int = 0) {
        // quiet = part of the combined run: proceeds even while busy.
        if (netBusy && !quiet) return
        val before = netKind[target]
        var live = Guest.current(act)?.code.orEmpty()
        // The prior kind is saved before anything changes, so the timer and the close note see the
        // state from before this tap.
        preKind[target] = before ?: "" // state before this tap
        val ssid = guestSsid()
        // Opening with no live code makes one first, so the network gets its password.
        if (action == "on" && live.isEmpty()) {
            val mac = boxMac() ?: return
            val r = Guest.start(act, ssid, minutes, mac, "pending", "")
            val rep = applyToRouters(r)
            Guest.update(act, r.id, rep.first, rep.second)
            live = r.code
            Notices.add(act, Notices.IMP, "كود ضيوف جديد",
                "الكود ${spaced(r.code)} — اتولد مع فتح الشبكة. ${rep.second}")
            bind()
        }
        // Busy is set before posting and cleared only by netAttempt's final verdict, including
        // after its single retry.
        netBusy = true
        out.setTextColor(Ui.MUTED)
        out.text = if (action == "on") "بيفتح الشبكة... ممكن ياخد ثواني"
            else "بيقفل الشبكة... ممكن ياخد ثواني"
        // The request names the action, guest SSID and target. Only an open also carries the
        // password, which is the live code.
        val body = JSONObject().put("action", action)
            .put("name", ssid).put("target", target)
        if (action == "on") body.put("password", live)
        Net.post(act, "/api/guest/ssid", body, 30_000) { r ->
            netAttempt(target, action, body, out, r, retried = false, done, armMin)
        }
    }

    /** Verified attempt: exactly one retry when the read-back did not
     *  confirm, then a verdict. */
    private fun netAttempt(target: String, action: String, body: JSONObject,
                           out: TextView, r: Net.Res, retried: Boolean,
                           done: ((String) -> Unit)?, armMin: Int = 0) {
        val j = r.json()
        val st = j.optJSONObject("state")
        val exists = st != null && st.optBoolean("exists")
        // An open counts as done only if the request and the reply's ok flag succeed and the
        // read-back shows the network existing, enabled and isolated; a close needs it gone. For
        // example, ok:true with enable true but l2iso false fails and triggers the retry.
        val success = r.ok && j.optBoolean("ok") &&
            if (action == "on") exists && st != null &&
                st.optBoolean("enable") && st.optBoolean("l2iso")
            else !exists
        if (success) {
            netBusy = false
            val nk = if (action == "on") "open" else "closed"
            // As in loadNetState, the last-change stamp moves only on a real change of kind.
            if (nk != netKind[target]) {
                netKind[target] = nk
                Store.put(act, "guest_at_$target", Guest.now().toString())
            }
            netDetail[target] = when (action) {
                "on" -> "معزولة على ${st?.optString("radio", "").orEmpty()}"
                else -> "مش موجودة على الراوتر"
            }
            netState[target] = netDetail[target].orEmpty()
            paintState(target)
            // Arm this network's timer when one was chosen.
            if (action == "on" && armMin > 0) {
                val v = GuestArmFlow.arm(act, armMin,
                    mapOf(target to if (preKind[target] == "closed") GuestArm.CLOSED else preKind[target].orEmpty()),
                    listOf(target))
                if (v.arm) out.text = "${out.text}\nالمؤقت اتسلّح (${armMin} دقيقة)"
            }
            // A confirmed close cancels this network's timer, and the timer line is refreshed
            // either way.
            if (action == "off") GuestArmFlow.cancel(act, listOf(target))
            timerLine[target]?.text = GuestArmFlow.leftText(act, target)
            // Closing the network ends the live code.
            if (action == "off") {
                // Closing ends the live code with reason "network_closed". The note receives each
                // network's known state, how long ago it last changed, and how much time its timer
                // still had.
                Guest.current(act)?.let { cur ->
                    Guest.end(act, cur.id, "network_closed")
                    // A missing or non-positive last-change stamp is given as Long.MAX_VALUE age.
                    // The remaining timer time is the stored guest_until_<target> minus now, which
                    // is negative when no timer is stored.
                    val note = CloseNoteText.build(listOf(target),
                        NetStateWord(target, this),
                        { Store.get(act, "guest_at_$it", "0")
                            .toLongOrNull()?.let { m ->
                                if (m <= 0) Long.MAX_VALUE
                                else Guest.now() - m
                            } ?: Long.MAX_VALUE },
                        { (Store.get(act, "guest_until_$it", "0").toLongOrNull() ?: 0L) -
                            Guest.now() })
                    Notices.add(act, Notices.IMP, "كود الضيوف اتقفل",
                        "الكود ${Guest.codeText(cur.code)} اتقفل لأن شبكة الضيوف " +
                            "اتقفلت. لما تفتحها تاني هيتولد كود جديد." +
                            if (note.isEmpty()) "" else "\n$note")
                }
                bind()
            }
            netOut[target] = if (action == "on")
                "نجح: الشبكة اتعملت، والقراءة أكدت إنها شغالة ومعزولة"
                else "نجح: الشبكة اتمسحت، والقراءة أكدت إنها اختفت"
            netOutView[target]?.let { it.text = netOut[target].orEmpty(); it.setTextColor(Ui.GREEN) }
            // After a confirmed negma open, negma is read again so pwOk and the QR gate check the
            // new password.
            if (target == "negma" && action == "on") {
                // Re-read so the code gate checks the new password.
                netLoaded.remove("negma"); loadNetState("negma")
            }
            done?.invoke("نجح")
            return
        }
        // A first unconfirmed result re-posts the same body once; the second reply arrives with
        // retried = true and always reaches a verdict.
        if (!retried) {
            out.text = "النتيجة مش مؤكدة — بحاول تاني مرة واحدة..."
            Net.post(act, "/api/guest/ssid", body, 30_000) { r2 ->
                netAttempt(target, action, body, out, r2, retried = true, done, armMin)
            }
            return
        }
        // The failure reason is taken from the reply's error field, then from the request error,
        // then from a fixed "no clear reply" text.
        netBusy = false
        val why = j.optString("error", "").ifEmpty { r.err() }
            .ifEmpty { "مفيش رد واضح من السيرفر" }
        netOut[target] = "فشل: $why"
        netOutView[target]?.let { it.text = netOut[target].orEmpty(); it.setTextColor(Ui.RED) }
        done?.invoke("فشل: $why")
    }

    // Both routers at once, each with its own line.
    internal fun netBoth(action: String, out: TextView, armMin: Int) {
        // Unlike netDo, this refuses to start while any write is busy. The per-network writes it
        // chains run with quiet = true so they pass the busy flag it sets.
        if (netBusy) return

        // Opening with no live code makes one first.
        if (action == "on") {
            val live = Guest.current(act)?.code.orEmpty()
            if (live.isEmpty()) {
                val ssid = guestSsid()
                val mac = boxMac() ?: return
                val r = Guest.start(act, ssid, minutes, mac, "pending", "")
                val rep = applyToRouters(r)
                Guest.update(act, r.id, rep.first, rep.second)
                Notices.add(act, Notices.IMP, "كود ضيوف جديد",
                    "الكود ${spaced(r.code)} — اتولد مع فتح الشبكة. ${rep.second}")
                bind()
            }
        }
        netBusy = true
        netBothOut = if (action == "on") "بيفتح على نيجما والـ5G..."
            else "بيقفل على نيجما والـ5G..."
        out.setTextColor(Ui.MUTED)
        out.text = netBothOut
        // Starts at index 0 with an empty results map. Each step's verdict is stored under its
        // target.
        runBoth(action, 0, HashMap(), out, armMin)
    }

    /**
     * Runs negma and then 5g strictly one after the other: each netDo's done callback records the
     * verdict and recurses with the next index. Past the last index it clears busy and writes both
     * lines.
     */
    internal fun runBoth(action: String, i: Int, results: HashMap<String, String>,
                        out: TextView, armMin: Int = 0) {
        // Runs negma then 5G, one after the other, collecting each line.
        val order = listOf("negma", "5g")
        if (i >= order.size) {
            netBusy = false
            // Counts verdicts starting with the success word. Two successes paint green, none red,
            // and one amber.
            val ok = order.count { results[it]?.startsWith("نجح") == true }
            netBothOut = "نيجما: ${results["negma"] ?: "—"}\nالـ5G: ${results["5g"] ?: "—"}"
            out.text = netBothOut
            out.setTextColor(when (ok) {
                order.size -> Ui.GREEN
                0 -> Ui.RED
                else -> Ui.AMBER
            })
            return
        }
        val t = order[i]
        // When a target has no registered output view, a detached text view receives the progress
        // text so netDo still has somewhere to write.
        netDo(t, action, netOutView[t] ?: Ui.txt(act, "", 12f, Ui.MUTED, true),
            RunBothCallback.GuestForm(results, t, this, action, i, out, armMin), quiet = true, armMin = armMin)
    }

    // ── Per-network card: identical on both routers ───────────────────────────

    private fun netCard(target: String, label: String): LinearLayout {
        // Builds one target's card and registers its dot, label, info line, timer line and output
        // view in the maps that paintState, bind and netAttempt write to.
        val c = Ui.card(act)
        c.addView(Ui.cardHead(act, "شبكة الضيوف — $label",
            "فتح وقفل من هنا — والحالة بتتأكد بقراءة من الراوتر"))

        val stateRow = Ui.row(act)
        val dot = Ui.dot(act, 0xFFD5DAE1.toInt(), 11f)
        netDot[target] = dot
        stateRow.addView(dot)
        (dot.layoutParams as LinearLayout.LayoutParams).marginEnd = Ui.dp(act, 7f)
        val st = Ui.txt(act, "الحالة: بقرا من الراوتر...", 14f, Ui.TEXT, true)
        st.minLines = 1
        netStateView[target] = st
        stateRow.addView(st, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        c.addView(Ui.spaced(act, stateRow, 8f))
        val info = Ui.txt(act, "", 12f, Ui.MUTED)
        info.minLines = 2
        netInfo[target] = info
        c.addView(Ui.spaced(act, info, 4f))

        // This network's own close timer.
        val tp = timerPick.getOrPut(target) { DurPick() }
        // DurBlock.add returns a reader. It is called at tap time, so the open uses whatever
        // duration is picked at that moment.
        val timerRead = DurBlock.add(act, c, tp,
            "مؤقت الشبكة: يتقفل بعدها (سيبها «بدون» ومفيش مؤقت)")

        val lbl = Ui.txt(act, GuestArmFlow.leftText(act, target),
            12f, Ui.AMBER, true)
        lbl.minLines = 1
        timerLine[target] = lbl
        c.addView(Ui.spaced(act, lbl, 6f))

        // Only the open output is registered in netOutView, so final verdicts for both actions
        // land here. The close button's own line shows its progress and retry text.
        val outOn = Ui.txt(act, netOut[target].orEmpty(), 12f, Ui.MUTED, true)
        outOn.minLines = 2
        netOutView[target] = outOn
        val outOff = Ui.txt(act, "", 12f, Ui.MUTED, true)
        outOff.minLines = 2

        c.addView(Ui.spaced(act,
            // The chosen duration in minutes is passed as armMin; zero means no timer is
            // armed.
            Ui.btn(act, "افتح الشبكة", Ui.PRIMARY, Color.WHITE, NetCardAction(timerRead, this, target, outOn)), 10f))
        c.addView(Ui.spaced(act, outOn, 4f))
        c.addView(Ui.spaced(act,
            Ui.soft(act, "اقفل الشبكة") { netDo(target, "off", outOff) }, 8f))
        c.addView(Ui.spaced(act, outOff, 4f))

        val note = if (target == "5g")
            "مفيش أي حاجة بتتعمل على الراوتر ده لوحده — الزرار ده بس هو اللي " +
            "بيغيّر حاجة هناك، ومش بيلمس أي شبكة تانية."
        else
            "القفل بيحذف الشبكة، والفتح بيعملها من جديد بنفس الاسم وباسورد = " +
            "كود الضيف الشغال، مع عزل الأجهزة على 2.4G و5G. مش بيلمس الشبكة " +
            "الأساسية ولا شبكة الأجهزة الذكية."
        c.addView(Ui.spaced(act, Ui.txt(act, note, 11.5f, Ui.MUTED), 6f))
        return c
    }

    /**
     * Card for the combined run. Its open button passes the joint duration and its close button
     * passes 0.
     */
    private fun bothCard(): LinearLayout {
        val c = Ui.card(act)
        c.addView(Ui.cardHead(act, "الراوترين مع بعض",
            "ضغطة واحدة على نيجما والـ5G — وكل واحد ليه سطره"))
        val out = Ui.txt(act, netBothOut, 12f, Ui.MUTED, true)
        out.minLines = 2
        netBothView = out
        // One timer for both networks.
        val joint = DurBlock.add(act, c, jointTimerPick,
            "مؤقت الشبكة للاتنين: يتقفلوا بعدها (سيبها «بدون» ومفيش مؤقت)")
        c.addView(Ui.spaced(act,
            Ui.btn(act, "افتح على الاتنين", Ui.PRIMARY, Color.WHITE, BothCardAction(joint, this, out)), 10f))
        c.addView(Ui.spaced(act,
            Ui.soft(act, "اقفل الاتنين") { netBoth("off", out, 0) }, 6f))
        c.addView(Ui.spaced(act, out, 8f))
        c.addView(Ui.spaced(act, Ui.txt(act,
            "لو واحدة نجحت والتانية فشلت، السطرين هيوضحوا كده بالظبط. " +
            "ومفيش أي حاجة بتتعمل على الـ5G من غير الضغطة دي.",
            11.5f, Ui.MUTED), 6f))
        return c
    }

    // ── The live code hub ─────────────────────────────────────────────────────

    private fun liveCardView(): LinearLayout {
        // Builds the live-code card with a verification line and a hidden body. showVerified later
        // swaps between the two, and the body holds the code, facts, QR and action buttons.
        val c = Ui.card(act)
        // Shown until the router confirms the code.
        verifyLine = Ui.txt(act, "بنتأكد إن الكود شغال على الشبكة...", 13f, Ui.MUTED, true)
        verifyLine.minLines = 2
        c.addView(verifyLine)
        // The body starts hidden so the digits never show before the router confirms them.
        liveBody = LinearLayout(act)
        liveBody.orientation = LinearLayout.VERTICAL
        liveBody.visibility = View.GONE
        c.addView(liveBody)
        val head = Ui.row(act)
        val col = LinearLayout(act)
        col.orientation = LinearLayout.VERTICAL
        col.addView(Ui.txt(act, "كود الضيف", 13f, Ui.MUTED, true))
        codeTxt = Ui.txt(act, "", 34f, Ui.TEXT, true)
        // Code and expiry text are forced left-to-right so digit groups keep their order inside
        // the right-to-left page.
        codeTxt.textDirection = View.TEXT_DIRECTION_LTR
        codeTxt.gravity = Gravity.CENTER
        col.addView(Ui.spaced(act, codeTxt, 4f))
        head.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        head.addView(Ui.pill(act, "", Ui.GREEN, 0xFFE7F6EF.toInt()))
        liveBody.addView(head)
        codeSub = Ui.txt(act, "", 12f, Ui.MUTED, true)
        codeSub.textDirection = View.TEXT_DIRECTION_LTR
        codeSub.gravity = Gravity.CENTER
        liveBody.addView(Ui.spaced(act, codeSub, 6f))
        factsView = Ui.txt(act, "", 12f, Ui.MUTED)
        factsView.minLines = 2
        liveBody.addView(Ui.spaced(act, factsView, 8f))

        // The QR square; hidden whenever its payload fails the check.
        qrHolder = FrameLayout(act)
        qr = QrView(act)
        qrHolder.addView(qr, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        val qlp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(act, 10f) }
        liveBody.addView(qrHolder, qlp)
        qrGate = Ui.txt(act, "", 12f, Ui.MUTED, true)
        qrGate.minLines = 2
        liveBody.addView(Ui.spaced(act, qrGate, 6f))

        copyOut = Ui.txt(act, "", 12f, Ui.MUTED, true)
        copyOut.textDirection = View.TEXT_DIRECTION_RTL
        // Copy re-reads the current record at tap time and does nothing if no code is live.
        copyBtn = Ui.btn(act, "انسخ الكود", Ui.PRIMARY, Color.WHITE) {
            val cur = Guest.current(act) ?: return@btn
            copy(cur.code)
            copyOut.setTextColor(Ui.GREEN)
            copyOut.text = "اتنسخ ✓ — الكود بقى في الحافظة"
            copyBtn.text = "اتنسخ ✓"
            // The label reverts after 2500 ms, but only if the button is still attached, since the
            // page may have been rebuilt by then.
            copyBtn.postDelayed({
                if (copyBtn.isAttachedToWindow) copyBtn.text = "انسخ الكود"
            }, 2500)
        }
        liveBody.addView(Ui.spaced(act, copyBtn, 10f))
        liveBody.addView(Ui.spaced(act, copyOut, 6f))

        liveBody.addView(Ui.spaced(act,
            Ui.btn(act, "شارك الكود صورة", Ui.PRIMARY, Color.WHITE) {
                Guest.current(act)?.let { shareCode(it) }
            }, 8f))

        liveBody.addView(Ui.spaced(act,
            Ui.soft(act, "ابعت صورة الـQR لوحده") { shareQr() }, 6f))

        liveBody.addView(Ui.spaced(act,
            Ui.btn(act, "غيّر الكود دلوقتي", Ui.PRIMARY, Color.WHITE) {
                Guest.current(act)?.let { replace(it) }
            }, 10f))
        liveBody.addView(Ui.spaced(act,
            Ui.soft(act, "اقفله دلوقتي") { Guest.current(act)?.let { close(it) } }, 6f))
        appliedView = Ui.txt(act, "", 11.5f, Ui.MUTED)
        appliedView.minLines = 2
        liveBody.addView(Ui.spaced(act, appliedView, 8f))
        return c
    }

    // ── Making a code ─────────────────────────────────────────────────────────

    private fun makeCard(): LinearLayout {
        // Builds the new-code card: duration row, SSID box, optional MAC box and the make button.
        // The SSID box is prefilled the same way guestSsid resolves it.
        val c = Ui.card(act)
        c.addView(Ui.txt(act, "مدة الكود (الأرقام تظهر لمدة قد إيه)",
            12f, Ui.MUTED, true))
        minutesRow = Ui.row(act); c.addView(Ui.spaced(act, minutesRow, 8f))

        c.addView(Ui.spaced(act,
            Ui.txt(act, "اسم شبكة الضيوف (زي ما هو على الراوتر):", 11.5f, Ui.MUTED), 12f))
        ssidBox = EditText(act); ssidBox.setHint("مثال: Home-Guest"); ssidBox.textSize = 15f
        ssidBox.setTextColor(Ui.TEXT); ssidBox.setHintTextColor(Ui.MUTED)
        ssidBox.background = Ui.round(act, Ui.CARD, 10f, Ui.LINE)
        val ep = Ui.dp(act, 10f); ssidBox.setPadding(ep, ep, ep, ep)
        ssidBox.setText(Store.get(act, "guest_ssid", "").ifEmpty { DEFAULT_SSID })
        c.addView(Ui.spaced(act, ssidBox, 6f))

        c.addView(Ui.spaced(act, Ui.txt(act,
            "ماك جهاز الضيف (لو القايمة المقفولة شغالة):", 11.5f, Ui.MUTED), 10f))
        macBox = EditText(act); macBox.setHint("aa:bb:cc:dd:ee:ff — اختياري")
        macBox.textSize = 15f; macBox.textDirection = View.TEXT_DIRECTION_LTR
        macBox.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        macBox.setTextColor(Ui.TEXT); macBox.setHintTextColor(Ui.MUTED)
        macBox.background = Ui.round(act, Ui.CARD, 10f, Ui.LINE)
        macBox.setPadding(ep, ep, ep, ep)
        // The MAC box starts with the live code's MAC, so replacing or reopening keeps the same
        // guest device by default.
        macBox.setText(Guest.current(act)?.mac ?: "")
        c.addView(Ui.spaced(act, macBox, 6f))

        c.addView(Ui.spaced(act,
            Ui.btn(act, "اعمل كود 8 أرقام", Ui.PRIMARY, Color.WHITE) { make() }, 12f))
        c.addView(Ui.spaced(act, Ui.txt(act,
            "الكود 8 أرقام لأن الواي فاي نفسه ما يقبلش باسورد أقل من 8 حروف. " +
            "الكود القديم بيتقفل أول ما تعمل جديد.", 11.5f, Ui.MUTED), 8f))
        return c
    }

    /** Explains the network timers and cancels them all. */
    private fun timerCard(): LinearLayout {
        val t = Ui.card(act)
        t.addView(Ui.cardHead(act, "الإقفال بعد مدة",
            "بيتحدد وقت ما تفتح شبكة الضيوف بمدة"))
        t.addView(Ui.txt(act,
            "المؤقت بيبدأ لما تختار مدة وتفتح شبكة الضيوف — من هنا أو من " +
            "التحكم السريع. بعد المدة، السيرفر بيقفل الشبكة على الراوتر اللي " +
            "اتفعّل بس، من غير الموبايل، وبعد ما يتأكد بالقراءة إنها اختفت.\n" +
            "ملاحظة: مدة الكود (اللي فوق) هي مدة ظهور الأرقام؛ مؤقت الشبكة حاجة " +
            "تانية وبيتحدد على كارت كل راوتر.",
            14f, Ui.MUTED, true))
        timerNote = Ui.txt(act, "", 14f, Ui.PRIMARY, true)
        t.addView(Ui.spaced(act, timerNote, 10f))
        // Cancelling zeroes the shared and per-target stored deadlines and posts minutes 0 to the
        // server timer endpoint; a failed reply puts the deadlines back. It then clears the lines
        // and repaints.
        t.addView(Ui.spaced(act, Ui.soft(act, "إلغاء كل المؤقتات") {
            val old = (GuestArm.TARGETS.map { "guest_until_$it" } + "guest_until").associateWith { Store.get(act, it, "0") }
            Store.put(act, "guest_until", "0")
            for (x in GuestArm.TARGETS) Store.put(act, "guest_until_$x", "0")
            Net.post(act, "/api/guest/timer", JSONObject().put("minutes", 0), cb = TimerCardResult(act, old))
            for (x in GuestArm.TARGETS) timerLine[x]?.text = ""
            paintTimer()
            Ui.toast(act, "اتلغت المؤقتات")
        }, 8f))
        return t
    }

    private fun paintTimer() {
        // Guards on timerNote because paintTimer reads it directly, and bind can be reached before
        // the timer card exists.
        if (!::timerNote.isInitialized) return
        // A target with no positive stored deadline is left out. For example, negma at 0 and 5g in
        // the future gives a single 5g line, and a deadline already past reads as finished.
        val parts = GuestArm.TARGETS.mapNotNull { t ->
            val until = Store.get(act, "guest_until_$t", "0").toLongOrNull() ?: 0L
            if (until <= 0) return@mapNotNull null
            val name = if (t == "5g") "الـ5G" else "نيجما"
            "$name: " + if (until - Guest.now() <= 0L) "المؤقت خلص"
                else "بيتقفل بعد ${Fmt.left(until)}"
        }
        timerNote.text = if (parts.isEmpty()) "مفيش مؤقت شغال" else parts.joinToString("\n")
    }

    // ── Allow list, surfaced where the code decision lives ────────────────────

    private fun aclCard(): LinearLayout {
        val c = Ui.card(act)
        c.addView(Ui.cardHead(act, "لو القايمة المقفولة شغالة",
            "الكود لوحده مش كفاية"))
        c.addView(Ui.spaced(act, Ui.txt(act,
            "قايمة المسموح في EW300N بتتطبق على كل الشبكات مع بعض، الضيوف مش " +
            "بس شبكة الضيوف. يعني لو الوضع المقفول شغال، جهاز الضيف لازم يكون " +
            "في القايمة كمان — وإلا مش هيدخل حتى بالكود الصح.", 12f, Ui.AMBER), 8f))
        c.addView(Ui.spaced(act, Ui.txt(act,
            "الإضافة والشيل من التطبيق محتاجين نفس الدخول المحلي اللي لسه " +
            "ما اتأكدش. لحد ما يتم، ضيف الماك من تطبيق Ruijie، والتطبيق " +
            "فاكر الماك اللي كتبته فوق ومكتوب في الكود عشان تشيله في ميعاده.",
            12f, Ui.MUTED), 6f))
        return c
    }

    // ── One code ──────────────────────────────────────────────────────────────

    private fun histRow(r: Guest.Rec): LinearLayout {
        // Builds a row for one record. A live record shows its spaced digits; a closed one shows
        // only a "closed code" label with its time and applied text.
        val c = Ui.card(act, 12f)
        val row = Ui.row(act)
        val col = LinearLayout(act)
        col.orientation = LinearLayout.VERTICAL
        // Only a live code shows its digits.
        val txt = if (r.live) spaced(r.code) else "كود مقفول"
        val code = Ui.txt(act, txt, if (r.live) 17f else 15f,
            if (r.live) Ui.TEXT else Ui.MUTED, true)
        code.textDirection = View.TEXT_DIRECTION_LTR
        col.addView(code)
        col.addView(Ui.spaced(act, Ui.txt(act,
            "${Fmt.time(r.madeAt)} · ${Guest.appliedText(r)}", 11.5f, Ui.MUTED), 3f))
        row.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(Ui.pill(act, Guest.stateText(r), Ui.MUTED, 0xFFEDEFF2.toInt()))
        c.addView(row)
        return c
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    /**
     * The MAC box's text, or null after a toast when it is given and isn't six hex pairs. Input is
     * lowercased first, so AA:BB:CC:DD:EE:FF passes, while AA-BB-CC-DD-EE-FF fails on the dashes.
     */
    private fun boxMac(): String? {
        val mac = macBox.text.toString().trim().lowercase()
        if (mac.isNotEmpty() && !mac.matches(Regex("^([0-9a-f]{2}:){5}[0-9a-f]{2}$"))) {
            Ui.toast(act, "الماك شكله مش صح — مثال aa:bb:cc:dd:ee:ff")
            return null
        }
        return mac
    }

    private fun make() {
        // Making a code needs a non-empty SSID. The MAC is optional but, when given, must be six
        // lowercase hex pairs joined by colons.
        val ssid = ssidBox.text.toString().trim()
        if (ssid.isEmpty()) { Ui.toast(act, "اكتب اسم شبكة الضيوف الأول"); return }
        val mac = boxMac() ?: return
        // The SSID is stored before the code is made, so guestSsid and later status reads use the
        // new name.
        Store.put(act, "guest_ssid", ssid)
        val r = Guest.start(act, ssid, minutes, mac, "pending", "")
        val rep = applyToRouters(r)
        Guest.update(act, r.id, rep.first, rep.second)
        Notices.add(act, Notices.IMP, "كود ضيوف جديد", "الكود ${spaced(r.code)} — " +
            "${Fmt.duration(minutes * 60L)}. ${rep.second}")
        Ui.toast(act, "اتعمل كود جديد")
        bind()
    }

    private fun replace(old: Guest.Rec) {
        // Keeps the old code's span: an until 10800 after madeAt gives 10800 / 60 = 180 minutes. A
        // code with no end gives 0.
        val minutes = if (old.until > 0) ((old.until - old.madeAt) / 60).toInt() else 0
        val r = Guest.start(act, old.ssid, minutes, old.mac, "pending", "")
        val rep = applyToRouters(r)
        Guest.update(act, r.id, rep.first, rep.second)
        Ui.toast(act, "اتغير الكود")
        bind()
    }

    /**
     * Writes to the routers first, then ends the record with reason "revoked". The router notes
     * become the notice text.
     */
    private fun close(r: Guest.Rec) {
        val rep = endOnRouters(r)
        Guest.end(act, r.id, "revoked")
        Notices.add(act, Notices.IMP, "كود الضيوف اتقفل", rep)
        Ui.toast(act, "اتقفل")
        bind()
    }

    // ── Router writes ─────────────────────────────────────────────────────────

    /** Closing a code rotates the guest password to a fresh code and drops
     *  the guest's MAC from the allow list. */
    private fun endOnRouters(r: Guest.Rec): String {
        // Without local write access this returns only a manual instruction. Otherwise each router
        // gets a newly generated code that is not stored here, and the guest MAC is dropped from
        // its allow list when one was set.
        if (!RuijieLocal.canWrite())
            return "غيّر باسورد شبكة الضيوف من تطبيق Ruijie، وشيل ماك الضيف " +
                "من القايمة لو ضفته."
        val notes = mutableListOf<String>()
        for (rt in RuijieLocal.routers(act)) {
            notes += "${rt.label}: ${RuijieLocal.setGuestPassword(act, rt,
                Guest.newCode()).detail}"
            if (r.mac.isNotEmpty())
                notes += "${rt.label} (القايمة): ${RuijieLocal.allowRemove(act, rt, r.mac).detail}"
        }
        return notes.joinToString(" · ")
    }

    /**
     * Returns a status and a note that Guest.update stores on the record. "manual" means the user
     * must set the password by hand; "done" carries each router's result joined with " · ".
     */
    private fun applyToRouters(r: Guest.Rec): Pair<String, String> {
        if (!RuijieLocal.canWrite())
            return "manual" to "حطه باسورد لشبكة الضيوف من تطبيق Ruijie دلوقتي."
        val notes = mutableListOf<String>()
        for (rt in RuijieLocal.routers(act)) {
            notes += "${rt.label}: ${RuijieLocal.setGuestPassword(act, rt, r.code).detail}"
            if (r.mac.isNotEmpty())
                notes += "${rt.label} (القايمة): ${RuijieLocal.allowAdd(act, rt, r.mac).detail}"
        }
        return "done" to notes.joinToString(" · ")
    }

    // ── Verification gate ─────────────────────────────────────────────────────

    /** Shows the QR only if its payload holds this exact code, then says
     *  whether the router confirmed it as the network password. */
    private fun applyQrGate() {
        // The QR is shown only when the painted payload passes GuestQr.checked for qrSsid and
        // qrCode. The wording then follows pwOk's three states.
        if (!built) return
        if (!GuestQr.checked(qr.payload(), qrSsid, qrCode)) {
            // A payload that can't be encoded keeps bind's explanation of it.
            if (Qr.encode(GuestQr.payload(qrSsid, qrCode)) == null) return
            qrHolder.visibility = View.GONE
            qrGate.setTextColor(Ui.RED)
            qrGate.text = "الـQR متوقف: النص اللي اتولد مش فيه الكود اللي فوق بالحرف. " +
                "ده عيب في التطبيق، مش في الشبكة."
            return
        }
        qrHolder.visibility = View.VISIBLE
        when (pwOk) {
            true -> {
                qrGate.setTextColor(Ui.GREEN)
                qrGate.text = "الـQR فيه نفس الكود اللي فوق بالحرف، والراوتر أكد إنه هو باسورد الشبكة."
            }
            false -> {
                qrGate.setTextColor(Ui.AMBER)
                qrGate.text = "الـQR فيه نفس الكود اللي فوق، بس الباسورد اللي على الراوتر دلوقتي " +
                    "مش هو. لو الضيف جرّب ومش دخل، اضغط «افتح الشبكة» بالكود."
            }
            else -> {
                qrGate.setTextColor(Ui.MUTED)
                qrGate.text = "الـQR فيه نفس الكود اللي فوق بالحرف. بتأكد كمان إن الراوتر باسورده هو الكود..."
            }
        }
    }

    private fun spaced(code: String) = Guest.codeText(code)

    /**
     * Joins the SSID, creation time, expiry and MAC with dots, skipping the SSID, expiry or MAC
     * when empty or zero.
     */
    private fun factsText(r: Guest.Rec): String {
        val parts = mutableListOf<String>()
        if (r.ssid.isNotEmpty()) parts += "الشبكة: ${r.ssid}"
        parts += "اتعمل: ${Fmt.time(r.madeAt)}"
        if (r.until > 0) parts += "بيخلص: ${Fmt.time(r.until)}"
        if (r.mac.isNotEmpty()) parts += "ماك الضيف: ${r.mac}"
        return parts.joinToString("  ·  ")
    }

    /** Shares the code as an image, with the QR when its payload checks out. */
    private fun shareCode(r: Guest.Rec) {
        val ssid = r.ssid.ifEmpty { guestSsid() }
        // The QR rides along only when the payload carries this exact code.
        val payload = qr.payload().takeIf { GuestQr.checked(it, qrSsid, qrCode) }
        // A null bitmap from CodeImage aborts the share with a toast.
        val bmp = CodeImage.render(act, r.code, ssid, r.until, payload) ?: run {
            Ui.toast(act, "مش قادر أجهز الصورة"); return
        }
        sharePng(bmp, "guest-code.png", "ابعت كود الضيف")
    }

    private fun shareQr() {
        // Same payload check as the gate, so a QR that is hidden on screen cannot be shared.
        if (!GuestQr.checked(qr.payload(), qrSsid, qrCode)) {
            Ui.toast(act, "الـQR مش جاهز — جرّب تحديث الشاشة")
            return
        }
        val bmp = qr.toBitmap() ?: run {
            Ui.toast(act, "مش قادر أعمل الصورة"); return
        }
        sharePng(bmp, "guest-code-qr.png", "ابعت كود الضيف")
    }

    private fun sharePng(bmp: Bitmap, name: String, chooser: String) {
        // Writes into the cache under a fixed name, so each share overwrites the previous image of
        // that kind.
        val f = File(act.cacheDir, name)
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The app's file provider serves the cache image.
        val uri = Uri.parse("content://${act.packageName}.files/$name")
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the chosen app open the content URI without any storage
            // permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        act.startActivity(Intent.createChooser(send, chooser))
    }

    private fun copy(code: String) {
        // Puts the code on the clipboard as plain text labelled "guest".
        val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("guest", code))
        Ui.toast(act, "اتنسخ")
    }

    companion object {
        /**
         * SSID used whenever Store has no guest_ssid, both for new codes and for status reads.
         */
        const val DEFAULT_SSID = "sh2"
    }
}
