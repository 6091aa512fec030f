/*
 * Works the settings tab, reached by clicking the seventh NavIcon in the window, against the
 * HomeNet server and, where a test needs it, a router server from Stubs.start. launch clears
 * cache_devices and waits until tab 0's reply refills it and the status text is gone, so each test
 * starts from a settled settings screen. Several tests call launch again to rebuild the activity
 * and check what Store kept, or store a wrong token to see a refusal reported. Results are checked
 * on screen and against the server's own answers through api.
 */
package com.obredex.homenet

import android.app.Activity
import android.app.KeyguardManager
import android.app.job.JobScheduler
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The settings tab (tab 6) and its jobs, against the HomeNet and router stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var url: String
    private lateinit var act: MainActivity

    @Before fun start() { url = Stubs.homenet(app); launch() }

    /** The app's start, then the last tab's icon; waits for tab 0's reply, whose status call refreshes the screen on top. */
    private fun launch() {
        // Cleared so the wait below can tell that tab 0's reply has arrived for this launch.
        Store.put(app, "cache_devices", "")
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // NavIcons are looked up in the decor view, not the content view, and index 6 is the
        // seventh.
        views(act.window.decorView).filterIsInstance<NavIcon>()[6].performClick()
        assertEquals("الإعدادات", act.headerTitle.text.toString())
        Stubs.until { Store.get(app, "cache_devices", "") != "" && !text().contains("بجيب الحالة…") }
    }

    private fun views(v: View = act.content) = Stubs.views(v)
    private fun text() = views().filterIsInstance<TextView>().joinToString("\n") { it.text }
    /**
     * Unlike tap, find ignores visibility, so it can reach a hidden view such as the save button.
     */
    private fun find(label: String) = views().filterIsInstance<TextView>().first { it.text.toString() == label }
    private fun tap(label: String) = views().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == label }.performClick()
    private fun box(hint: String) = views().filterIsInstance<EditText>().first { it.hint?.toString() == hint }
    private fun api(path: String) = Stubs.api(url, path)

    @Test fun telegramRefusesAShortTokenLinksAndUnlinks() {
        assertTrue(text().contains("مش متربط"))
        box("توكن البوت من BotFather").setText("123:abc")
        tap("اربط")
        // The short token is refused at once, before anything is sent.
        assertTrue(text().contains("فشل: التوكن لازم يكون"))
        box("توكن البوت من BotFather").setText("123456:ABCDEFGHIJKLMNOPQRSTUVWX")
        tap("اربط")
        Stubs.until { text().contains("اتربط — ابعت /start للبوت") }
        // The server itself must report the bot configured after linking, and not configured after
        // unlinking.
        assertTrue(api("/api/telegram").getBoolean("configured"))
        tap("افصل")
        Stubs.until { text().contains("مش متربط") && !text().contains("اتربط") }
        assertFalse(api("/api/telegram").getBoolean("configured"))
    }

    @Test fun alternatePasswordIsRefusedByTheRouterUntilRightThenSaved() {
        val host = "127.0.0.1:" + Stubs.start("zte_router.py")
        Store.put(app, "zte_hosts", host)
        // The save button's parent is held to check that it stays hidden after a failed try.
        val save = find("احفظ الباسورد اللي نجح").parent as View
        box("اكتب الباسورد وجرّب").setText("wrong-one")
        tap("جرّب الباسورد ده")
        Stubs.until(30000) { text().contains("فشل: الراوتر رجّع صفحة تسجيل الدخول") }
        assertEquals(View.GONE, save.visibility)
        box("اكتب الباسورد وجرّب").setText("zte-admin")
        tap("جرّب الباسورد ده")
        Stubs.until { text().contains("نجح: الباسورد صح — الراوتر قبل الدخول على $host") }
        tap("احفظ الباسورد اللي نجح")
        assertEquals("zte-admin", Store.getSecret(app, "zte_pass"))
        assertTrue(text().contains("نجح: الباسورد اتحفظ"))
    }

    @Test fun backupIsMadeKeptOnThePhoneListedAndLoadedBack() {
        tap("استخراج نسخة (JSON)")
        Stubs.until { text().contains("النسخة جاهزة") }
        val saved = Backup.latest(app)!!.readText()
        // The backup's names list has one entry per device the server holds.
        assertEquals(api("/api/devices").getJSONArray("devices").length(), JSONObject(saved).getJSONArray("names").length())
        launch()
        // After relaunch, the card shows the latest backup's age.
        assertTrue(text().contains("آخر نسخة: قبل لحظات"))
        tap("رجّع آخر نسخة محفوظة على الموبايل")
        // Loading the backup fills the restore box with exactly the saved text.
        assertEquals(saved, box("الصق النسخة هنا للاسترجاع").text.toString())
    }

    @Test fun restoreSendsAPerDaySchedulesHoursAndReportsAFailedWrite() {
        val rule = JSONObject().put("mac", "AA:BB:CC:00:00:01").put("kind", "schedule").put("label", "per-day")
            .put("slots", JSONArray().put(JSONObject().put("d", 2).put("s", 1320).put("e", 420)))
        val backup = JSONObject().put("rules", JSONArray().put(rule)).toString()
        box("الصق النسخة هنا للاسترجاع").setText(backup)
        tap("استرجاع من النسخة")
        // Done once the server's last rule carries the slots.
        Stubs.until { api("/api/rules").getJSONArray("rules").let { it.getJSONObject(it.length() - 1).has("slots") } }
        launch()
        Store.putSecret(app, "token", "wrong")
        box("الصق النسخة هنا للاسترجاع").setText(backup)
        tap("استرجاع من النسخة")
        // A wrong token makes the server's refusal text show after the failure prefix.
        Stubs.until { text().contains("فشل: bad token") }
    }

    @Test fun auditExportSharesTheServersCsvAndReportsARefusal() {
        tap("تصدير سجل الحركات (CSV)")
        Stubs.until { shadowOf(act).peekNextStartedActivity() != null }
        val send = shadowOf(act).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared file goes through the app's FileProvider authority.
        assertEquals("com.obredex.homenet.files", uri.authority)
        // The file must start with the server's CSV header.
        assertTrue(File(act.cacheDir, uri.lastPathSegment!!).readText().startsWith("ts,time,action,device,detail"))
        launch()
        Store.putSecret(app, "token", "wrong")
        tap("تصدير سجل الحركات (CSV)")
        Stubs.until { text().contains("فشل التصدير") }
    }

    @Test fun togglesSurviveARestartAndReachTheirReaders() {
        tap("إيقاف التنبيهات")
        tap("الوصول للراوتر من بره البيت: مقفول — دوس تفتحه")
        tap("قياس السرعة التلقائي: شغال — دوس توقفه")
        tap("تشغيل القفل ببصمة الجهاز")
        // The device is marked secure before relaunch, so the lock setting asks for the device
        // credential on start.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        launch()
        val lock = shadowOf(act).nextStartedActivityForResult
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", lock.intent.action)
        val t = text()
        assertTrue(t.contains("تشغيل التنبيهات") && t.contains("إيقاف القفل") && t.contains("قياس السرعة التلقائي: واقف"))
        assertTrue(t.contains("الوصول للراوتر من بره البيت: مفتوح — دوس تقفله"))
        // With automatic speed tests off, no job stays scheduled.
        assertTrue(app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.isEmpty())
        // Opening outside access adds this address to the router hosts.
        assertTrue(ZteClient.hosts(app).contains("203.0.113.10"))
        shadowOf(act).receiveResult(lock.intent, Activity.RESULT_CANCELED, null)
        // Cancelling the credential prompt finishes the activity.
        assertTrue(act.isFinishing)
    }

    @Test fun settingsOpensItsPages() {
        // Each label opens a page with the paired title; going back returns to settings so the
        // next label can be found.
        for ((label, title) in listOf("الواي فاي والضيف وإعادة التشغيل ومنع مواقع" to "الراوتر",
                "جرّب الدخول لنيجما" to "الدخول المحلي لراوترات Ruijie", "معاينة شكل التنبيهات" to "معاينة التنبيهات",
                "التنبيهات مش بتوصل؟ خطوات التجهيز" to "تشغيل التنبيهات", "افتح الحدود" to "تنبيهات الاستهلاك")) {
            tap(label)
            assertEquals(title, act.headerTitle.text.toString())
            @Suppress("DEPRECATION") act.onBackPressed()
        }
    }

    @Test fun crashCardShowsTheLastErrorCopiesAndClearsIt() {
        // The crash is saved before relaunch so the settings screen's crash card shows it.
        Crash.save(app, "شاشة تجربة", IllegalStateException("boom"))
        launch()
        assertTrue(text().contains("آخر خطأ") && text().contains("IllegalStateException: boom"))
        tap("ابعتلي الخطأ")
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text must name the screen passed to Crash.save.
        assertTrue(clip.primaryClip!!.getItemAt(0).text.contains("شاشة تجربة"))
        tap("امسحه")
        assertFalse(text().contains("آخر خطأ"))
        // Clearing removes both the card and the stored error.
        assertEquals("", Crash.last(app))
    }

    @Test fun serverSaveAsksTheServerAndAWrongTokenIsRefused() {
        box("التوكن الحالي محفوظ").setText("wrong")
        tap("حفظ واختبار")
        // A wrong token is refused by the server before the right one is tried.
        Stubs.until { text().contains("فشل: bad token") }
        box("التوكن الحالي محفوظ").setText(Stubs.TOKEN)
        tap("حفظ واختبار")
        // The right token brings back the server's status line.
        Stubs.until { text().contains("networkd=تمام") }
    }
}
