/*
 * Exercises the routers tab, the router settings page and WhitelistScreen against router web-admin
 * servers: Stubs.router starts the main one and its host is handed to Stubs.homenet before each
 * test. Activities are built per test by launch, so a test can change Store values first. Actions
 * that need confirming are approved through the latest AlertDialog's positive button. Other tests
 * parse a router row with ZteParse directly, check RouterWatch after a router check, and stop and
 * restart the router server to see the tab recover.
 */
package com.obredex.homenet

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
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
import java.net.ServerSocket
import java.time.Duration

/** The routers tab and RouterScreen against the routers' web-admin stand-ins. */
@RunWith(RobolectricTestRunner::class)
class RouterScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var act: MainActivity
    private lateinit var host: String

    /**
     * The router starts first because its host string, address and port, is passed to
     * Stubs.homenet.
     */
    @Before fun start() { host = Stubs.router(app); Stubs.homenet(app, host) }

    private fun launch(tab: Int) {
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.selectTab(tab)
    }
    private fun views(v: View = act.content) = Stubs.views(v)
    private fun text() = views().filterIsInstance<TextView>().joinToString("\n") { it.text }
    private fun tap(label: String) = views().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == label }.performClick()
    private fun box(hint: String) = views().filterIsInstance<EditText>().first { it.hint?.toString() == hint }
    /**
     * Presses the positive button of the newest dialog.
     */
    private fun confirm() = (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test fun routersTabReadsTheMainRouterAndItsAllowListTakesAndDropsAnEntry() {
        launch(1)
        Stubs.until(20000) { text().contains("جهاز على الراوتر • الواي فاي: 2.4GHz:ON • 5GHz:ON") }
        assertTrue(text().contains(host))
        tap("المسموح لهم بالاتصال")
        Stubs.until { text().contains("مفيش أجهزة في القايمة") }
        // The MAC is typed uppercase with dashes; it must show back lowercase with colons.
        box("الماك — aa:bb:cc:dd:ee:ff").setText("AA-BB-CC-DD-EE-99")
        box("اسم الجهاز (اختياري)").setText("Tablet")
        tap("ضيف للقايمة"); confirm()
        // The entry count is shown in Arabic-Indic digits.
        Stubs.until { text().contains("المسموح لهم (١)") && text().contains("aa:bb:cc:dd:ee:99") }
        act.selectTab(6); tap("الواي فاي والضيف وإعادة التشغيل ومنع مواقع"); tap("المسموح لهم على واي فاي البيت")
        // The same entry must also appear, with its name, in the settings page's allow list.
        Stubs.until { text().contains("الأجهزة المسموح لها (1)") && text().contains("Tablet") }
        act.selectTab(1)   // the tab's router read logs its session out when done, so the list is opened after it
        Stubs.until(20000) { text().contains("جهاز على الراوتر • الواي فاي") }
        tap("المسموح لهم بالاتصال")
        Stubs.until { text().contains("aa:bb:cc:dd:ee:99") }
        tap("حذف"); confirm()
        Stubs.until { text().contains("اتحذف aa:bb:cc:dd:ee:99 — الراوتر نفّذ") && text().contains("المسموح لهم (٠)") }
    }

    @Test fun anOlderAllowListReadEndingLateLeavesTheNewerReadsTimeout() {
        // Sets ZteSync's private static lastAttempt to now by reflection before the activity
        // starts.
        ZteSync::class.java.getDeclaredField("lastAttempt").apply { isAccessible = true }.setLong(null, System.currentTimeMillis())
        launch(0)
        val first = ServerSocket(0).apply { soTimeout = 10000 }; val second = ServerSocket(0)   // routers that never answer
        Store.put(app, "zte_hosts", "127.0.0.1:${first.localPort}"); ZteClient.drop()
        val screen = WhitelistScreen(act).also { act.push(it) }
        // Accepting the connection proves the first read has reached the first host before the
        // host is changed.
        val call = first.accept()
        Store.put(app, "zte_hosts", "127.0.0.1:${second.localPort}"); ZteClient.drop()
        // Starts a newer read, which goes to the second host and gets no answer.
        screen.refresh()
        call.close(); first.close(); Thread.sleep(1500)   // the older read ends, with an error
        // After the older read has failed and 13 seconds pass on the main looper, the screen must
        // show the watchdog line for the newer read, not the older read's error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        assertTrue(text().contains(ReadWatchdog.line("الراوتر")))
        second.close()
    }

    @Test fun routerScreenSwitchesWifiOffBlocksSitesAndReboots() {
        launch(6)
        tap("الواي فاي والضيف وإعادة التشغيل ومنع مواقع")
        assertEquals("الراوتر", act.headerTitle.text.toString())
        // The page's first read of the router can take up to 20 seconds.
        Stubs.until(20000) { text().contains("2.4GHz شغال") && text().contains("شبكة الضيافة مقفولة") }
        tap("اقفل الواي فاي")
        Stubs.until { text().contains("بعد: 2.4GHz:OFF • 5GHz:OFF") && text().contains("5GHz مقفول") }
        box("الماك — aa:bb:cc:dd:ee:ff").setText("aa:bb:cc:00:00:01")
        box("المواقع، كل موقع في سطر (لحد 5)").setText("example.com\nvideo.example")
        tap("امنع المواقع دي")
        // The blocked sites are echoed back and the typed MAC shows uppercase.
        Stubs.until { text().contains("اتحفظت على الراوتر: example.com, video.example") && text().contains("AA:BB:CC:00:00:01") }
        tap("إعادة تشغيل الراوتر"); confirm()
        Stubs.until { text().contains("الراوتر بدأ إعادة التشغيل") }
    }

    @Test fun ruijieLoginTryReportsTheRoutersAnswer() {
        launch(1)
        Stubs.until { text().contains("المسموح لهم — Ruijie 5G") }
        tap("المسموح لهم — Ruijie 5G"); tap("جرّب الدخول المحلي للراوتر (اختبار)")
        // The button's label holds the host stored under rj_host_negma, so it is built from Store.
        val go = "جرّب الدخول لـrouter negma (" + Store.get(app, "rj_host_negma", "") + ")"
        box("الباسورد").setText("wrong")
        tap(go)
        // A wrong password reports the https address tried and that no token came back.
        Stubs.until { text().contains("فشل: اتصلنا على https://") && text().contains("مفيش توكن رجع") }
        box("الباسورد").setText("rj-admin")
        tap(go)
        Stubs.until { text().contains("دخلنا ✓") && text().contains("محاولة دخول (form): رد 200 — رجع توكن") }
    }

    @Test fun aWrongRouterPasswordIsRefusedOnTheRoutersTab() {
        // The wrong password is stored before launch, so the tab's first read uses it.
        Store.putSecret(app, "zte_pass", "wrong")
        launch(1)
        Stubs.until(20000) { text().contains("مش قادر أدخل على الراوتر: الراوتر رجّع صفحة تسجيل الدخول") }
    }

    @Test fun settingsPullsTheRouterLoginFromTheServerAndKeepsIt() {
        // Empty password and hosts make the pull below the only source of login details.
        Store.putSecret(app, "zte_pass", ""); Store.put(app, "zte_hosts", "")
        launch(6)
        Stubs.until { !text().contains("بجيب الحالة…") }
        tap("اسحب بيانات الراوتر من السيرفر")
        Stubs.until { text().contains("نجح: اتسحبت بيانات الدخول") }
        assertEquals("zte-admin", Store.getSecret(app, "zte_pass"))
        tap("اتصل بالراوتر واقرا")
        Stubs.until(20000) { !text().contains("بجرب أدخل على الراوتر...") }
        // Connecting stores the router host it reached.
        assertEquals(host, Store.get(app, "zte_hosts", ""))
        tap("اقرا الأجهزة وارفعها للسيرفر")
        Stubs.until(20000) { text().contains("نجح: ٢ جهاز من الراوتر ($host)") }
    }

    @Test fun syncReadsTheRoutersDevicesAndSendsThemToTheServer() {
        launch(6)
        Stubs.until { !text().contains("بجيب الحالة…") }
        tap("اقرا الأجهزة وارفعها للسيرفر")
        Stubs.until(20000) { text().contains("نجح: ٢ جهاز من الراوتر ($host)") }
    }

    @Test fun aDeviceRowWithOnlyAnIpAndAMacKeepsTheIpAsItsIp() {
        // A row with only an IP cell and a MAC cell must give an empty name and keep the IP.
        val d = ZteParse.devices("<table><tr><td>192.168.1.7</td><td>aa:bb:cc:00:00:09</td></tr></table>").single()
        assertEquals(listOf("", "192.168.1.7"), listOf(d.name, d.ip))
    }

    @Test fun routerCheckFindsTheMainRouterUp() {
        launch(0)
        act.push(MonitorScreen(act))   // RouterOverlay opens it
        tap("افحص الراوترات")
        Stubs.until(30000) { text().contains("الراوتر الرئيسي (وى)\nشغال ·") }
    }

    @Test fun routerCheckFindsTheRuijieRouterDownFromTheServer() {
        launch(0)
        act.push(MonitorScreen(act))
        tap("افحص الراوترات")
        Stubs.until(30000) { text().contains("Ruijie 5G\nواقع ·") && text().contains("Ruijie Cloud بيقول مش متصل") }
        // After the check, RouterWatch lists the Ruijie router alone as down.
        assertEquals(listOf("rj-5g"), RouterWatch.down(app).map { it.id })
    }

    @Test fun theRoutersTabReadsTheRouterAgainAfterItRestarts() {
        val read = "جهاز على الراوتر • الواي فاي: 2.4GHz:ON • 5GHz:ON"
        launch(1)
        Stubs.until(20000) { text().contains(read) }
        // The port is taken after the colon in the host string.
        val port = host.substringAfter(":").toInt()
        Stubs.stop(port)
        act.selectTab(1)
        // With the server stopped, reselecting the tab must report the router as unreachable,
        // within 40 seconds.
        Stubs.until(40000) { text().contains("مش قادر أدخل على الراوتر: الراوتر مش واصل خالص من الموبايل") }
        // Restarted on the same port, so the stored host is valid again.
        Stubs.start("zte_router.py", port = port)
        act.selectTab(1)
        Stubs.until(40000) { text().contains(read) }
    }
}
