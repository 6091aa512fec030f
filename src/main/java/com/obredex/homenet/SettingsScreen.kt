/*
 * Builds the settings screen as one long scrolling column of cards and rebuilds the whole column
 * on each render. build creates the column once. render and refresh then clear and refill it
 * through renderInner, and most toggles call render again so their labels match the newly stored
 * value. The screen reads and writes local settings through Store, and talks to the server with
 * Net calls whose callbacks update the on-screen text. The router probes, the audit export and the
 * password trial run on plain background threads and hop back to the main thread before touching
 * views. The backup helpers share the backupBox field, which is valid only after renderInner has
 * run at least once.
 */
package com.obredex.homenet

import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference

/**
 * شاشة الإعدادات: السيرفر، الراوتر، القفل، التنبيهات، والنسخ الاحتياطية.
 */
class SettingsScreen(act: MainActivity) : Screen(act) {

    override val title = "الإعدادات"

    /**
     * Creates the column and wraps it in a ScrollView but adds no rows. The rows appear only when
     * refresh or render fills the column, so render's parent lookup always finds this ScrollView.
     */
    override fun build(): View {
        val scroll = ScrollView(act)
        body = Ui.screenBg(act).apply {
            val p = Ui.dp(act, 14f); setPadding(p, p, p, p)
        }
        scroll.addView(body)
        return scroll
    }
    /**
     * The screen has no state of its own beyond the stored settings, so a refresh is a full
     * rebuild.
     */
    override fun refresh() { render() }

    /**
     * Assigned once in build. render and renderInner check isInitialized first, so a refresh that
     * comes before build is a no-op rather than a crash.
     */
    private lateinit var body: LinearLayout
    /**
     * Reassigned on every renderInner pass. The save button's callbacks write to the instance
     * created in the same pass.
     */
    private lateinit var status: TextView
    /**
     * Shared by backup, loadLocal, shareBackup and restore. It is replaced on every rebuild, so
     * any pasted text is lost when render runs.
     */
    internal lateinit var backupBox: EditText

    /** بيدوّر على الأصوات اللي على الجهاز ويفتح مختار. */
    private fun pickSound() {
        // Each entry pairs the display title with the ringtone URI string. Only the URI is
        // persisted; the title is used for the picker row and the confirmation toast.
        val options = mutableListOf<Pair<String, String>>() // (اسم, uri)
        val types = intArrayOf(
            RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION
        )
        // A fresh RingtoneManager is used per type. An exception from one type is swallowed, so
        // the sounds already collected from the other types stay in the list.
        for (t in types) {
            try {
                val m = RingtoneManager(act); m.setType(t)
                val c = m.cursor
                for (i in 0 until c.count) {
                    c.moveToPosition(i)
                    val uri = m.getRingtoneUri(i)
                    // Rows with a null URI are skipped, so names and options stay index-aligned
                    // for the dialog callback below.
                    if (uri != null) options.add(c.getString(RingtoneManager.TITLE_COLUMN_INDEX) to uri.toString())
                }
            } catch (_: Exception) {}
        }
        // Returning here means the stored sound is left unchanged when the device offers nothing
        // to pick.
        if (options.isEmpty()) { Ui.toast(act, "مفيش أصوات متاحة على الجهاز"); return }
        val names = options.map { it.first }.toTypedArray()
        android.app.AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("اختار صوت التنبيه")
            .setItems(names) { _, which ->
                Store.put(act, "alert_sound", options[which].second)
                Ui.toast(act, "اتحفظ: " + options[which].first)
                // تنبيه تجريبي للمعاينة
                Notifier.postLoud(act, "تجربة تنبيه", "ده الصوت الجديد", 1999)
                // Rebuilds the screen so the sound card shows the new title in place of the old
                // one.
                render()
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    /** بيعيد رسم الشاشة ويحافظ على مكان السكرول. */
    fun render() {
        if (!::body.isInitialized) return
        val sc = body.parent as? ScrollView
        // The offset is captured before the rows are removed. A rebuild would otherwise leave the
        // user at the top of the screen after every toggle.
        val keep = sc?.scrollY ?: 0
        // Throwable rather than Exception is caught, so even an Error thrown while building one
        // row is saved and shown as a single crash card instead of taking the screen down.
        try { renderInner() } catch (t: Throwable) {
            // لو فيه صف عطلان، ما تخليش الشاشة كلها توقف
            Crash.save(act, "شاشة الإعدادات", t)
            body.removeAllViews()
            body.addView(Crash.card(act, "الإعدادات", t))
        }
        // Posted rather than applied at once, because the new children have not been laid out yet.
        // An immediate scrollTo would be clamped against the empty height.
        if (sc != null) sc.post { sc.scrollTo(0, keep) }
    }

    private fun renderInner() {
        if (!::body.isInitialized) return
        // Every row, listener and field below is recreated. Local variables captured by the click
        // lambdas belong to this pass only.
        body.removeAllViews()

        var ver = ""
        // If the package lookup fails, ver stays empty and the line still shows the version code.
        // The about card uses version(), which falls back to "1.0" instead.
        try { ver = act.packageManager.getPackageInfo(act.packageName, 0).versionName ?: "" } catch (_: Exception) {}
        body.addView(
            Ui.txt(
                act,
                "الإصدار $ver (${Fresh.versionCode(act)})",
                13f,
                Ui.MUTED
            )
        )

        // آخر خطأ اتسجل — يتقري صح ويتقدر ينحذف من غير ما يقفل الشاشة.
        val lastErr = Crash.last(act)
        if (lastErr.isNotEmpty()) {
            val ec = Ui.card(act)
            ec.addView(Ui.txt(act, "آخر خطأ", 18f, Ui.RED, true))
            // Only the first four lines are displayed, to keep the card short. The copy button
            // still hands over the full lastErr text.
            val clipped = lastErr.lines().take(4).joinToString("\n")
            ec.addView(Ui.spaced(act, Ui.txt(act, clipped, 13f, Ui.TEXT, true), 8f))
            // «ابعتلي الخطأ» بينسخ الخطأ، و«امسحه» بيمسحه.
            val rowBtns = Ui.row(act)
            rowBtns.addView(
                Ui.btn(act, "ابعتلي الخطأ", 0xFFFEF2F2.toInt(), Ui.RED) {
                    Crash.copy(act, lastErr)
                    Ui.toast(act, "اتنسخ — ابعته زي ما هو")
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            )
            rowBtns.addView(
                View(act), LinearLayout.LayoutParams(Ui.dp(act, 8f), 1)
            )
            rowBtns.addView(
                Ui.btn(act, "امسحه", Color.WHITE, Ui.PRIMARY) {
                    // Clearing is followed by render so that the card disappears. Crash.last
                    // should then return empty and skip this block.
                    Crash.clear(act); render()
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            )
            ec.addView(Ui.spaced(act, rowBtns, 10f))
            body.addView(Ui.spaced(act, ec, 4f))
        }

        body.addView(Ui.sectionTitle(act, "الاتصال بالسيرفر"))
        val conn = Ui.card(act)
        conn.addView(Ui.txt(act, "عنوان السيرفر", 14f, Ui.MUTED))
        val server = EditText(act).apply {
            // Pre-filled with the stored server so that an unchanged save keeps it. The token
            // field is left blank on purpose.
            setText(Store.server(act)); textSize = 14f; setTextColor(Ui.TEXT)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            background = Ui.round(act, Ui.CARD, 10f, Ui.LINE)
            setPadding(Ui.dp(act, 10f), Ui.dp(act, 10f), Ui.dp(act, 10f), Ui.dp(act, 10f))
        }
        conn.addView(Ui.spaced(act, server, 4f))
        conn.addView(
            Ui.spaced(
                act, Ui.txt(act, "التوكن (سيبه فاضي لو مش عايز تغيره)", 14f, Ui.MUTED), 10f
            )
        )
        val token = EditText(act).apply {
            setHint("التوكن الحالي محفوظ"); textSize = 14f; setTextColor(Ui.TEXT)
            setHintTextColor(Ui.MUTED)
            background = Ui.round(act, Ui.CARD, 10f, Ui.LINE)
            setPadding(Ui.dp(act, 10f), Ui.dp(act, 10f), Ui.dp(act, 10f), Ui.dp(act, 10f))
        }
        conn.addView(Ui.spaced(act, token, 4f))
        status = Ui.txt(act, "", 14f, Ui.MUTED)
        val save = Ui.btn(act, "حفظ واختبار", Ui.PRIMARY, Color.WHITE) {}
        val saveA = Ui.adopt(save, status)
        save.setOnClickListener {
            // While the adopted button reports isRunning, extra taps are ignored, so one health
            // request is in flight at a time.
            if (saveA.isRunning) return@setOnClickListener
            Store.put(act, "server", server.text.toString().trim().trimEnd('/'))
            val t = token.text.toString().trim()
            // An empty token box keeps the saved secret. Only a non-empty entry overwrites it.
            if (t.isNotEmpty()) Store.putSecret(act, "token", t)
            saveA.busy("بيسأل السيرفر...")
            Net.get(act, "/api/health") { r ->
                if (r.ok) {
                    val v = r.json()
                    // optDouble gives NaN when "ec" is missing, and NaN >= 0 is false, so a
                    // missing value shows a dash. A value of 0.5 shows as "0.50".
                    saveA.ok("متوصل —ec=${v.optDouble("ec").let { if (it >= 0) "%.2f".format(it) else "—" }} · networkd=${
                        if (v.optBoolean("networkd")) "تمام" else "مفيش"
                    }")
                } else saveA.fail(r.err())
            }
        }
        conn.addView(Ui.spaced(act, save, 10f))
        conn.addView(Ui.spaced(act, status, 8f))
        body.addView(conn)

        body.addView(Ui.sectionTitle(act, "الراوتر الرئيسي (WE H188A)"))
        val zte = Ui.card(act)
        zte.addView(Ui.txt(act,
            "التطبيق بيدخل على الراوتر بنفسه ويقرا الأجهزة والواي فاي، على 10.10.0.1 من واي فاي البيت وعلى 203.0.113.10 من أي مكان. البيانات محفوظة مشفرة على الموبايل.",
            14f, Ui.MUTED))
        val lanHosts = addField(zte, "عنوان الراوتر في البيت", Store.get(act, "zte_hosts", "10.10.0.1"))
        val pubHosts = addField(zte, "العنوان الخارجي (مش شغال غير لو المفتاح تحت مفتوح)", Store.get(act, "zte_public", "203.0.113.10"))
        // Declared before gateBtn exists, because the click lambda needs to reach the label that
        // is only extracted afterwards. It is read at click time, when it is already set.
        var pubGate: TextView? = null
        val gateBtn = Ui.action(act,
            if (Store.getBool(act, "zte_allow_public", false))
                "الوصول للراوتر من بره البيت: مفتوح — دوس تقفله"
            else "الوصول للراوتر من بره البيت: مقفول — دوس تفتحه", false) {
            it.busy("بينفّذ…")
            // The new state is derived from storage, not from the label, so repeated taps
            // alternate reliably even without a rebuild.
            val now = !Store.getBool(act, "zte_allow_public", false)
            // ZteClient.drop() follows every change to stored router settings here, in the probe
            // and in the password save alike.
            Store.putBool(act, "zte_allow_public", now); ZteClient.drop()
            pubGate?.text = if (now) "الوصول للراوتر من بره البيت: مفتوح — دوس تقفله"
                else "الوصول للراوتر من بره البيت: مقفول — دوس تفتحه"
            it.note(if (now) "المسار العام اتفعّل" else "المسار العام اتقفل")
        }
        // Assumes the action view's first child is its label TextView. If Ui.action changes its
        // layout, this cast throws during render and the crash card takes over.
        pubGate = gateBtn.getChildAt(0) as TextView
        val zuser = addField(zte, "اسم المستخدم", Store.getSecret(act, "zte_user"))
        // The saved password is never shown. An empty box means "keep", and the probe click writes
        // it only when something was typed.
        val zpass = addField(zte, "الباسورد", "", pw = true, hint = "محفوظ — سيبه فاضي لو مش عايز تغيره")
        zte.addView(Ui.spaced(act, gateBtn, 8f))
        val probe = Ui.txt(act, "", 14f, Ui.MUTED)
        val probeBtn = Ui.btn(act, "اتصل بالراوتر واقرا", Ui.PRIMARY, Color.WHITE) {}
        val testA = Ui.adopt(probeBtn, probe)
        probeBtn.setOnClickListener(SettingsScreenClickListener(testA, this, lanHosts, pubHosts, zuser, zpass))
        zte.addView(Ui.spaced(act, probeBtn, 12f))
        zte.addView(Ui.spaced(act, probe, 6f))
        val zteOut = Ui.txt(act, "", 14f, Ui.MUTED)
        val zteRead = Ui.soft(act, "اسحب بيانات الراوتر من السيرفر") {}
        val fetchA = Ui.adopt(zteRead, zteOut)
        zteRead.setOnClickListener {
            if (fetchA.isRunning) return@setOnClickListener
            // The fields show what was pulled, so «اتصل بالراوتر واقرا» saves that and not the old text.
            fetchZte(zteOut, fetchA) { lanHosts.setText(Store.get(act, "zte_hosts", "")); zuser.setText(Store.getSecret(act, "zte_user")) }
        }
        zte.addView(Ui.spaced(act, zteRead, 8f))
        zte.addView(Ui.spaced(act, zteOut, 6f))
        val syncOut = Ui.txt(act, "", 14f, Ui.MUTED)
        val zteSync = Ui.soft(act, "اقرا الأجهزة وارفعها للسيرفر") {}
        val syncA = Ui.adopt(zteSync, syncOut)
        zteSync.setOnClickListener {
            if (syncA.isRunning) return@setOnClickListener
            syncA.busy("بيقرا من الراوتر... ممكن ياخد ثواني")
            ZteSync.attempt(act, force = true, done = SyncMessageCallback(syncA))
        }
        zte.addView(Ui.spaced(act, zteSync, 6f))
        zte.addView(Ui.spaced(act, syncOut, 6f))
        val pass2 = addField(zte, "جرّب باسورد تاني (مش بيتحفظ لوحده)", "",
            pw = true, hint = "اكتب الباسورد وجرّب")
        val passOut = Ui.txt(act, "", 14f, Ui.MUTED)
        // Holds the last password AltPasswordAction confirmed, for AltSaveAction to store.
        val pending = AtomicReference<String>("")
        val savePass = Ui.action(act, "احفظ الباسورد اللي نجح", false, AltSaveAction(pending, this, passOut))
        savePass.visibility = View.GONE
        val tryPass = Ui.action(act, "جرّب الباسورد ده", false, AltPasswordAction(pass2, passOut, this, pending, savePass))
        zte.addView(Ui.spaced(act, tryPass, 10f))
        zte.addView(Ui.spaced(act, passOut, 6f))
        zte.addView(Ui.spaced(act, savePass, 6f))
        // The check looks only at the stored user name. A saved user with no password still shows
        // the green state.
        val hasCred = Store.getSecret(act, "zte_user").isNotEmpty()
        val zteState = if (hasCred)
            "بيانات الدخول محفوظة على الموبايل ✓" else "لسه مفيش بيانات دخول"
        zte.addView(Ui.spaced(act, Ui.txt(act, zteState, 14f,
            if (hasCred) Ui.GREEN else Ui.AMBER), 8f))
        val lastSync = ZteSync.lastText(act)
        if (lastSync.isNotEmpty())
            zte.addView(Ui.spaced(act, Ui.txt(act, "آخر قراءة: $lastSync", 14f, Ui.MUTED), 4f))
        body.addView(Ui.spaced(act, zte, 4f))

        // شاشات الراوتر وتقرير الأسبوع وسرعة النت
        body.addView(Ui.spaced(act,
            Ui.soft(act, "الواي فاي والضيف وإعادة التشغيل ومنع مواقع") { act.push(RouterScreen(act)) }, 8f))
        body.addView(Ui.spaced(act,
            Ui.soft(act, "تقرير الأسبوع") { act.push(WeekScreen(act)) }, 8f))

        body.addView(Ui.spaced(act,
            Ui.soft(act, "سرعة النت") { act.push(SpeedScreen(act)) }, 6f))
        // القياس الدوري اللي SyncJob بيعمله على واي فاي البيت
        val spOn = Store.getBool(act, "speed_auto", true)
        body.addView(Ui.spaced(act, Ui.action(act,
            if (spOn) "قياس السرعة التلقائي: شغال — دوس توقفه" else "قياس السرعة التلقائي: واقف — دوس تشغله", false) {
            Store.putBool(act, "speed_auto", !spOn); render()
        }, 6f))

        body.addView(Ui.sectionTitle(act, "قفل التطبيق"))
        val lockCard = Ui.card(act)
        // Captured when the card is built. The click writes its negation and then calls render, so
        // the next tap sees the updated value through a fresh closure.
        val isOn = Store.getBool(act, "app_lock", false)
        lockCard.addView(
            Ui.txt(
                act,
                if (isOn) "القفل شغال: التطبيق بيطلب بصمة أو رمز الجهاز كل مرة."
                else "القفل مقفول.",
                14f, Ui.MUTED
            )
        )
        val lockBtn = Ui.action(
            act,
            if (isOn) "إيقاف القفل" else "تشغيل القفل ببصمة الجهاز", false
        ) {
            it.busy("بينفّذ…")
            Store.putBool(act, "app_lock", !isOn)
            it.note(if (!isOn) "القفل اتشغّل" else "القفل اتوقف")
            render()
        }
        lockCard.addView(Ui.spaced(act, lockBtn, 10f))
        body.addView(Ui.spaced(act, lockCard, 4f))

        body.addView(Ui.sectionTitle(act, "التنبيهات"))
        val notif = Ui.card(act)
        // Notifications default to on when the key was never written, while the app lock defaults
        // to off.
        val nIsOn = Store.getBool(act, "notify", true)
        notif.addView(
            Ui.txt(
                act,
                "تنبيه لما جهاز جديد يدخل الشبكة، ولما جهاز معين يخرج. التطبيق بيتفقّد السيرفر كل ربع ساعة في الخلفية.",
                14f, Ui.MUTED
            )
        )
        val nBtn = Ui.action(
            act,
            if (nIsOn) "إيقاف التنبيهات" else "تشغيل التنبيهات", false
        ) {
            it.busy("بينفّذ…")
            Store.putBool(act, "notify", !nIsOn)
            // Rescheduling right after the flag changes lets the job pick up the new notify value.
            // Ordering matters: scheduling before putBool would see the old value.
            SyncJob.schedule(act)
            it.note(if (!nIsOn) "التنبيهات شغالة" else "التنبيهات وقفت")
            render()
        }
        notif.addView(Ui.spaced(act, nBtn, 10f))
        notif.addView(Ui.spaced(act, Ui.soft(act, "التنبيهات مش بتوصل؟ خطوات التجهيز") { act.push(NotifySetupScreen(act)) }, 8f))
        body.addView(Ui.spaced(act, notif, 4f))

        // صوت تنبيه الراوتر — بيدوّر على الأصوات المتاحة على الجهاز (إشعارات/
        // رنات/تنبيهات) ويخليك تختار، وتجرب الصوت.
        body.addView(Ui.sectionTitle(act, "صوت تنبيه الراوتر"))
        val snd = Ui.card(act)
        val soundUri = Store.get(act, "alert_sound", "")
        // An empty stored URI means no sound was ever picked. A URI the system can no longer
        // resolve falls back to a generic label instead of failing.
        val soundName = if (soundUri.isEmpty()) "الصوت الافتراضي (عالي)"
            else (RingtoneManager.getRingtone(act, Uri.parse(soundUri))
                ?.getTitle(act) ?: "صوت مختار")
        snd.addView(Ui.txt(act,
            "لما أي راوتر من التلاتة يقع، بيطلع إشعار مهم بصوت عالي وبيهتز. الصوت الحالي: $soundName",
            14f, Ui.MUTED))
        snd.addView(Ui.spaced(act, Ui.action(act, "اختار الصوت", false) {
            it.busy("بينفّذ…")
            pickSound()
        }, 10f))
        snd.addView(Ui.spaced(act, Ui.action(act, "جرّب الصوت", false) {
            it.busy("بينفّذ…")
            Notifier.postLoud(act, "تجربة تنبيه", "كده هيبان تنبيه الراوتر لما يقع", 1999)
        }, 8f))
        // تجربة التحذير وسط الشاشة مع الإشعار العالي
        snd.addView(Ui.spaced(act, Ui.action(act, "جرّب التحذير (تجربة فقط)", true) {
            it.busy("بينفّذ…")
            // The overlay's boolean result is read only to tell the user that the permission is
            // missing. The loud notification is posted either way.
            val overlayOk = RouterOverlay.show(act, "الراوتر الرئيسي (وى)",
                "دي تجربة — مفيش راوتر واقع", "شكل التنبيه الحقيقي", false)
            // Uses id 1998, not 1999, so this test does not replace a pending sound preview and
            // both can be visible at once.
            Notifier.postLoud(act, "تجربة: الراوتر الرئيسي (وى) وقع",
                "دي تجربة بس، ومش متسجلة كحدث حقيقي", 1998)
            if (!overlayOk) it.note("الصلاحية مش مفتوحة — التحذير وسط الشاشة مش هيظهر")
        }, 8f))

        // التحذير فوق أي تطبيق
        val canOverlay = RouterOverlay.canDraw(act)
        snd.addView(Ui.spaced(act, Ui.txt(act,
            if (canOverlay) "التحذير وسط الشاشة: مفعّل ✓ — هيظهر فوق أي تطبيق لما راوتر يقع."
            else "التحذير وسط الشاشة: مقفول — التنبيه هيبقى إشعار بصوت عالي بس. دوس الزرار اللي تحت واسمح «الظهور فوق التطبيقات».",
            14f, if (canOverlay) Ui.GREEN else Ui.AMBER), 8f))
        snd.addView(Ui.spaced(act, Ui.action(act,
            if (canOverlay) "إعدادات صلاحية الظهور فوق التطبيقات" else "اسمح بالظهور فوق التطبيقات", false) {
            it.busy("بينفّذ…")
            RouterOverlay.openSettings(act)
        }, 8f))
        snd.addView(Ui.spaced(act, Ui.action(act, "افتح إعدادات الإشعارات في الموبايل", false) {
            it.busy("بينفّذ…")
            try {
                act.startActivity(
                    Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, act.packageName)
                )
            } catch (_: Exception) { it.note("مش قادر أفتح الإعدادات") }
        }, 8f))
        body.addView(Ui.spaced(act, snd, 4f))

        // المراقبة في الخلفية + معاينة شكل التنبيهات + الإعفاء من قيود البطارية.
        body.addView(Ui.sectionTitle(act, "المراقبة والتطبيق مقفول"))
        val bgc = Ui.card(act)
        bgc.addView(Ui.txt(act,
            "التطبيق بيشغّل خدمة صغيرة في الخلفية (بيبان معاها إشعار صغير «المراقبة شغالة») وهي اللي بتفحص الشبكة كل 15 دقيقة وتبعت التنبيهات وانت مش فاتح التطبيق.",
            14f, Ui.MUTED))
        // Read once per render. After the user returns from the system settings, the label stays
        // stale until the screen is rebuilt.
        val exempt = WatchService.batteryExempt(act)
        bgc.addView(Ui.spaced(act, Ui.txt(act,
            if (exempt) "استثناء البطارية: مفتوح ✓ — أندرويد مش هيوقف المراقبة."
            else "استثناء البطارية: مقفول — أندرويد ممكن يوقف المراقبة ويقطع التنبيهات.",
            14f, if (exempt) Ui.GREEN else Ui.AMBER), 8f))
        if (!exempt) {
            bgc.addView(Ui.spaced(act, Ui.action(act, "اسمح بالمراقبة من غير قيود البطارية", true) {
                it.busy("بينفّذ…")
                // Tries the per-package request first. If no activity handles it, the general
                // battery optimisation list opens instead, and a second failure is swallowed
                // silently.
                try {
                    act.startActivity(
                        Intent(
                            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + act.packageName)
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: Exception) {
                    try {
                        act.startActivity(
                            Intent(
                                android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (_: Exception) {}
                }
            }, 8f))
        }
        bgc.addView(Ui.spaced(act,
            Ui.soft(act, "معاينة شكل التنبيهات") { act.push(PreviewScreen(act)) }, 8f))
        bgc.addView(Ui.spaced(act, Ui.action(act, "شغّل المراقبة دلوقتي", false) {
            it.busy("بينفّذ…")
            WatchService.start(act)
            it.note("المراقبة شغالة")
        }, 8f))
        body.addView(Ui.spaced(act, bgc, 4f))

        // راوتر نيجما 5G — اختبار قراءة فقط
        body.addView(Ui.sectionTitle(act, "راوترا Ruijie (نيجما و5G)"))
        val rj = Ui.card(act)
        rj.addView(Ui.txt(act,
            "اختبار قراءة فقط: بيدخل على الراوتر من واي فاي البيت ويقرا شاشاته، من غير أي تغيير.",
            14f, Ui.MUTED))
        rj.addView(Ui.spaced(act, Ui.soft(act, "جرّب الدخول لنيجما") {
            act.push(RuijieScreen(act))
        }, 10f))
        body.addView(Ui.spaced(act, rj, 4f))

        // تنبيهات على تليجرام — لو عايز التنبيهات توصلك وانت بره البيت.
        body.addView(Ui.sectionTitle(act, "تنبيهات على تليجرام"))
        val tg = Ui.card(act)
        tg.addView(Ui.txt(act,
            "لو عايز التنبيهات توصلك وانت بره البيت: اعمل بوت عند BotFather في تليجرام في دقيقتين، ابعتله أي رسالة، وبعدها الصق التوكن هنا.",
            14f, Ui.MUTED))
        val tgSt = Ui.txt(act, "بجيب الحالة…", 14f, Ui.MUTED)
        tg.addView(Ui.spaced(act, tgSt, 8f))
        tg.addView(Ui.txt(act, "توكن البوت:", 13f, Ui.MUTED))
        val tgToken = EditText(act).apply {
            setHint("توكن البوت من BotFather"); textSize = 14f
            inputType = InputType.TYPE_CLASS_TEXT; setSingleLine()
        }
        tg.addView(Ui.spaced(act, tgToken, 8f))
        val tgRow = Ui.row(act)
        tgRow.addView(
            Ui.action(act, "اربط", true) {
                val tok = tgToken.text.toString().trim()
                // Tokens shorter than 20 characters are rejected locally, before any request is
                // sent.
                if (tok.length < 20) { it.fail("التوكن لازم يكون زي 123456:ABC..."); return@action }
                it.busy("بيربط وبيسأل البوت اسمه...")
                Net.call(act, "POST", "/api/telegram",
                    JSONObject().put("bot_token", tok).put("timeout", 25).toString()) { r ->
                    val j = r.json()
                    when {
                        // The 401 check comes before the body is inspected, so an expired session
                        // is reported even if the reply happens to contain ok.
                        r.code == 401 -> it.fail("الجلسة خلصت — ادخل تاني")
                        j.optBoolean("ok") -> {
                            // The box is cleared only when the server accepts the request, so a
                            // rejected token stays in place for editing.
                            tgToken.setText("")
                            val u = j.optString("bot_username")
                            if (j.optBoolean("paired")) it.ok("اتربط — ابعت /start للبوت" + (if (u.isNotEmpty()) " @$u" else ""))
                            else it.fail(j.optString("msg", "التوكن مش صالح"))
                        }
                        else -> it.fail(j.optString("error", r.err().ifEmpty { "حصل خطأ" }))
                    }
                }
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val tgOff = Ui.action(act, "افصل", false) {
            it.busy("بينفّذ…")
            // The callback rebuilds the screen whatever the result, which also starts a fresh
            // status query through the GET below.
            Net.call(act, "POST", "/api/telegram", "{\"unlink\":true}") { r ->
                if (r.ok) Ui.toast(act, "اتفصل")
                else Ui.toast(act, r.err().ifEmpty { "حصل خطأ" })
                render()
            }
        }
        tg.addView(Ui.spaced(act, tgRow, 8f))
        tg.addView(Ui.spaced(act, tgOff, 6f))
        body.addView(Ui.spaced(act, tg, 4f))
        // Issued after the card has been added, so the placeholder text shows until the reply
        // replaces it. A reply that arrives after a later rebuild writes to a detached label.
        Net.get(act, "/api/telegram") { r ->
            if (r.code == 401) tgSt.text = "الجلسة خلصت"
            else if (!r.ok) tgSt.text = "مش عارف أجيب الحالة"
            else {
                val j = r.json()
                tgSt.text = when {
                    // The chat name is appended only when non-empty, giving "linked with <name> ✓
                    // …" or just "linked ✓ …".
                    j.optBoolean("linked") -> "متربط" + (j.optString("chat_name")
                        .takeIf { it.isNotEmpty() }?.let { " بـ$it" } ?: "") +
                        " ✓ — التنبيهات بتوصلك وانت بره البيت"
                    j.optBoolean("configured") -> "توكن موجود، بس لسه مش متأكد من الربط — ارجع البوت وابعته /start وبعدها الغي وارتبط"
                    else -> "مش متربط — التنبيهات للموبايل بس."
                }
            }
        }

        // قاعدة القفل التلقائي
        body.addView(Ui.sectionTitle(act, "قاعدة القفل التلقائي"))
        val ab = Ui.card(act)
        ab.addView(
            Ui.txt(
                act,
                "مش بيتقفل حاجة من غير ما تشغّل القاعدة دي بنفسك. لو شغلتها: أي جهاز بيدخل ويخرج عدد المرات اللي تكتبه في ساعة، يتقفل للمدة اللي تحددها.",
                14f, Ui.MUTED
            )
        )
        val row = Ui.row(act)
        val col1 = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            addView(Ui.txt(act, "عدد المرات في الساعة", 13f, Ui.MUTED))
            addView(EditText(act).apply { setHint("عدد المرات في الساعة"); textSize = 14f; inputType = InputType.TYPE_CLASS_NUMBER })
        }
        val col2 = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            addView(Ui.txt(act, "مدة القفل بالدقايق", 13f, Ui.MUTED))
            addView(EditText(act).apply { setHint("مدة القفل بالدقايق"); textSize = 14f; inputType = InputType.TYPE_CLASS_NUMBER })
        }
        // The fields are fetched back by index from their columns. Index 1 holds the EditText
        // because each column adds its caption first.
        val abFlaps = col1.getChildAt(1) as EditText
        val abMins = col2.getChildAt(1) as EditText
        row.addView(col1, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(col2, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(act, 8f) })
        ab.addView(Ui.spaced(act, row, 8f))
        ab.addView(
            Ui.spaced(
                act,
                Ui.action(act, "احفظ القاعدة", false) {
                    it.busy("بينفّذ…")
                    // Blank or non-numeric input becomes 0. For example, "abc" and "" both send
                    // max_flaps 0, matching the hint that empty or zero turns the rule off.
                    val flaps = abFlaps.text.toString().trim().toIntOrNull() ?: 0
                    val mins = abMins.text.toString().trim().toIntOrNull() ?: 0
                    Net.post(
                        act, "/api/autoblock",
                        JSONObject().put("max_flaps", flaps).put("window_min", mins)
                    ) { r ->
                        if (r.code == 401) it.fail("الجلسة خلصت")
                        else if (r.ok) {
                            val j = r.json()
                            // Whether the rule is on comes from the server's enabled flag, not
                            // from the numbers the client sent.
                            it.ok(if (j.optBoolean("enabled")) "اتحفظت — هتفعّل بعد أول فحصة" else "اتوقفت")
                        } else it.fail(r.err().ifEmpty { "حصل خطأ" })
                    }
                },
                8f
            )
        )
        ab.addView(Ui.spaced(act, Ui.txt(
            act, "سيب الخانتين فاضيين أو صفر لو مش عايز القاعدة دي.", 13f, Ui.MUTED
        ), 6f))
        body.addView(Ui.spaced(act, ab, 4f))

        // نسخة احتياطية: تصدير واسترجاع الأسماء والقواعد.
        body.addView(Ui.sectionTitle(act, "نسخة احتياطية من الأسماء والقواعد"))
        val bk = Ui.card(act)
        bk.addView(Ui.action(act, "استخراج نسخة (JSON)", false) {
            it.busy("بينفّذ…")
            // Runs two chained requests, and the result lands in backupBox once both succeed.
            backup()
        })
        bk.addView(Ui.txt(act, "النسخة (JSON):", 13f, Ui.MUTED))
        backupBox = EditText(act).apply {
            setHint("الصق النسخة هنا للاسترجاع"); textSize = 14f; minLines = 3
        }
        bk.addView(Ui.spaced(act, backupBox, 8f))
        bk.addView(Ui.spaced(act, Ui.action(act, "احفظ النسخة على Drive أو واتساب", false) {
            it.busy("بينفّذ…")
            shareBackup()
        }, 8f))
        bk.addView(Ui.spaced(act, Ui.action(act, "استرجاع من النسخة", false) {
            it.busy("بينفّذ…")
            restore()
        }, 6f))
        // نسخة تلقائية على الموبايل
        bk.addView(Ui.spaced(act, Ui.txt(
            act, "التطبيق بيحفظ نسخة على الموبايل لوحده كل يوم. آخر نسخة: ${Backup.lastText(act)}",
            13f, Ui.MUTED), 8f))
        bk.addView(Ui.spaced(act, Ui.action(act, "رجّع آخر نسخة محفوظة على الموبايل", false) {
            it.busy("بينفّذ…")
            loadLocal()
        }, 6f))
        body.addView(Ui.spaced(act, bk, 4f))

        body.addView(Ui.sectionTitle(act, "النسخة اللي تفتح في أي متصفح"))
        val web = Ui.card(act)
        web.addView(Ui.txt(act,
            "نفس الأجهزة والقواعد من أي متصفح على نفس الشبكة أو من بره.",
            14f, Ui.MUTED))
        web.addView(Ui.spaced(act,
            Ui.action(act, "افتح النسخة الويب", false) {
                it.busy("بينفّذ…")
                try {
                    act.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(Store.server(act) + "/app")
                        )
                    )
                } catch (_: Exception) { it.note("مفيش متصفح") }
            }, 10f))
        body.addView(Ui.spaced(act, web, 4f))

        body.addView(Ui.sectionTitle(act, "تنبيهات الاستهلاك"))
        val th = Ui.card(act)
        th.addView(
            Ui.txt(
                act,
                "حد للشبكة كلها في اليوم، وحد للجهاز الواحد.",
                14f, Ui.MUTED
            )
        )
        th.addView(
            Ui.spaced(
                act,
                Ui.soft(act, "افتح الحدود") {
                    act.push(ThresholdsScreen(act))
                },
                10f
            )
        )
        body.addView(Ui.spaced(act, th, 6f))

        body.addView(Ui.sectionTitle(act, "مستخدم مشاهدة (قراءة فقط)"))
        val vw = Ui.card(act)
        vw.addView(
            Ui.txt(act, "كود تاني لحد يشوف بس من غير ما يقطع.", 14f, Ui.MUTED)
        )
        vw.addView(
            Ui.spaced(
                act, Ui.soft(act, "افتح الكود") {
                    act.push(ViewerScreen(act))
                }, 10f
            )
        )
        body.addView(Ui.spaced(act, vw, 6f))

        body.addView(Ui.sectionTitle(act, "سجل كل حركة (تصدير)"))
        val au = Ui.card(act)
        au.addView(Ui.txt(act,
            "كل قطع ورجوع وتغيير، بالتاريخ، يتصدّر ملف.", 14f, Ui.MUTED))
        au.addView(Ui.spaced(act,
            Ui.action(act, "تصدير سجل الحركات (CSV)", false) {
                it.busy("بينفّذ…")
                exportAudit()
            }, 10f))
        body.addView(Ui.spaced(act, au, 6f))

        body.addView(Ui.sectionTitle(act, "عن التطبيق"))
        val about = Ui.card(act)
        // Uses version(), so a failed lookup shows "1.0" here, while the top line would show an
        // empty version.
        about.addView(Ui.txt(act, "HomeNet — الإصدار ${version()}", 14f, Ui.TEXT, true))
        about.addView(Ui.spaced(act, Ui.txt(act, "السيرفر: ${Store.server(act)}", 13f, Ui.MUTED), 6f))
        about.addView(
            Ui.spaced(
                act, Ui.action(act, "مسح التوكن من الموبايل", true) {
                    it.busy("بينفّذ…")
                    // An empty secret is written rather than the key being removed. The setup
                    // screen is then shown in place of this one.
                    Store.putSecret(act, "token", "")
                    act.show(SetupScreen(act))
                }, 10f
            )
        )
        body.addView(Ui.spaced(act, about, 4f))
        // مسافة سفلية
        val pad = View(act).apply { layoutParams = LinearLayout.LayoutParams(1, Ui.dp(act, 30f)) }
        body.addView(pad)
    }

    /** حقل إدخال بعنوان فوقه، بيتضاف للكارت ويرجع. */
    private fun addField(card: LinearLayout, label: String, value: String, pw: Boolean = false, hint: String = ""): EditText {
        // The value is placed as real text, not as a hint, so saving an untouched field writes it
        // back as it is. Password boxes are called with "" so the stored secret is never echoed.
        val box = EditText(act).apply {
            setText(value)
            if (hint.isNotEmpty()) setHint(hint)
            textSize = 14f; setTextColor(Ui.TEXT); setHintTextColor(Ui.MUTED)
            inputType = if (pw)
                // The password variation only takes effect together with TYPE_CLASS_TEXT, which is
                // why both flags are combined.
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT
            background = Ui.round(act, Ui.CARD, 10f, Ui.LINE)
            setPadding(Ui.dp(act, 10f), Ui.dp(act, 10f), Ui.dp(act, 10f), Ui.dp(act, 10f))
        }
        card.addView(Ui.spaced(act, Ui.txt(act, label, 14f, Ui.MUTED), 10f))
        card.addView(Ui.spaced(act, box, 4f))
        return box
    }

    /** بيكتب النسخة في ملف مؤقت ويفتح شيت المشاركة عشان تختار الوجهة. */
    private fun shareBackup() {
        val text = backupBox.text.toString().trim()
        // Sharing works on whatever text is in the box, whether it came from the server, from the
        // local copy or from pasting.
        if (text.isEmpty()) { Ui.toast(act, "اعمل النسخة الأول"); return }
        try {
            // The file name uses only the date, with Locale.US digits, so a second share on the
            // same day overwrites the earlier file in the cache.
            val name = "homenet-backup-" +
                java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                    .format(java.util.Date()) + ".json"
            java.io.File(act.cacheDir, name).writeText(text)
            val uri = Uri.parse("content://${act.packageName}.files/$name")
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "نسخة شبكة البيت")
                // The read grant lets the chosen target open the stream URI without needing its
                // own permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            act.startActivity(Intent.createChooser(intent, "احفظها فين؟"))
        } catch (e: Exception) {
            Ui.toast(act, "فشل: ${e.message ?: ""}")
        }
    }

    /** بيحمّل سجل الحركات من السيرفر كملف CSV ويفتح شيت المشاركة عليه. */
    private fun exportAudit() {
        Thread {
            try {
                // The limit of 5000 caps the export at that many records from the server. The
                // request runs on a background thread because HttpURLConnection blocks.
                val u = URL(Store.server(act) + "/api/audit?format=csv&limit=5000")
                val c = u.openConnection() as HttpURLConnection
                // Waits up to 20s to connect and 45s between reads before throwing, which lands in
                // the outer catch.
                c.connectTimeout = 20_000; c.readTimeout = 45_000
                c.setRequestProperty("Authorization", "Bearer ${Store.token(act)}")
                // An error status makes inputStream throw, so a rejected token or server error is
                // reported as a failed export rather than saved as a file.
                val text = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val name = "homenet-audit-" +
                    java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                        .format(java.util.Date()) + ".csv"
                java.io.File(act.cacheDir, name).writeText(text)
                val uri = Uri.parse("content://${act.packageName}.files/$name")
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "سجل حركات شبكة البيت")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The chooser has to be started from the main thread. Only the file work and the
                // request happen off it.
                Net.onMain {
                    try { ExportAuditSendAction(this, intent)() }
                    catch (e: Exception) { ExportAuditFailAction(this, e)() }
                }
            } catch (e: Exception) {
                Net.onMain { Ui.toast(act, "فشل التصدير: ${e.message}") }
            }
        }.start()
    }

    /**
     * Falls back to "1.0" both when the lookup throws and when versionName is null.
     */
    private fun version(): String = try {
        act.packageManager.getPackageInfo(act.packageName, 0).versionName ?: "1.0"
    } catch (_: Exception) { "1.0" }

    /** بيسحب بيانات دخول الراوتر من السيرفر ويحفظها. */
    private fun fetchZte(out: TextView, action: Ui.Action? = null, pulled: () -> Unit = {}) {
        // With an action handle, progress goes through it. Without one, the label itself shows the
        // message in the muted colour.
        if (action != null) action.busy("بسحب بيانات الدخول من السيرفر...")
        else { out.text = "بسحب بيانات الدخول من السيرفر..."; out.setTextColor(Ui.MUTED) }
        Net.get(act, "/api/zte/credentials", cb = FetchZteCallback(action, out, this, pulled))
    }

    /** نسخة كاملة: بتسحب القواعد والأجهزة من السيرفر وتحطها في خانة النسخة. */
    private fun backup() {
        Net.get(act, "/api/rules") { r1 ->
            if (!r1.ok) { Ui.toast(act, "فشل: ${r1.err()}"); return@get }
            val rules = r1.json().optJSONArray("rules")
            Net.get(act, "/api/devices") { r2 ->
                if (!r2.ok) { Ui.toast(act, "فشل: ${r2.err()}"); return@get }
                BackupSaveCallback(rules, this)(r2)
            }
        }
    }

    /** جلب النسخة المحفوظة على المخزن المحلي (بتشتغل أوفلاين حتى لو السيرفر وقع). */
    private fun loadLocal() {
        val f = Backup.latest(act)
        // A null latest file means no local copy exists yet, and the box keeps its current text.
        if (f == null) { Ui.toast(act, "لسه مفيش نسخة محفوظة على الموبايل"); return }
        try {
            backupBox.setText(f.readText())
            Ui.toast(act, "جبت نسخة ${Backup.lastText(act)}")
        } catch (_: Exception) { Ui.toast(act, "مش قادر أقرا النسخة") }
    }

    /** استرجاع: بيعيد النسخة كاملة (قواعد/أجهزة/أسماء) للسيرفر. */
    private fun restore() {
        val text = backupBox.text.toString().trim()
        if (text.isEmpty()) { Ui.toast(act, "الصق النسخة الأول"); return }
        // Invalid JSON ends the restore before any request is sent.
        val j = try { JSONObject(text) } catch (e: Exception) {
            Ui.toast(act, "النسخة مش صحيحة"); return
        }
        // Each write that fails says so in a toast of its own.
        val failed: (Net.Res) -> Unit = { r -> if (!r.ok) Ui.toast(act, "فشل: ${r.err()}") }
        // الأجهزة
        j.optJSONArray("devices")?.let { devs ->
            for (i in 0 until devs.length()) {
                val d = devs.optJSONObject(i) ?: continue
                // The id is sent as the device key. Entries without one are skipped, since the
                // server call needs it.
                val id = d.optString("id"); if (id.isEmpty()) continue
                Net.post(act, "/api/device", JSONObject()
                    .put("id", id).put("name", d.optString("name"))
                    .put("icon", d.optString("icon")), cb = failed)
            }
        }
        // الأسماء
        j.optJSONArray("names")?.let { names ->
            for (i in 0 until names.length()) {
                val d = names.optJSONObject(i) ?: continue
                Net.post(act, "/api/device", JSONObject()
                    .put("id", d.optString("id"))
                    .put("name", d.optString("name")).put("icon", d.optString("icon")), cb = failed)
            }
        }
        // القواعد
        j.optJSONArray("rules")?.let { rules ->
            for (i in 0 until rules.length()) {
                val r = rules.optJSONObject(i) ?: continue
                // Missing fields fall back to org.json defaults: "" for strings and 0 for numbers.
                // A rule without until_ts is therefore sent with until_ts 0.
                val body = JSONObject()
                    .put("source", r.optString("source"))
                    .put("mac", r.optString("mac")).put("kind", r.optString("kind"))
                    .put("until_ts", r.optLong("until_ts"))
                    .put("days", r.optString("days"))
                    .put("start_min", r.optInt("start_min"))
                    .put("end_min", r.optInt("end_min"))
                    .put("budget_seconds", r.optLong("budget_seconds"))
                    .put("label", r.optString("label"))
                    .put("slots", r.optJSONArray("slots"))   // a per-day schedule's hours; none adds no key
                Net.post(act, "/api/rules", body, cb = failed)
            }
        }
        // Shown as soon as the requests are queued, before any reply arrives, so it confirms only
        // that the requests were sent; a write that fails says so after it.
        Ui.toast(act, "اترجعت")
    }

    companion object {
        /** زرار «اتصل بالراوتر واقرا»: بيحفظ العناوين وبيانات الدخول وبيجرب يقرا الراوتر. */
        internal fun saveClick(testA: Ui.Action, screen: SettingsScreen, lanHosts: EditText, pubHosts: EditText,
                               zuser: EditText, zpass: EditText, v: View?) {
            val act = screen.act
            if (testA.isRunning) return
            // Both host fields are saved even when empty, unlike the user name and password, which
            // are saved only when non-empty.
            Store.put(act, "zte_hosts", lanHosts.text.toString().trim())
            Store.put(act, "zte_public", pubHosts.text.toString().trim())
            val u = zuser.text.toString().trim()
            if (u.isNotEmpty()) Store.putSecret(act, "zte_user", u)
            if (zpass.text.toString().isNotEmpty()) Store.putSecret(act, "zte_pass", zpass.text.toString())
            ZteClient.drop()
            testA.busy("بجرب أدخل على الراوتر...")
            // The probe runs off the main thread and may block. The result is handed back through
            // Net.onMain before any view is touched.
            Thread {
                val p = ZteClient.probe(act)
                Net.onMain(ZteProbeAction(p, testA))
            }.start()
        }
    }
}
