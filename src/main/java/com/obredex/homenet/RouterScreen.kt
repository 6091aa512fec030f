/*
 * The main router's own settings through ZteClient: its Wi-Fi radios, the guest network, a reboot,
 * and sites blocked as parental rules. refresh() reads all of it on a worker thread; each change
 * runs on a worker thread too, shows the router's answer at the top, then reads everything again.
 */
package com.obredex.homenet

import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView

class RouterScreen(act: MainActivity) : Screen(act) {

    override val title get() = "الراوتر"

    /**
     * Stays null until build() runs; render() returns early while it is null, so a refresh()
     * before build() only updates the fields.
     */
    private var body: LinearLayout? = null
    /**
     * radios, guest and sites hold the last read; refresh() replaces all three together, with
     * empty values when the session or the read fails.
     */
    private var radios: List<ZteClient.Radio> = emptyList()
    private var guest = ""
    private var sites: List<ZteClient.ParentRule> = emptyList()
    /**
     * Starts as the reading message, so the first render shows it before any read has finished; it
     * is emptied after a successful read.
     */
    private var err = "بقرا من الراوتر…"
    /**
     * Set while one change runs: change() ignores further taps until the answer comes back, and
     * render() shows the pending message muted meanwhile.
     */
    private var busy = false
    /**
     * lastMsg and lastOk are not touched by refresh(), so the router's answer stays at the top
     * after the re-read: green when ok, red when not.
     */
    private var lastMsg = ""
    private var lastOk = true

    /**
     * render() runs straight away, so the screen is filled from the current fields before any read
     * returns.
     */
    override fun build(): View {
        val scroll = ScrollView(act)
        val b = Ui.screenBg(act)
        body = b
        val p = Ui.dp(act, 14f)
        b.setPadding(p, p, p, p)
        scroll.addView(b)
        render()
        return scroll
    }

    override fun refresh() {
        // err is set and drawn first, so the reading message is on screen for the whole time the
        // worker thread runs.
        err = "بقرا من الراوتر…"; render()
        Thread {
            // When no session comes back, e (the reason) becomes the shown error and the lists
            // stay empty.
            val (s, e) = ZteClient.session(act)
            var why = e
            var r = emptyList<ZteClient.Radio>(); var g = ""; var rules = emptyList<ZteClient.ParentRule>()
            // Any exception drops the cached session through ZteClient.drop() and shows its
            // message, or a fixed text when it has none.
            if (s != null) try {
                // guestState is called with the activity, not the session; only the second part of
                // its answer, the text, is kept.
                r = ZteClient.radios(s); g = ZteClient.guestState(act).second
                // Only rules whose name ends in "-sites" are listed; for example, "kid-sites" is
                // shown and "kid" is not.
                rules = ZteClient.parentalRules(s).second.filter { it.name.endsWith("-sites") }
                why = ""
            } catch (x: Exception) { ZteClient.drop(); why = x.message ?: "مش قادر أقرا من الراوتر" }
            // All four fields are set in one callback given to Net.onMain, then the screen is
            // redrawn once.
            Net.onMain { radios = r; guest = g; sites = rules; err = why; render() }
        }.start()
    }

    /** One change on the router; its answer shows at the top, then everything is read again. */
    private fun change(block: () -> Pair<Boolean, String>) {
        if (busy) return
        // lastOk is reset here so the previous answer's colour doesn't carry over; while busy,
        // render() uses the muted colour anyway.
        busy = true; lastOk = true; lastMsg = "بنفّذ على الراوتر…"; render()
        Thread {
            // The block runs on the worker thread and returns (ok, message) from the router call.
            val r = block()
            // busy is cleared before refresh(), so the buttons act again, and the re-read shows
            // the router's state after the change.
            Net.onMain { busy = false; lastOk = r.first; lastMsg = r.second; refresh() }
        }.start()
    }

    private fun box(hint: String) = EditText(act).apply {
        this.hint = hint; textSize = 15f
        background = Ui.round(act, Ui.CARD, 10f, Ui.LINE)
        setPadding(Ui.dp(act, 10f), Ui.dp(act, 10f), Ui.dp(act, 10f), Ui.dp(act, 10f))
    }

    /**
     * Rebuilds the whole body from the fields on every call, so the MAC and site boxes are new
     * views each time and earlier typed text is not carried over.
     */
    private fun render() {
        val b = body ?: return
        b.removeAllViews()
        // The top card appears only once a change has produced a message.
        if (lastMsg.isNotEmpty()) b.addView(Ui.card(act).apply {
            addView(Ui.txt(act, lastMsg, 13f, if (busy) Ui.MUTED else if (lastOk) Ui.GREEN else Ui.RED, true))
        })
        if (err.isNotEmpty()) b.addView(Ui.spaced(act, Ui.txt(act, err, 13f, Ui.MUTED), 8f))

        b.addView(Ui.sectionTitle(act, "الواي فاي"))
        b.addView(Ui.card(act).apply {
            if (radios.isEmpty()) addView(Ui.txt(act, "مش معروف", 14f, Ui.MUTED))
            // Each radio's line comes from RadioTextFormatter: green when on, amber otherwise.
            for (r in radios) addView(Ui.spaced(act, Ui.txt(act, RadioTextFormatter(r).toString(), 14f,
                if (r.on) Ui.GREEN else Ui.AMBER, true), 4f))
            addView(Ui.spaced(act, Ui.soft(act, "شغّل الواي فاي") { change { ZteClient.wifi(act, true) } }, 10f))
            addView(Ui.spaced(act, Ui.soft(act, "اقفل الواي فاي") { change { ZteClient.wifi(act, false) } }, 6f))
        })

        b.addView(Ui.sectionTitle(act, "شبكة الضيافة"))
        b.addView(Ui.card(act).apply {
            addView(Ui.txt(act, guest.ifEmpty { "مش معروف" }, 14f, Ui.TEXT))
            addView(Ui.spaced(act, Ui.soft(act, "افتح شبكة الضيافة") { change { ZteClient.guestWifi(act, true) } }, 10f))
            addView(Ui.spaced(act, Ui.soft(act, "اقفل شبكة الضيافة") { change { ZteClient.guestWifi(act, false) } }, 6f))
        })

        b.addView(Ui.sectionTitle(act, "منع مواقع"))
        b.addView(Ui.card(act).apply {
            // A rule is shown by its MAC; any enabled value other than the string "1" adds the
            // stopped mark.
            for (r in sites) addView(Ui.spaced(act, Ui.txt(act,
                r.mac + (if (r.enabled == "1") "" else " (موقوفة)"), 13f, Ui.TEXT), 4f))
            val mac = box("الماك — aa:bb:cc:dd:ee:ff")
            val urls = box("المواقع، كل موقع في سطر (لحد 5)")
            addView(Ui.spaced(act, mac, 10f))
            addView(Ui.spaced(act, urls, 8f))
            addView(Ui.spaced(act, Ui.btn(act, "امنع المواقع دي", Ui.PRIMARY, Color.WHITE) {
                // Both boxes are read at tap time, not when the screen is built.
                val m = mac.text.toString().trim()
                // Split on newlines and commas, with no trimming here; for example, "a.com,b.com"
                // gives ["a.com", "b.com"], passed as they are to cutSites.
                val list = urls.text.toString().split('\n', ',')
                change { ZteClient.cutSites(act, m, list, false) }
            }, 10f))
        })

        b.addView(Ui.sectionTitle(act, "الراوتر"))
        b.addView(Ui.spaced(act, Ui.soft(act, "المسموح لهم على واي فاي البيت") { act.push(WhitelistScreen(act)) }, 4f))
        b.addView(Ui.spaced(act, Ui.btn(act, "إعادة تشغيل الراوتر", Ui.RED, Color.WHITE) {
            // The reboot runs only from the dialog's positive button; the negative button has no
            // listener and just closes the dialog.
            AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("نعيد تشغيل الراوتر؟")
                .setMessage("النت هيقطع عن كل الأجهزة لحد ما الراوتر يرجع، في حدود 5 دقايق.")
                .setPositiveButton("أعد التشغيل") { _, _ -> change { ZteClient.reboot(act) } }
                .setNegativeButton("إلغاء", null).show()
        }, 8f))
    }
}
