/*
 * Drives MainActivity under Robolectric against the HomeNet server that Stubs.homenet sets up
 * before each test, opening a device's screen by tapping its card and then working its buttons.
 * Helpers flatten the view tree through Stubs.views and find views by exact text or hint. Each
 * step waits with Stubs.until for the text it expects, since replies arrive off the main thread.
 * Later tests add the router server from Stubs.router, start WatchService directly, or drive the
 * widget and the boot broadcast through Robolectric shadows.
 */
package com.obredex.homenet

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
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
import java.io.File

/** A device's jobs from tab 0 (DeviceScreen, DeviceReportScreen), the widget and the boot start, against the HomeNet stand-in. */
@RunWith(RobolectricTestRunner::class)
class DeviceScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var act: MainActivity

    /**
     * Stubs.homenet runs before the activity is built, so the activity starts with a server
     * already stored and its first load reads from that server.
     */
    @Before fun start() {
        Stubs.homenet(app)
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun views(v: View = act.content) = Stubs.views(v)
    private fun text() = views().filterIsInstance<TextView>().joinToString("\n") { it.text }
    /**
     * Picks the last shown view with the label, so when a label repeats, the one lowest in the
     * tree is pressed.
     */
    private fun tap(label: String) = views().filterIsInstance<TextView>().last { it.isShown && it.text.toString() == label }.performClick()
    private fun field(hint: String) = views().filterIsInstance<EditText>().first { it.hint.toString() == hint }

    /** Taps a device's card on tab 0, as the user opens its DeviceScreen. */
    private fun openLaptop(name: String = "Laptop") {
        Stubs.until { text().contains(name) }
        // The card's text ends with the device name; the loop climbs parents until it reaches the
        // clickable card, because the text view itself takes no clicks.
        var v: View = views().filterIsInstance<TextView>().first { it.isShown && it.text.endsWith(name) }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        // The header shows the device name only once DeviceScreen is open for that device.
        assertEquals(name, act.headerTitle.text.toString())
    }

    @Test fun renameCutRestoreAndImportant() {
        openLaptop()
        field("اسم الجهاز").setText("Work laptop"); tap("حفظ الاسم")
        // EditText is excluded so the check passes only once a plain label shows the new name, not
        // merely the field that was typed into.
        Stubs.until { text().contains("تم الحفظ") && views().any { it is TextView && it !is EditText && it.text.toString() == "Work laptop" } }
        tap("قطع 15 دقيقة")
        Stubs.until { text().contains("مقطوع مؤقتاً") && text().contains("آخر محاولة") }
        tap("رجّع النت")
        Stubs.until { text().contains("متصل بالنت") }
        tap("بلّغني لو الجهاز ده غاب أو رجع")
        Stubs.until { text().contains("مفعّل: هيوصلك إشعار") }
    }

    @Test fun importantToggleWritesNothingWhenTheListReadFails() {
        openLaptop()
        Stubs.until { text().contains("مش مفعّل.") }
        val url = Store.server(app)
        Store.put(app, "server", "http://127.0.0.1:1")   // the read fails; its reply waits on the main looper
        // The sleep lets the failing read finish before the real address is put back, so any write
        // the toggle made afterwards would reach the server and show in the list below.
        tap("بلّغني لو الجهاز ده غاب أو رجع"); Thread.sleep(1000)
        Store.put(app, "server", url)
        Stubs.until { text().contains("فشل") || text().contains("اتسجل") }
        // The server's important list still holds only its one MAC, which shows the toggle wrote
        // nothing after its read failed.
        assertEquals("[\"AA:BB:CC:00:00:01\"]", Stubs.api(url, "/api/important").getJSONArray("important").toString())
    }

    @Test fun budgetRuleRefusedEmptyThenAddedAndDeletedAndExpectRuleAdded() {
        openLaptop()
        tap("حدد المدة")
        // Checked at once without waiting: an empty hours field is refused before anything is
        // sent.
        assertTrue(text().contains("اكتب عدد ساعات صحيح"))
        field("عدد الساعات في اليوم (مثال 2)").setText("2"); tap("حدد المدة")
        Stubs.until { text().contains("مدة يومية 2 ساعة") }
        tap("حذف")
        Stubs.until { text().contains("اتحذفت") && !text().contains("مدة يومية 2 ساعة") }
        field("المدة بالدقايق (مثال 60)").setText("60"); tap("فعّل التنبيه")
        Stubs.until { views().any { it is TextView && it.text.toString() == "expect" } }
    }

    @Test fun deviceReportExportedAsCsvHoldsItsDays() {
        openLaptop()
        tap("تقرير الجهاز ده")
        Stubs.until { text().contains("Excel") }
        tap("Excel")
        // The started activity is a chooser; its EXTRA_INTENT carries the send intent, and the
        // stream URI's last path segment names the CSV file in the cache directory.
        val send = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val csv = File(act.cacheDir, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment!!).readText()
        // The header row must be present, and at least one row must be a yyyy-MM-dd day followed
        // by three numbers.
        assertTrue(csv, csv.contains("اليوم,المدة بالثواني") && Regex("\\d{4}-\\d\\d-\\d\\d,\\d+,\\d+,\\d+").containsMatchIn(csv))
    }

    @Test fun widgetShowsTheCountAndBootStartsTheWatch() {
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val id = mgr.createWidget(Widget::class.java, R.layout.widget)
        Stubs.until { Store.get(app, "w_count", "").contains("متصل") }
        // The widget is checked only after w_count is stored; its text must start with 3 of 4
        // connected.
        Stubs.until { mgr.getViewFor(id).findViewById<TextView>(R.id.w_count)!!.text.startsWith("3 متصل من 4") }
        // Cleared so the peek below can only see a service started by the boot broadcast.
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        Stubs.until { shadowOf(app).peekNextStartedService()?.component?.className == WatchService::class.java.name }
    }

    @Test fun watchServicePollRecordsTheRoutersDevicesThatMonitorScreenShows() {
        Stubs.router(app)
        // Flags 0 and start id 1; the test then waits up to 15 seconds for a poll to record an
        // open device.
        Robolectric.buildService(WatchService::class.java).create().startCommand(0, 1)
        Stubs.until(15000) { Monitor.devices(app).any { it.open } }
        act.push(MonitorScreen(act))   // RouterOverlay opens it
        val d = Monitor.devices(app).first { it.open }
        // A blank device name is shown with the no-name label, so the expected line uses the same
        // fallback.
        assertTrue(text().contains("${d.name.ifBlank { "بدون اسم" }}  •  ${d.mac}") && text().contains("متصل دلوقتي"))
        tap("السجل الكامل")
        assertEquals("سجل الجهاز", act.headerTitle.text.toString())
    }

    @Test fun mainRouterDeviceIsCutByARouterRuleThatUndoRemoves() {
        Stubs.router(app)
        // Phone is opened here because the router rules section is awaited on its screen.
        openLaptop("Phone")
        Stubs.until(15000) { text().contains("قواعد الراوتر (دلوقتي)") }
        tap("قطع النت عن الجهاز")
        Stubs.until(15000) { text().contains("آخر محاولة: اتقطع من الراوتر") && text().contains("تراجع: احذف القاعدة") }
        tap("تراجع: احذف القاعدة")
        Stubs.until(15000) { text().contains("مفيش أي قاعدة محفوظة على الراوتر") && !text().contains("تراجع: احذف القاعدة") }
    }
}
