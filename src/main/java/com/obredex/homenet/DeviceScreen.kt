/*
 * Shows one network device and lets the user rename it, cut or restore its internet access, and
 * attach server-side rules to it. build() creates the scroll container, and render() clears and
 * rebuilds every card from the current dev and rules fields. refresh() reloads both fields from
 * the server and redraws. Each action posts to the server and then calls refresh(), or, for a
 * device whose isZte is true, drives ZteClient on a worker thread and redraws only the
 * router-rules box. The last attempt and the last raw reply are kept in Store under keys built
 * from the device MAC, so they survive closing the screen.
 */
package com.obredex.homenet

import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * dev is a var because refresh() swaps in the server's latest copy with the same id, and every
 * later render and request uses that copy.
 */
class DeviceScreen(act: MainActivity, internal var dev: Device) : Screen(act) {
    override val title get() = dev.title
    /**
     * Set in build(). render() and renderInner() return early until it exists, so a refresh() that
     * finishes before build() draws nothing.
     */
    private lateinit var body: LinearLayout
    /**
     * Holds the router-rules list for isZte devices. loadRules() does nothing while it is null,
     * and each rebuild of the cut card replaces it.
     */
    private var rulesBox: LinearLayout? = null
    /**
     * Only the server rules whose mac matches this device, ignoring case. It stays as it was when
     * the rules request fails.
     */
    internal var rules: List<Rule> = emptyList()

    override fun build(): View {
        val scroll = ScrollView(act)
        body = Ui.screenBg(act)
        // The same 14dp padding on all four sides. The value is converted from dp to pixels by
        // Ui.dp.
        val pad = Ui.dp(act, 14f); body.setPadding(pad, pad, pad, pad)
        scroll.addView(body)
        // Draws straight away from the Device passed in, before any network data arrives.
        render()
        return scroll
    }

    /**
     * Requests run one after the other: devices first, so the rules filter below uses the
     * refreshed MAC, and then rules. It redraws even if either request failed, using whatever data
     * is already held.
     */
    override fun refresh() {
        Net.get(act, "/api/devices") { r ->
            if (r.ok) Device.list(r.json()).firstOrNull { it.id == dev.id }?.let { dev = it }
            // القواعد الخاصة بالجهاز ده بس، وبعدها نرسم من جديد
            Net.get(act, "/api/rules", cb = RulesRefresh(this))
        }
    }

    // جهاز مهم — كارت واحد فيه العنوان والحالة والزرار مع بعض.
    private fun importantCard(): LinearLayout {
        // Lives inside renderInner(), so every full redraw creates a new card and starts a new
        // status read.
        val card = Ui.card(act)
        card.addView(Ui.txt(act, "جهاز مهم", 14f, Ui.TEXT, true))
        val line = Ui.txt(act, "بجيب الحالة…", 12f, Ui.MUTED, true)
        card.addView(Ui.spaced(act, line, 4f))
        // btn is declared before it is assigned because the click handler passed to Ui.soft needs
        // a reference to the button being created.
        lateinit var btn: TextView
        btn = Ui.soft(act, "بلّغني لو الجهاز ده غاب أو رجع") { setImportant(line, btn) }
        card.addView(Ui.spaced(act, btn, 8f))
        loadImportant(line, btn)
        return card
    }

    // لو الطلب فشل أو مفيش قائمة بيرجع فاضي.
    internal fun importantList(r: Net.Res): List<String> {
        // Returns a fresh list on every call, so callers can mutate it.
        val out = ArrayList<String>()
        if (!r.ok) return out
        val a = r.json().optJSONArray("important") ?: return out
        // Empty entries are dropped, so a blank slot never counts as a MAC.
        for (i in 0 until a.length()) a.jstr(i).takeIf { it.isNotEmpty() }?.let { out.add(it) }
        return out
    }

    /**
     * Sets the status line and the button label from whether this MAC is in the server's important
     * list.
     */
    internal fun loadImportant(line: TextView, btn: TextView) {
        Net.get(act, "/api/important") { r -> Net.onMain(ImportantStatus(this, r, line, btn)) }
    }

    // بنكتب القائمة كلها بعد ما نضيف الجهاز أو نشيله منها.
    private fun setImportant(line: TextView, btn: TextView) {
        // Reads the list again at the moment of the tap rather than trusting the card's label. It
        // then writes back the whole list, because the endpoint takes the complete array.
        Net.get(act, "/api/important") { r ->
            // A failed read writes nothing: the list it would post holds this MAC alone.
            if (!r.ok) return@get ImportantSetResultHandler(this, false, line, btn)(r)
            val cur = importantList(r).toMutableList()
            val had = cur.any(IsImportantMac(this))
            // removeAll drops every spelling of the MAC that differs only in case. When adding,
            // dev.mac is stored exactly as the device reports it.
            if (had) cur.removeAll { it.equals(dev.mac, ignoreCase = true) } else cur.add(dev.mac)
            // The UI changes only after the write succeeds. On failure the card keeps its old
            // text.
            Net.post(act, "/api/important", JSONObject().put("important", JSONArray().apply { cur.forEach { put(it) } }),
                cb = ImportantSetResultHandler(this, had, line, btn))
        }
    }

    /**
     * Keeps the user's scroll position across a full rebuild.
     */
    internal fun render() {
        if (!::body.isInitialized) return
        // بنرسم المحتوى من جديد ونرجع الصفحة لمكانها بدل ما تقفز لفوق.
        val sv = body.parent as? ScrollView
        // Read before renderInner() removes the children, since removing them can reset the
        // offset.
        val keep = sv?.scrollY ?: 0
        renderInner()
        if (sv != null) {
            // Posted so the scroll runs after the new children have been laid out. Scrolling
            // before that could be clamped to a shorter height.
            sv.post { sv.scrollTo(0, keep) }
        }
    }

    /**
     * Rebuilds the whole screen from dev, rules and Store on every call. No earlier view is
     * reused.
     */
    private fun renderInner() {
        if (!::body.isInitialized) return
        body.removeAllViews()

        // رأس الجهاز
        val info = Ui.card(act, 16f)
        val top = Ui.row(act)
        // The dot colour comes from Status.device, combining the device with the current network
        // level.
        top.addView(Ui.dot(act, Status.color(Status.device(dev, Status.netLevel(act))), 11f))
        val nm = LinearLayout(act); nm.orientation = LinearLayout.VERTICAL
        nm.setPadding(Ui.dp(act, 10f), 0, 0, 0)
        nm.addView(Ui.txt(act, dev.title, 18f, Ui.TEXT, true))
        nm.addView(Ui.txt(act, dev.sourceLabel, 12f, Ui.MUTED))
        top.addView(nm, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        info.addView(top)

        // Adds a label and value row to the info card. The label takes 45% of the width and the
        // value 55%.
        fun line(k: String, v: String) {
            // Empty, blank or "-" values are skipped, so unknown fields leave no row.
            if (v.isBlank() || v == "-") return
            val r = Ui.row(act)
            // Width 0 with a weight lets the two weights split the row, instead of each text
            // sizing to its content.
            r.addView(Ui.txt(act, k, 14f, Ui.MUTED), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.45f))
            val value = Ui.txt(act, v, 15f, Ui.TEXT, true)
            value.gravity = Gravity.LEFT          // الأرقام من الشمال لليمين
            value.textDirection = View.TEXT_DIRECTION_LTR
            value.setPadding(Ui.dp(act, 8f), 0, 0, 0)
            r.addView(value, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.55f))
            info.addView(Ui.spaced(act, r, 8f))
        }
        line("الـ IP", dev.ip)
        line("الماك", dev.mac)
        line("الماركة", dev.vendor)
        line("الموديل", dev.model)
        line("النظام", dev.os)
        line("الشبكة", dev.ssid)
        // مدة الاتصال الحالية والاستهلاك.
        line("متصل منذ", if (dev.onlineSeconds > 0) Fmt.duration(dev.onlineSeconds) else "")
        // The usage block appears only when download is above zero. The upload figure is shown
        // inside it even when upload is zero.
        if (dev.trafficDown > 0) {
            val tr = LinearLayout(act); tr.orientation = LinearLayout.VERTICAL
            tr.addView(Ui.txt(act, "الاستهلاك", 14f, Ui.MUTED))
            val num = Ui.txt(act, "تحميل ${Fmt.bytes(dev.trafficDown)} • رفع ${Fmt.bytes(dev.trafficUp)}", 15f, Ui.TEXT, true)
            num.textDirection = View.TEXT_DIRECTION_LTR
            num.gravity = Gravity.LEFT
            tr.addView(num)
            info.addView(Ui.spaced(act, tr, 8f))
        }
        // Fmt.time formats lastSeen. If it returns blank or "-", line() hides the row.
        line("آخر ظهور", Fmt.time(dev.lastSeen))
        // The connection kind and the router age come from Store. Missing or non-numeric values
        // fall back to 0.
        val connKind = Store.get(act, "conn_kind", "0").toIntOrNull() ?: 0
        val age = Store.get(act, "zte_age", "0").toLongOrNull() ?: 0L
        // This level is built from stored values. It can differ from the Status.netLevel(act) used
        // for the header dot.
        val netLevel = Status.dotLevel(connKind, age, NetNow.read(act).onWifi)
        // The reason line appears only when Status.device returns 1 for this level.
        if (Status.device(dev, netLevel) == 1) {
            // السبب بالاسم
            info.addView(Ui.spaced(act, Ui.txt(act, "السبب: ${Status.deviceWhy(dev, netLevel)}", 11f, Ui.AMBER), 6f))
        }
        // The first match wins. For example, a device that is permanent and also online shows the
        // permanent-block text.
        val state = when {
            dev.permanent -> "محجوب حجب دائم"
            dev.cutUntil > 0 -> "مقطوع مؤقتاً — ${Fmt.left(dev.cutUntil)}"
            dev.scheduled -> "مقطوع بجدول"
            dev.online -> "متصل بالنت"
            else -> "غير متصل"
        }
        // The colour follows dev.blocked on its own, not the branch chosen above.
        val pill = Ui.pill(act, state,
            if (dev.blocked) Ui.RED else Ui.GREEN, if (dev.blocked) 0xFFFDECEA.toInt() else 0xFFE7F6EF.toInt())
        val pr = Ui.row(act); pr.gravity = Gravity.END; pr.addView(pill)
        info.addView(Ui.spaced(act, pr, 14f))
        body.addView(info)

        // تسمية الجهاز والأيقونة
        body.addView(Ui.sectionTitle(act, "الاسم والأيقونة"))
        val nameCard = Ui.card(act)
        val nameBox = EditText(act).apply {
            hint = "اسم الجهاز"; setText(dev.name); setTextColor(Ui.TEXT); setHintTextColor(Ui.MUTED)
            textSize = 18f; inputType = InputType.TYPE_CLASS_TEXT
        }
        nameCard.addView(nameBox)
        // Eight fixed choices. The one equal to dev.icon gets the highlighted background.
        val icons = arrayOf("📱", "💻", "📺", "🎮", "🖨️", "📷", "🔊", "❓")
        val iconRow = Ui.row(act)
        icons.forEach { ic ->
            val b = Ui.txt(act, ic, 18f, Ui.TEXT)
            b.gravity = Gravity.CENTER
            b.setPadding(Ui.dp(act, 6f), Ui.dp(act, 4f), Ui.dp(act, 6f), Ui.dp(act, 4f))
            b.background = Ui.round(act, if (dev.icon == ic) 0xFFCCFBF1.toInt() else Ui.CARD, 10f, Ui.LINE)
            b.isClickable = true
            // Tapping an icon saves immediately, together with whatever name is currently typed in
            // the box.
            b.setOnClickListener { saveDevice(nameBox.text.toString(), ic) }
            iconRow.addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = Ui.dp(act, 4f) })
        }
        nameCard.addView(Ui.spaced(act, iconRow, 10f))
        // Saves the typed name and keeps the current icon.
        nameCard.addView(Ui.spaced(act, Ui.btn(act, "حفظ الاسم", Ui.PRIMARY, Color.WHITE) {
            saveDevice(nameBox.text.toString(), dev.icon)
        }, 10f))
        body.addView(Ui.spaced(act, nameCard, 4f))

        // قطع النت
        body.addView(Ui.sectionTitle(act, "قطع النت"))
        val cut = Ui.card(act)
        // The router device is cut only one way, with minutes 0. Other devices get timed cuts or a
        // permanent block.
        if (dev.isZte) {
            // الراوتر الرئيسي: القطع بقاعدة تحكم أبوي، وقواعد الراوتر بتتعرض تحت.
            cut.addView(Ui.txt(act, "القطع على الراوتر الرئيسي بقاعدة في التحكم الأبوي. بنقرا اللي الراوتر شايله قبل، وبعد الكتابة بنقراه تاني ونعرض اللي اتخزن فعلًا.", 12f, Ui.MUTED, true))
            cut.addView(Ui.spaced(act, Ui.action(act, "قطع النت عن الجهاز", false) { a -> block(0, a) }, 8f))
            cut.addView(Ui.spaced(act, Ui.action(act, "رجّع النت") { a -> unblock(a) }, 8f))
            // A new box is made on every rebuild. loadRules() then fills it from a worker thread.
            rulesBox = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            cut.addView(Ui.spaced(act, rulesBox!!, 8f))
            loadRules("دلوقتي")
        } else {
            // Each row calls block with its minute count. For example, "3 hours" sends 180.
            fun cutRow(label: String, minutes: Int) {
                cut.addView(Ui.spaced(act, Ui.action(act, label, false, CutRowAction(this, minutes)), 6f))
            }
            cutRow("قطع 15 دقيقة", 15)
            cutRow("قطع ساعة", 60)
            cutRow("قطع 3 ساعات", 180)
            // Minutes 0 asks for a permanent block.
            cutRow("حجب دائم لحد ما أرجعه", 0)
            cut.addView(Ui.spaced(act, Ui.action(act, "رجّع النت") { a -> unblock(a) }, 10f))
        }
        // آخر محاولة ورد الوركر الخام
        val last = Store.get(act, "lastcut_${dev.mac}", "")
        // Written by noteAttempt(). It is empty until the first block or unblock attempt for this
        // MAC.
        if (last.isNotEmpty()) {
            cut.addView(Ui.spaced(act, Ui.txt(act, "آخر محاولة: $last", 14f, Ui.MUTED), 8f))
        }
        // Written by noteJson(). The copy and share buttons appear only once a non-blank reply has
        // been stored.
        val raw = Store.get(act, "lastjson_${dev.mac}", "")
        if (raw.isNotEmpty()) {
            val r = Ui.row(act)
            r.addView(Ui.btn(act, "انسخ رد الوركر", 0xFFF1F5F9.toInt(), Ui.TEXT) { copyRaw(raw) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // An 8dp wide spacer between the two equal-weight buttons.
            val gap = View(act); r.addView(gap, LinearLayout.LayoutParams(Ui.dp(act, 8f), 1))
            r.addView(Ui.btn(act, "شارك الرد", 0xFFF1F5F9.toInt(), Ui.TEXT) { shareRaw(raw) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            cut.addView(Ui.spaced(act, r, 6f))
        }
        body.addView(Ui.spaced(act, cut, 4f))

        // جهاز مهم
        body.addView(Ui.spaced(act, importantCard(), 4f))

        // تنبيه لو الجهاز مارجعش
        body.addView(Ui.sectionTitle(act, "بلّغني لو مارجعش"))
        val exp = Ui.card(act)
        exp.addView(Ui.txt(act, "لو الجهاز خرج من الشبكة ومش رجع خلال المدة اللي تحددها، هيوصلك تنبيه.", 12f, Ui.MUTED))
        // The number-only input type stops most bad text, but the parse below still handles an
        // empty box.
        val expBox = EditText(act).apply {
            hint = "المدة بالدقايق (مثال 60)"; inputType = InputType.TYPE_CLASS_NUMBER
            textSize = 15f; setTextColor(Ui.TEXT); setHintTextColor(Ui.MUTED)
        }
        exp.addView(Ui.spaced(act, expBox, 8f))
        exp.addView(Ui.spaced(act, Ui.soft(act, "فعّل التنبيه", ExpectRuleSave(expBox, this)), 8f))
        body.addView(Ui.spaced(act, exp, 4f))

        // اختبار اتصال الجهاز: هل هو على الشبكة؟ وهل عنده نت؟
        body.addView(Ui.sectionTitle(act, "اختبار: واصل ومن غير نت؟"))
        val tst = Ui.card(act)
        val tstOut = Ui.txt(act, "اضغط الزرار وهقولك الجهاز واصل على الشبكة ولا لأ، وعليه نت ولا لأ.", 12f, Ui.MUTED, true)
        // The result text appears only after both the devices request and the health request have
        // come back.
        tst.addView(Ui.spaced(act, Ui.soft(act, "اختبر دلوقتي") { testConn(tstOut) }, 4f))
        tst.addView(Ui.spaced(act, tstOut, 8f))
        body.addView(Ui.spaced(act, tst, 4f))

        // تقرير الجهاز ده بس
        body.addView(Ui.soft(act, "تقرير الجهاز ده") { act.push(DeviceReportScreen(act, dev)) })

        // جدول أسبوعي
        body.addView(Ui.sectionTitle(act, "جدول أسبوعي"))
        val sch = Ui.card(act)
        // Times are minutes from midnight. For example, 22 * 60 = 1320 and 7 * 60 = 420, so this
        // range ends earlier in the day than it starts.
        sch.addView(Ui.soft(act, "كل يوم 22:00 — 07:00") { addSchedule(0, 22 * 60, 7 * 60) })
        sch.addView(Ui.spaced(act, Ui.soft(act, "كل يوم 00:00 — 06:00") { addSchedule(0, 0, 6 * 60) }, 6f))
        // Opens two time pickers in a row, one for the start and one for the end.
        sch.addView(Ui.spaced(act, Ui.soft(act, "جدول مخصص (اختر البداية والنهاية)") { customSchedule() }, 6f))
        body.addView(Ui.spaced(act, sch, 4f))

        // مدة يومية مسموحة
        body.addView(Ui.sectionTitle(act, "مدة يومية مسموحة"))
        val bud = Ui.card(act)
        // Whole hours only. For example, 2 becomes budget_seconds 7200.
        val hoursBox = EditText(act).apply {
            hint = "عدد الساعات في اليوم (مثال 2)"; inputType = InputType.TYPE_CLASS_NUMBER
            textSize = 15f
        }
        bud.addView(hoursBox)
        bud.addView(Ui.spaced(act, Ui.soft(act, "حدد المدة", BudgetRuleSave(hoursBox, this)), 8f))
        body.addView(Ui.spaced(act, bud, 4f))

        // القواعد الشغالة على الجهاز ده
        if (rules.isNotEmpty()) {
            // Shown only when this device has at least one rule from the last refresh.
            body.addView(Ui.sectionTitle(act, "القواعد الشغالة على الجهاز"))
            // Each card has a delete button bound to that rule's id.
            rules.forEach { r ->
                val c = Ui.card(act, 12f)
                // Kinds not listed here fall back to the rule's own kindAr text. Budget hours use
                // integer division, so 5400 seconds shows as 1.
                val desc = when (r.kind) {
                    "budget" -> "مدة يومية ${r.budgetSeconds / 3600} ساعة"
                    "schedule" -> "جدول ${daysAr(r.days)} من ${hhmm(r.startMin)} لـ ${hhmm(r.endMin)}"
                    "block" -> "حجب دائم"
                    "cut_until" -> "قطع مؤقت — ${Fmt.left(r.until)}"
                    else -> r.kindAr
                }
                c.addView(Ui.txt(act, desc, 13f, Ui.TEXT))
                c.addView(Ui.spaced(act, Ui.btn(act, "حذف", 0xFFFEF2F2.toInt(), Ui.RED) { deleteRule(r.id) }, 8f))
                body.addView(Ui.spaced(act, c, 6f))
            }
        }
        // مساحة في الآخر
        body.addView(View(act).apply { layoutParams = LinearLayout.LayoutParams(1, Ui.dp(act, 30f)) })
    }

    /**
     * Fetches a fresh device record for the verdict but does not update dev or redraw the screen.
     */
    private fun testConn(out: TextView) {
        // A failed request and a missing id both leave fresh null, which gives the "can't read"
        // verdict.
        Net.get(act, "/api/devices") { r ->
            val fresh = if (r.ok) Device.list(r.json()).firstOrNull { it.id == dev.id } else null
            // Checked in order: unreadable, then not on the network, then blocked, then fine.
            val verdict = when {
                fresh == null -> "مش قادر أقرأ حالة الجهاز من السيرفر دلوقتي."
                !fresh.online -> "الجهاز مش واصل على الشبكة خالص."
                fresh.blocked -> "الجهاز واصل على الواي فاي، والنت مقطوع عنه — ده بالظبط اللي بيحصل مع الحجب."
                else -> "الجهاز واصل على الواي فاي وعنده نت."
            }
            // Always asked, whatever the verdict. The extra sentence is added only when health
            // succeeds and wifi_ok is false or missing, since optBoolean defaults to false.
            Net.get(act, "/api/health") { h ->
                val hint = if (h.ok && !h.json().optBoolean("wifi_ok")) " وأنا كمان مش قادر أوصل للراوتر."
                           else "" 
                Net.onMain { out.text = verdict + hint }
            }
        }
    }

    /**
     * Turns a comma-separated day list into labels, with index 0 as Sunday.
     */
    private fun daysAr(days: String): String {
        val dayLabels = arrayOf("الأحد", "الاتنين", "التلات", "الأربع", "الخميس", "الجمعة", "السبت")
        // Bad entries are dropped and duplicates collapse. For example, "1, 3,3,x" becomes {1, 3}.
        val set = days.split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()
        // All seven distinct days gives the single "every day" label, as for the "0,1,2,3,4,5,6"
        // sent by addSchedule.
        if (set.size == 7) return "كل يوم"
        // Labels are in numeric day order, joined with spaces.
        return set.sorted().joinToString(" ") { dayLabels[it] }
    }
    /**
     * Locale.US keeps the digits Western whatever the device locale is. For example, 1320 gives
     * "22:00" and 75 gives "01:15".
     */
    private fun hhmm(min: Int): String = String.format(Locale.US, "%02d:%02d", min / 60, min % 60)

    /**
     * On success, refresh() reloads dev so the title, name box and highlighted icon show the saved
     * values.
     */
    private fun saveDevice(name: String, icon: String) {
        val j = JSONObject().put("id", dev.id).put("name", name).put("icon", icon)
        Net.post(act, "/api/device", j) { r ->
            if (r.ok) { Ui.toast(act, "تم الحفظ"); refresh() } else Ui.toast(act, "فشل: ${r.err()}")
        }
    }

    // لقطة خفيفة من قواعد الراوتر — id/name/mac/enabled/week بس، اللي بيفرق قبل/بعد.
    private fun rulesJson(rules: List<ZteClient.ParentRule>): JSONArray = JSONArray().apply {
        // Only these fields are included, which is enough to compare the router's rules before and
        // after a write.
        for (r in rules) put(JSONObject()
            .put("instId", r.instId).put("name", r.name).put("mac", r.mac)
            .put("enabled", r.enabled).put("week", r.week))
    }

    // بنقرا قواعد التحكم الأبوي من الراوتر في خيط منفصل ونعرضها في الكارت.
    internal fun loadRules(tag: String) {
        // Does nothing when the screen has no router-rules box, that is, for devices that are not
        // isZte.
        val holder = rulesBox ?: return
        holder.removeAllViews()
        holder.addView(Ui.txt(act, "بنقرا قواعد الراوتر ($tag)...", 12f, Ui.MUTED))
        // ZteClient.rulesNow runs on its own thread. Only the view changes are posted back to the
        // main thread.
        Thread {
            // The pair is (read succeeded, rules).
            val (ok, rules) = ZteClient.rulesNow(act)
            Net.onMain(RulesSection(holder, ok, this, tag, rules))
        }.start()
    }

    /**
     * Shows whatever message ZteClient returns, success or not, then reloads the list tagged as
     * after-removal.
     */
    internal fun undoRule(instId: String) {
        Thread {
            val (_, msg) = ZteClient.undoRule(act, instId)
            Net.onMain {
                Ui.toast(act, msg)
                loadRules("بعد الشيل")
            }
        }.start()
    }

    // نخزن اللي حاولناه عشان يفضل ظاهر بعد ما الشاشة تتقفل ونفتحها تاني
    internal fun noteAttempt(text: String) {
        // Adds the current time, so the cut card shows when the attempt was made.
        Store.put(act, "lastcut_${dev.mac}", "$text · ${Fmt.time(Guest.now())}")
    }

    // رد الوركر الخام بيتخزن عشان يتنسخ أو يتشارك من الشاشة
    private fun noteJson(raw: String) {
        // Blank replies are not stored, so the previous raw reply stays available.
        if (raw.isNotBlank()) Store.put(act, "lastjson_${dev.mac}", raw)
    }

    /**
     * Copies the raw reply as plain text to the system clipboard.
     */
    private fun copyRaw(raw: String) {
        val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("worker", raw))
        Ui.toast(act, "اتنسخ — ابعته زي ما هو")
    }

    private fun shareRaw(raw: String) {
        val i = Intent(Intent.ACTION_SEND).apply {
            // The chooser lets the user pick the app to send the plain text with.
            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, raw); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        act.startActivity(Intent.createChooser(i, "شارك رد الوركر"))
    }

    /**
     * minutes > 0 means a timed cut. 0 means a permanent block, and is the only value the router
     * device's button sends.
     */
    internal fun block(minutes: Int, a: Ui.Action? = null) {
        a?.busy(if (minutes > 0) "بيقطع $minutes دقيقة..." else "بيحجب...")
        // Names the device by source and MAC, not by id.
        val body = JSONObject().put("source", dev.source).put("mac", dev.mac).put("minutes", minutes)
        Net.post(act, "/api/block", body) { r ->
            noteJson(r.body)
            // The raw reply has already been stored above, so it can be copied even when the
            // request fails.
            if (!r.ok) {
                a?.fail(r.err())
                noteAttempt("فشل: ${r.err()}")
                return@post
            }
            val j = r.json()
            // For the router device the server call only records the rule. The cut itself happens
            // on the router through ZteClient.
            if (dev.isZte) {
                // الراوتر الرئيسي: بنقرا قواعده قبل القطع وبعده ونعرض اللي اتخزن.
                a?.busy("الوركر سجّل القاعدة — بينفّذها من الراوتر دلوقتي...")
                // Network-bound work on a worker thread: read the rules, cut, read again. The
                // order lets the before and after snapshots bracket the write.
                Thread {
                    // Takes the list part of the pair whether or not the read succeeded.
                    val before = rulesJson(ZteClient.rulesNow(act).second)
                    val (ok, msg) = ZteClient.cut(act, dev.mac)
                    val after = rulesJson(ZteClient.rulesNow(act).second)
                    // نبعت المقارنة قبل/بعد للسيرفر
                    val reportBody = JSONObject()
                        .put("action", "cut").put("mac", dev.mac)
                        .put("before", before).put("after", after).put("raw", msg)
                    // Sends the comparison to the server. The reply is ignored, and the UI result
                    // depends only on ZteClient.cut.
                    Net.post(act, "/api/zte/rules", reportBody) { }
                    Net.onMain(BlockAttempt(ok to msg, a, this@DeviceScreen))
                }.start()
            } else {
                // باقي الأجهزة: السيرفر بيرجع هل القطع اتأكد ولا لأ.
                val verified = j.optBoolean("verified", false)
                val state = j.optString("state", "")
                val reason = j.optString("reason", "")
                // The outcome order is verified, then an explicit failed state, then anything
                // else, which is shown as sent but unconfirmed.
                when {
                    verified -> { a?.ok("الراوتر أكد: الجهاز متقطع"); noteAttempt("الراوتر أكد القطع") }
                    state == "failed" -> { a?.fail(reason.ifEmpty { "الراوتر رفض الكتابة" }); noteAttempt("فشل: $reason") }
                    else -> {
                        val msg = "اتبعث — مش متأكد: ${reason.ifEmpty { "مفيش تأكيد من الراوتر" }}"
                        a?.note(msg); noteAttempt(msg)
                    }
                }
                refresh()
            }
        }
    }

    /**
     * Mirrors block(): first the server request, then, for the router device, a before, restore
     * and after cycle run on a worker thread.
     */
    private fun unblock(a: Ui.Action? = null) {
        a?.busy("بيرجّع النت...")
        val body = JSONObject().put("source", dev.source).put("mac", dev.mac)
        Net.post(act, "/api/unblock", body) { r ->
            noteJson(r.body)
            if (!r.ok) {
                a?.fail(r.err())
                noteAttempt("فشل: ${r.err()}")
                return@post
            }
            // The router path redraws only the rules box. dev keeps its old state until the next
            // refresh().
            if (dev.isZte) {
                Thread {
                    val before = rulesJson(ZteClient.rulesNow(act).second)
                    val (ok, msg) = ZteClient.restore(act, dev.mac)
                    val after = rulesJson(ZteClient.rulesNow(act).second)
                    val reportBody = JSONObject()
                        .put("action", "uncut").put("mac", dev.mac)
                        .put("before", before).put("after", after).put("raw", msg)
                    Net.post(act, "/api/zte/rules", reportBody) { }
                    Net.onMain {
                        if (ok) { a?.ok(msg); noteAttempt("شلنا القاعدة وقرأنا الراوتر بعد الشيل") }
                        else { a?.fail(msg); noteAttempt("فشل الشيل: $msg") }
                        loadRules("بعد الشيل")
                    }
                }.start()
            } else {
                // Other devices get no confirmation check. The screen just reloads from the
                // server.
                Ui.toast(act, "رجّع النت")
                refresh()
            }
        }
    }

    /**
     * Always sends all seven days with the given start and end minutes. The label is the same
     * times as HH:MM text, for example "22:00-07:00".
     */
    private fun addSchedule(dowMask: Int, start: Int, end: Int) {
        val body = JSONObject()
            .put("source", dev.source).put("mac", dev.mac)
            .put("kind", "schedule").put("days", "0,1,2,3,4,5,6")
            .put("start_min", start).put("end_min", end)
            .put("label", "${hhmm(start)}-${hhmm(end)}")
        addRule(body)
    }

    /**
     * The end picker opens only after a start is chosen, and cancelling the first dialog adds
     * nothing. For example, 21:30 then 06:15 sends 1290 and 375.
     */
    private fun customSchedule() {
        TimePickerDialog(act, { _, h1, m1 ->
            TimePickerDialog(act, { _, h2, m2 -> addSchedule(0, h1 * 60 + m1, h2 * 60 + m2) }, 7, 0, true).show()
        }, 22, 0, true).show()
    }

    /**
     * On success the new rule appears after refresh() reloads the rules list.
     */
    internal fun addRule(body: JSONObject) {
        Net.post(act, "/api/rules", body) { r ->
            if (r.ok) { Ui.toast(act, "اتضافت"); refresh() } else Ui.toast(act, "فشل: ${r.err()}")
        }
    }

    /**
     * The rule id is passed as a query parameter. Success triggers refresh(), which redraws
     * without that rule.
     */
    private fun deleteRule(id: String) {
        Net.delete(act, "/api/rules?id=$id") { r ->
            if (r.ok) { Ui.toast(act, "اتحذفت"); refresh() } else Ui.toast(act, "فشل: ${r.err()}")
        }
    }
}
