package com.obredex.homenet

import android.app.AlertDialog
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.ServerSocket
import java.time.Duration
import java.util.Calendar

/** A notification's tap, the router sync on opening, MonitorScreen's allow-list and history, the in-app router card. */
@RunWith(RobolectricTestRunner::class)
class WatchTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var url: String
    private lateinit var act: MainActivity

    /**
     * Runs before every test, so each test gets new stub processes on free ports; Stubs.router
     * also marks the active network as Wi-Fi.
     */
    @Before fun start() { url = Stubs.homenet(app); Stubs.router(app) }

    /**
     * These helpers default to act.content, so act must be set before any of them is called.
     */
    private fun views(v: View = act.content) = Stubs.views(v)
    private fun text(v: View = act.content) = views(v).filterIsInstance<TextView>().joinToString("\n") { it.text }
    /**
     * Clicks the first shown TextView whose text equals label exactly; first throws if none
     * matches.
     */
    private fun tap(label: String, v: View = act.content) =
        views(v).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == label }.performClick()
    /** The windows drawn above other apps. */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    /** The intent of the newest notification, as its tap would start it. */
    private fun tapped() = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last().contentIntent).savedIntent

    /**
     * tapped() reads the last of all posted notifications, so each Notices.add must come just
     * before the tap it is meant to produce.
     */
    @Test fun aNotificationsTapOpensItsScreenAtStartAndWhileOpen() {
        Notices.add(app, Notices.IMP, "جهاز جديد", "Phone")
        val c = Robolectric.buildActivity(MainActivity::class.java, tapped()).setup()
        act = c.get()
        assertEquals("الإشعارات", act.headerTitle.text.toString())
        Notices.add(app, Notices.CRIT, "وقعة: «Ruijie 5G»", "Ruijie 5G")
        c.newIntent(tapped())
        assertEquals("مراقبة الشبكة", act.headerTitle.text.toString())
    }

    @Test fun comingToTheFrontSendsTheMainRoutersDevicesToTheServer() {
        // A null receiver in setLong works only on a static field; this zeroes ZteSync's private
        // lastAttempt before the activity opens.
        ZteSync::class.java.getDeclaredField("lastAttempt").apply { isAccessible = true }.setLong(null, 0L)
        // The wait below passes only once this value has changed, which means the server got a new
        // snapshot after the activity opened.
        val before = Stubs.api(url, "/api/devices").getLong("zte_snapshot_at")
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stubs.until(20000) { Stubs.api(url, "/api/devices").getLong("zte_snapshot_at") != before && ZteSync.lastText(app).isNotEmpty() }
        assertTrue(ZteSync.lastText(app).startsWith("نجح"))
    }

    @Test fun anAllowedDeviceShowsAsAllowed() {
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.push(MonitorScreen(act))
        tap("افحص دلوقتي")
        // Counts every view, anywhere on the screen, whose text equals word.
        val pills = { word: String -> views().count { (it as? TextView)?.text == word } }
        Stubs.until(20000) { pills("غريب") > 0 }
        // Kept so the check below proves that exactly one device moved from stranger to allowed.
        val strangers = pills("غريب")
        tap("اسمح")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Stubs.until(20000) { pills("مسموح") == 1 }
        assertEquals(strangers - 1, pills("غريب"))
    }

    @Test fun aPeriodOverMidnightCountsInEachDay() {
        // Today's local 00:00:00 in seconds; the stored session runs from midnight-3600 to
        // midnight+1800, so the history should split it into 3600 s on the day before and 1800 s
        // on today.
        val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }.timeInMillis / 1000
        Store.put(app, "mon_devs", JSONObject().put("aa:bb:cc:00:00:01", JSONObject().put("name", "Laptop").put("src", "zte")
            .put("last", midnight + 1800).put("s", JSONArray().put(JSONArray().put(midnight - 3600).put(midnight + 1800)))).toString())
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.push(MonitorScreen(act))
        tap("السجل الكامل")
        assertTrue(text().contains(Fmt.dayMonth(midnight - 3600) + " — " + Monitor.durText(3600)))
        assertTrue(text().contains(Fmt.dayMonth(midnight) + " — " + Monitor.durText(1800)))
    }

    @Test fun aRouterDownShowsTheInAppCardWithoutTheOverlayPermission() {
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Counts the callbacks, so each wait can tell which check has finished.
        var checked = 0
        RouterWatch.check(act) { checked++ }
        Stubs.until(20000) { checked == 1 }
        assertTrue(RouterWatch.state(app).any { it.id == "zte" && it.up })
        // A port taken from a closed ServerSocket has nothing listening, so the main router now
        // looks down; ZteClient.drop follows the host change, as in Stubs.router.
        Store.put(app, "zte_hosts", "127.0.0.1:" + ServerSocket(0).use { it.localPort })
        ZteClient.drop()
        RouterWatch.check(act) { checked++ }
        // Overlays were never allowed in this test, so the dialog that shows is the in-app card.
        Stubs.until(20000) { checked == 2 && ShadowDialog.getLatestDialog()?.isShowing == true }
        val card = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(text(card).contains("الراوتر الرئيسي (وى)"))
        tap("افتح مراقبة الشبكة", card)
        assertEquals("مراقبة الشبكة", act.headerTitle.text.toString())
    }

    @Test fun aRouterBackUpShowsHowLongItWasDown() {
        Store.put(app, "rw_state", JSONArray().put(JSONObject().put("id", "zte").put("n", "الراوتر الرئيسي (وى)")
            .put("m", RouterWatch.DOWN).put("t", System.currentTimeMillis() / 1000 - 7200)).toString())
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var checked = false
        RouterWatch.check(act) { checked = true }
        Stubs.until(20000) { checked && ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(text(ShadowDialog.getLatestDialog().window!!.decorView).contains("كانت واقفة " + Monitor.durText(7200)))
    }

    @Test fun aNewerOverlayKeepsItsOwnTwentySeconds() {
        ShadowSettings.setCanDrawOverlays(true)
        RouterOverlay.show(app, "وقعة: «Ruijie 5G»", "", "")
        // The looper's clock is advanced without real waiting: the second overlay comes at 15 s,
        // and the check comes at 21 s, when the newer overlay has had 6 of its 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        RouterOverlay.show(app, "الراوتر الرئيسي (وى)", "", "", true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(1, overlays().size)
    }

    @Test fun theOverlaysButtonOpensTheMonitorScreen() {
        ShadowSettings.setCanDrawOverlays(true)
        RouterOverlay.show(app, "وقعة: «Ruijie 5G»", "", "")
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one overlay window exists.
        tap("افتح مراقبة الشبكة", overlays().single())
        // The overlay opens the screen through an activity started with the extra open=monitor.
        assertEquals("monitor", shadowOf(app).nextStartedActivity.getStringExtra("open"))
    }
}
