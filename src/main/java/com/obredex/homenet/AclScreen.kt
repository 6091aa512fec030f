/*
 * Shows and edits the router's WiFi MAC allow-list for one SSID, and keeps a local list of paused
 * entries. Each router call runs on a background thread and hands its result back through
 * Net.onMain, which updates this screen's fields and calls render to rebuild the whole view. The
 * busy flag gates every action: it is set before a change starts and cleared when the result
 * arrives, and every button is disabled while it is true. After each change, load re-reads the
 * router, so the rows show what the router holds rather than a local guess. Paused entries live in
 * Store under "acl_off"; restore moves them back to the router.
 */
package com.obredex.homenet

import android.app.AlertDialog
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * "المسموح لهم بالاتصال" — the WiFi MAC allow-list of the main SSID. The toggle turns
 * the list on/off; when on, only the devices listed here can join.
 *
 * Every change re-reads the router afterwards. Pausing removes the entry from the
 * router and keeps its name+MAC locally, so "رجّع" puts it back with the same name.
 */
class AclScreen(act: MainActivity) : Screen(act) {

    override val title = "المسموح لهم بالاتصال"
    override fun refresh() = load()

    private lateinit var body: LinearLayout
    /**
     * Null until a read succeeds, and reset to null by a failed read; while null, renderInner
     * shows only err and a retry button.
     */
    private var state: ZteClient.AclState? = null
    /**
     * Starts as the loading text so that the first render, before any read returns, shows it.
     */
    private var err = "بقرا من الراوتر…"
    private var busy = false
    private var lastMsg = ""          // last op result, shown above the rows
    /**
     * Three-valued: null while an operation is pending (muted colour), true shows lastMsg in
     * green, false in red.
     */
    private var lastOk: Boolean? = null

    override fun build(): View {
        val scroll = ScrollView(act)
        body = Ui.screenBg(act)
        body.setPadding(Ui.dp(act, 14f), Ui.dp(act, 14f), Ui.dp(act, 14f), Ui.dp(act, 14f))
        scroll.addView(body)
        render()
        return scroll
    }

    private fun load() {
        // Only err is reset here, so existing rows stay on screen until the new read replaces
        // state.
        err = "بقرا من الراوتر…"
        render()
        Thread {
            val r = ZteClient.aclRead(act)
            // r.first is the AclState or null; r.second is the error text, kept only when the read
            // failed.
            Net.onMain { state = r.first; err = if (r.first == null) r.second else ""; render() }
        }.start()
    }

    /**
     * Unknown interface ids are shown raw.
     */
    private fun ssidLabel(iface: String) = when (iface) {
        "DEV.WIFI.AP1" -> "SSID1 (2.4 جيجا)"
        "DEV.WIFI.AP2" -> "SSID2"
        "DEV.WIFI.AP5" -> "SSID5"
        "DEV.WIFI.AP6" -> "SSID6"
        else -> iface
    }

    /** iface + alias of the single SSID this toggle acts on (SSID1 if present, else the first configured). */
    private fun mainSsid(): Pair<String, String> {
        val p = state?.policy ?: emptyMap()
        // If SSID1 is absent, the first policy key picks the interface. For keys {"SSID5"} this
        // gives "DEV.WIFI.AP5". With no keys it falls back to AP1.
        val id = if (p.containsKey("SSID1")) "DEV.WIFI.AP1"
        else p.keys.firstOrNull()?.let { "DEV.WIFI.AP" + it.removePrefix("SSID") } ?: "DEV.WIFI.AP1"
        // The alias is the first policy key that is a prefix of the label. For AP1 the label
        // "SSID1 (2.4 جيجا)" starts with "SSID1", so the key is "SSID1". If nothing matches, it
        // falls back to "SSID1".
        val alias = p.keys.firstOrNull { ssidLabel(id).startsWith(it) } ?: "SSID1"
        return id to alias
    }

    private fun render() {
        // refresh can call load before build has created body, so rendering is skipped until then.
        if (!::body.isInitialized) return
        // Keep the reader's place: renderInner() wipes every child view, so the
        // scroll position is restored afterwards.
        val sv = body.parent as? ScrollView
        val y = sv?.scrollY ?: 0
        renderInner()
        // Posted so the scroll runs after the new children are laid out, when the old offset is
        // reachable again.
        sv?.post { sv.scrollTo(0, y) }
    }

    private fun renderInner() {
        body.removeAllViews()
        val st = state
        if (st == null) {
            body.addView(Ui.card(act).apply {
                addView(Ui.txt(act, err, 13f, Ui.MUTED))
                addView(Ui.spaced(act, Ui.soft(act, "جرّب تاني") { load() }.apply { isEnabled = !busy }, 10f))
            })
            return
        }

        val (iface, alias) = mainSsid()
        // The list counts as on only when this alias's policy equals "Allow", ignoring case; a
        // missing alias counts as off.
        val on = st.policy[alias]?.equals("Allow", true) == true
        // List state and toggle come first.
        body.addView(Ui.card(act).apply {
            addView(Ui.cardHead(act, "قايمة المسموح لهم — ${ssidLabel(iface)}",
                if (on) "شغالة: أي جهاز مش في القايمة مش هيعرف يتصل"
                else "مقفولة: كل الأجهزة بتتصل عادي"))
            addView(Ui.spaced(act, Ui.txt(act,
                if (on) "الحالة: شغالة ✓" else "الحالة: مقفولة",
                14f, if (on) Ui.GREEN else Ui.AMBER), 8f))
            // Last operation result.
            if (lastMsg.isNotEmpty())
                addView(Ui.spaced(act, Ui.txt(act, lastMsg, 13f,
                    if (lastOk == true) Ui.GREEN else if (lastOk == false) Ui.RED else Ui.MUTED, true), 8f))
            // Other SSIDs are shown read-only.
            val others = st.policy.filterKeys { it != alias }
            // Policies of the other aliases are listed as text only, with no controls.
            if (others.isNotEmpty())
                addView(Ui.spaced(act, Ui.txt(act,
                    "باقي الشبكات: " + others.entries.joinToString(" • ") { (k, v) ->
                        "$k ${if (v.equals("Allow", true)) "شغالة" else "مقفولة"}"
                    }, 12f, Ui.MUTED), 6f))
            // Turning the list off gets a soft button. Turning it on gets a red one, because it
            // can cut off every unlisted device.
            addView(Ui.spaced(act, (if (on)
                Ui.soft(act, "اقفل القايمة (كل الأجهزة هتتصل)") { confirmPolicy(iface, alias, false) }
            else Ui.btn(act, "شغّل القايمة", Ui.RED, Color.WHITE) {
                confirmPolicy(iface, alias, true)
            }).apply { isEnabled = !busy }, 12f))
        })

        // ── allowed devices ──
        val mine = st.entries.filter { it.iface == iface }
        // Only entries on the main SSID's interface are counted and listed.
        body.addView(Ui.sectionTitle(act, "المسموح لهم (${Fmt.num(mine.size)})"))
        // An empty list is flagged because enabling it then would admit no device.
        if (mine.isEmpty()) body.addView(Ui.empty(act, "مفيش أجهزة في القايمة",
            "لو شغّلت القايمة وهي فاضية، مفيش جهاز هيتصل."))
        for (e in mine) {
            body.addView(Ui.spaced(act, Ui.card(act, 14f).apply {
                addView(Ui.txt(act, e.name.ifBlank { "بدون اسم" }, 15f, Ui.TEXT, true))
                addView(Ui.spaced(act, Ui.txt(act, e.mac, 13f, Ui.MUTED), 4f))
                addView(Ui.spaced(act, Ui.soft(act, "تعديل") { editDialog(e) }.apply { isEnabled = !busy }, 10f))
                addView(Ui.spaced(act, Ui.soft(act, "إيقاف") { confirmDisable(e) }.apply { isEnabled = !busy }, 6f))
                addView(Ui.spaced(act, Ui.soft(act, "حذف") { confirmDelete(e) }.apply { isEnabled = !busy }, 6f))
            }, 8f))
        }

        // ── paused ──
        val off = offList()
        // Each paused triple is (mac, name, iface); the row prints the name, then the MAC.
        if (off.isNotEmpty()) {
            body.addView(Ui.sectionTitle(act, "موقوفة مؤقتاً (${Fmt.num(off.size)})"))
            body.addView(Ui.spaced(act, Ui.card(act).apply {
                addView(Ui.txt(act, "دي أجهزة شيلناها من القايمة عشان تتقطع، والاسم محفوظ هنا. «رجّع» بيرجّعها بنفس الاسم.", 12f, Ui.MUTED))
                for (o in off) {
                    addView(Ui.spaced(act, Ui.txt(act, o.second + "  " + o.first, 13f, Ui.TEXT), 8f))
                    // The stored iface is used on restore, not the current main SSID.
                    addView(Ui.spaced(act, Ui.soft(act, "رجّع") { restore(o) }.apply { isEnabled = !busy }, 6f))
                }
            }, 8f))
        }

        // ── add by MAC ──
        body.addView(Ui.sectionTitle(act, "ضيف جهاز"))
        body.addView(Ui.spaced(act, Ui.card(act).apply {
            addView(Ui.txt(act, "الماك بتلاقيه في إعدادات الواي فاي في الجهاز، أو من قايمة أجهزة الشبكة.", 12f, Ui.MUTED))
            val macBox = box("الماك — aa:bb:cc:dd:ee:ff", InputType.TYPE_CLASS_TEXT)
            val nameBox = box("اسم الجهاز (اختياري)", InputType.TYPE_CLASS_TEXT)
            addView(Ui.spaced(act, macBox, 10f))
            addView(Ui.spaced(act, nameBox, 8f))
            addView(Ui.spaced(act, Ui.btn(act, "ضيف للقايمة", Ui.PRIMARY, Color.WHITE) {
                // Both fields are trimmed and passed as typed; any MAC check is left to
                // ZteClient.aclAdd.
                confirmAdd(iface, macBox.text.toString().trim(), nameBox.text.toString().trim())
            }.apply { isEnabled = !busy }, 12f))
        }, 8f))
        // Bottom spacer.
        body.addView(View(act).apply {
            // An invisible 1 px by 24 dp view adds space below the last card.
            layoutParams = LinearLayout.LayoutParams(1, Ui.dp(act, 24f))
        })
    }

    private fun box(hint: String, input: Int) = EditText(act).apply {
        this.hint = hint; textSize = 15f; inputType = input
        background = Ui.round(act, Ui.CARD, 10f, Ui.LINE)
        setPadding(Ui.dp(act, 10f), Ui.dp(act, 10f), Ui.dp(act, 10f), Ui.dp(act, 10f))
    }

    /**
     * The action runs only from the positive button; cancelling does nothing.
     */
    private fun dialog(title: String, message: String, ok: String, danger: Boolean, run: () -> Unit) {
        AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle(title).setMessage(message)
            .setPositiveButton(ok) { _, _ -> run() }
            .setNegativeButton("إلغاء", null).show()
    }

    private fun confirmAdd(iface: String, mac: String, name: String) {
        // busy is checked here and again in run, because the dialog can be answered after another
        // operation has started.
        if (busy) return
        dialog("نضيف $mac للقايمة؟",
            "هيتضاف كجهاز مسموح له على ${ssidLabel(iface)}. مفيش جهاز تاني هيتأثر.",
            "ضيف", false) { run("اتضاف $mac") { ZteClient.aclAdd(act, mac, name, iface) } }
    }

    private fun confirmPolicy(iface: String, alias: String, on: Boolean) {
        if (busy) return
        if (on) {
            // The count of listed devices is quoted in the warning, so the user sees how few will
            // still connect.
            val n = state?.entries?.count { it.iface == iface } ?: 0
            dialog("تشغيل قايمة المسموح لهم؟",
                "بعد التشغيل، أي جهاز مش مكتوب في القايمة مش هيعرف يتصل بالواي فاي. حالياً في القايمة " +
                    "${Fmt.num(n)} جهاز بس — أي جهاز تاني (تليفون، تابلت، تلفزيون) هيقطع لحد ما تضيفه.\n\n" +
                    "متحوّلهاش غير وانت متأكد إن كل الأجهزة اللي بتستخدمها مكتوبة.",
                "شغّلها", true) { run("القايمة اتشغلت") { ZteClient.aclSetPolicy(act, iface, alias, true) } }
        } else {
            dialog("تقفل قايمة المسموح لهم؟",
                "بعد القفل، أي جهاز يعرف باسورد الواي فاي هيتصل، حتى لو مش في القايمة.",
                "اقفلها", false) { run("القايمة اتقفلت") { ZteClient.aclSetPolicy(act, iface, alias, false) } }
        }
    }

    private fun confirmDisable(e: ZteClient.AclEntry) {
        if (busy) return
        dialog("نوقف ${e.name.ifBlank { e.mac }}؟",
            "هيتشال من قايمة الراوتر، فمش هيعرف يتصل بالواي فاي طول ما هو موقوف. الاسم بيتحفظ هنا وزرار «رجّع» بيرجّعه.",
            "أوقف", true) { disable(e) }
    }

    /**
     * This does not go through run, because a success must also record the entry locally before
     * load, and no notice is posted.
     */
    private fun disable(e: ZteClient.AclEntry) {
        if (busy) return
        busy = true; lastOk = null; lastMsg = "بوقف ${e.name.ifBlank { e.mac }}…"; render()
        Thread {
            val r = ZteClient.aclDelete(act, e)
            Net.onMain {
                busy = false
                // The entry is saved locally only if the router removed it, so a failed delete
                // leaves nothing in the paused list.
                if (r.first) addOff(e)
                lastOk = r.first
                lastMsg = if (r.first) "اتوقف ${e.name.ifBlank { e.mac }} — بقرا القايمة من جديد" else r.second
                load()
            }
        }.start()
    }

    /**
     * Unlike disable, this goes through run, so nothing is kept locally and the device must be
     * re-added by MAC.
     */
    private fun confirmDelete(e: ZteClient.AclEntry) {
        if (busy) return
        dialog("نحذف ${e.name.ifBlank { e.mac }} نهائي؟",
            "هيتشال من القايمة ومش هيتسجل في التطبيق. لو عايز ترجّعه، هتضيفه من الأول بالماك.",
            "احذف", true) { run("اتحذف ${e.mac}") { ZteClient.aclDelete(act, e) } }
    }

    /** Edit an entry's name and MAC. */
    private fun editDialog(e: ZteClient.AclEntry) {
        if (busy) return
        val wrap = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(act, 16f), Ui.dp(act, 16f), Ui.dp(act, 16f), Ui.dp(act, 16f))
        }
        val nameBox = box("اسم الجهاز", InputType.TYPE_CLASS_TEXT).apply { setText(e.name) }
        val macBox = box("الماك", InputType.TYPE_CLASS_TEXT).apply { setText(e.mac) }
        wrap.addView(nameBox); wrap.addView(Ui.spaced(act, macBox, 8f))
        AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("تعديل السطر").setView(wrap)
            .setPositiveButton("احفظ") { _, _ ->
                val nm = nameBox.text.toString().trim(); val mac = macBox.text.toString().trim()
                // The entry keeps its id and iface; only the name and MAC are sent as new values.
                run("اتعدّل ${e.mac} → $mac") { ZteClient.aclUpdate(act, e.id, mac, nm, e.iface) }
            }
            .setNegativeButton("إلغاء", null).show()
    }

    /** Run one ACL change in the background, then re-read the list from the router. */
    private fun run(label: String, block: () -> Pair<Boolean, String>) {
        if (busy) return
        // render is called at once so every button greys out before the thread starts.
        busy = true; lastOk = null; lastMsg = "بنفّذ على الراوتر…"; render()
        Thread {
            val r = block()
            Net.onMain {
                busy = false
                lastOk = r.first
                lastMsg = if (r.first) "$label — الراوتر نفّذ، بقرا القايمة من جديد" else r.second
                // A notice is added only for changes the router accepted.
                if (r.first) Notices.add(act, Notices.IMP, "تغيير في قايمة المسموح لهم", label)
                if (!r.first) err = r.second
                // The list is re-read whether the change succeeded or failed.
                load()
            }
        }.start()
    }

    // ---- paused-list persistence -------------------------------------

    /** Paused entries, stored as "mac|name|iface" joined by ';'; malformed parts are skipped. */
    private fun offList(): List<Triple<String, String, String>> =
        Store.get(act, "acl_off", "").split(";").mapNotNull {
            // With an empty store, split yields a single empty string; it has one part, not three,
            // so the result is an empty list.
            val p = it.split("|"); if (p.size != 3 || p[0].isEmpty()) null else Triple(p[0], p[1], p[2])
        }

    private fun saveOff(list: List<Triple<String, String, String>>) =
        Store.put(act, "acl_off", list.joinToString(";") { "${it.first}|${it.second}|${it.third}" })

    private fun addOff(e: ZteClient.AclEntry) {
        // Any earlier entry with the same MAC is dropped first, so each MAC is stored once, with
        // the newest copy last. The separators in a router name become spaces, so the record reads back.
        saveOff(offList().filter { it.first != e.mac } + Triple(e.mac, e.name.replace('|', ' ').replace(';', ' ').ifBlank { "جهاز" }, e.iface))
    }

    private fun restore(o: Triple<String, String, String>) {
        if (busy) return
        dialog("نرجّع ${o.second}؟", "هيتضاف تاني لقايمة المسموح لهم على الراوتر.", "رجّع", false) {
            // busy is set inside the confirm callback rather than through run, because a success
            // must also remove the local entry; a change started since the dialog opened wins.
            if (busy) return@dialog
            busy = true; lastOk = null; lastMsg = "برجّع ${o.second}…"; render()
            Thread {
                val r = ZteClient.aclAdd(act, o.first, o.second, o.third)
                Net.onMain {
                    busy = false; lastOk = r.first
                    // The entry leaves the paused list only when the router accepted the add; on
                    // failure it stays, so «رجّع» can be tried again.
                    if (r.first) { saveOff(offList().filter { it.first != o.first }); lastMsg = "رجع ${o.second} للقايمة" }
                    else lastMsg = r.second
                    load()
                }
            }.start()
        }
    }
}
