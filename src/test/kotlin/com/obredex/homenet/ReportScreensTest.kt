/*
 * Opens each report screen as its opener would, by pushing it onto MainActivity or selecting its
 * tab, and compares what it shows with what the HomeNet server answers through api. Expected
 * values are read from the server beside the app, so the checks follow whatever data the server
 * holds rather than fixed numbers. Texts are joined with newlines, which lets a check match a
 * label and its value on adjacent lines. CSV exports are checked by taking the share chooser's
 * inner intent and reading the named file from the activity's cache directory.
 */
package com.obredex.homenet

import android.view.View
import android.widget.CheckBox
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

/** The report screens, each opened as its opener does, against the HomeNet stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReportScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var url: String
    private lateinit var act: MainActivity

    @Before fun start() {
        // The returned URL is kept so api can read the same server the app talks to.
        url = Stubs.homenet(app)
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** What the stand-in answers now, read beside the app. */
    private fun api(path: String) = Stubs.api(url, path)

    private fun views(v: View = act.content) = Stubs.views(v)
    private fun text() = views().filterIsInstance<TextView>().joinToString("\n") { it.text }
    private fun tap(label: String) = views().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == label }.performClick()
    private fun field(hint: String) = views().filterIsInstance<EditText>().first { it.hint.toString() == hint }

    private fun open(s: Screen) = act.push(s)

    @Test fun usageChartShowsFourteenDaysScaledToTheBusiest() {   // ReportsScreen opens it
        val days = HashMap<String, Long>()
        api("/api/usage?days=14").getJSONArray("usage").let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let { days.merge(it.getString("day"), it.optLong("bytes_up") + it.optLong("bytes_down"), Long::plus) }
        }
        open(ChartScreen(act))
        // The busiest day's formatted total appearing means the chart has been drawn from the
        // reply.
        Stubs.until { text().contains(Fmt.bytes(days.values.max())) }
        // Each bar shows the last five characters of its day on one line and the day's formatted
        // total on the next.
        for ((d, v) in days) assertTrue(d, text().contains(d.takeLast(5) + "\n" + Fmt.bytes(v)))
    }

    @Test fun speedShowsTheWeekAndRunsATest() {   // SettingsScreen opens it
        open(SpeedScreen(act))
        // Counted before the tap so the wait below can tell when the new test has been stored.
        val before = api("/api/speed?days=7").getJSONArray("tests").length()
        Stubs.until { text().contains("ميجابت/ث") }
        tap("ابدأ اختبار السرعة")
        Stubs.until(20000) { api("/api/speed?days=7").getJSONArray("tests").length() == before + 1 }
        val o = api("/api/speed?days=7")
        // Locale.US keeps a dot as the decimal mark whatever the default locale, matching the
        // one-decimal average on screen.
        Stubs.until { text().contains("المتوسط " + "%.1f".format(java.util.Locale.US, o.getDouble("avg"))) }
    }

    @Test fun thresholdsReadAndSaveWithEmptyAsZero() {   // SettingsScreen opens it
        val was = api("/api/thresholds")
        open(ThresholdsScreen(act))
        val net = field("حد الشبكة كلها في اليوم (ميجا)")
        // The field is filled from the server's net_mb before it is cleared.
        Stubs.until { net.text.toString() == was.getInt("net_mb").toString() }
        net.setText("")
        field("حد الجهاز الواحد في اليوم (ميجا)").setText("250")
        tap("احفظ الحدود")
        Stubs.until { api("/api/thresholds").getInt("device_mb") == 250 }
        // The emptied field is saved as 0, and package_gb, left untouched, keeps its old value.
        assertEquals(0, api("/api/thresholds").getInt("net_mb"))
        assertEquals(was.getInt("package_gb"), api("/api/thresholds").getInt("package_gb"))
        open(ThresholdsScreen(act))   // reopened, the saved limit shows
        Stubs.until { field("حد الجهاز الواحد في اليوم (ميجا)").text.toString() == "250" }
        // A saved zero shows back as an empty field.
        assertEquals("", field("حد الشبكة كلها في اليوم (ميجا)").text.toString())
    }

    @Test fun weekReportExportedAsCsvHoldsTheRows() {   // SettingsScreen opens it
        val rows = api("/api/report/week").getJSONArray("rows")
        open(WeekScreen(act))
        Stubs.until { text().contains("خد التقرير معاك") }
        tap("Excel")
        val send = org.robolectric.Shadows.shadowOf(act).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)!!
        val csv = java.io.File(act.cacheDir, uri.lastPathSegment!!).readText()
        for (i in 0 until rows.length()) rows.getJSONObject(i).let { r ->
            val name = r.getString("name").let { if (it.contains(",")) "\"$it\"" else it }
            assertTrue(csv, csv.contains("$name,${r.getLong("sec")},${r.getLong("down")},${r.getLong("up")}\r\n"))
        }
    }

    @Test fun viewerCodeIsMadeAndCancelled() {   // SettingsScreen opens it
        open(ViewerScreen(act))
        tap("اعمل كود مشاهدة")
        Stubs.until { text().contains("الكود: ") }
        // Whatever follows the code label up to the line's end must be non-blank.
        assertTrue(text().substringAfter("الكود: ").substringBefore("\n").isNotBlank())
        tap("الغي الكود")
        Stubs.until { text().contains("اتلغى") }
    }

    @Test fun weeklyScheduleSavesOneRuleAndDeletesTheDevicesRules() {
        act.selectTab(3); tap("جدول لكل يوم")
        val mac = api("/api/devices").getJSONArray("devices").getJSONObject(0).getString("mac")
        // Waits until a device has been picked, shown by the device label no longer holding the
        // choose prompt.
        Stubs.until { text().contains("الجهاز: ") && !text().contains("الجهاز: اختار") }
        views().filterIsInstance<CheckBox>().first { it.text == "التلات" }.isChecked = true
        tap("احفظ الجدول")
        // MACs are compared ignoring case, and only schedule rules count.
        fun schedules() = Rule.list(api("/api/rules")).filter { it.mac.equals(mac, true) && it.kind == "schedule" }
        Stubs.until { schedules().isNotEmpty() }
        tap("امسح جدول الجهاز ده")
        Stubs.until { schedules().isEmpty() }
    }

    @Test fun weeklyScheduleSavesTheHourStillBeingTyped() {
        act.selectTab(3); tap("جدول لكل يوم")
        Stubs.until { text().contains("الجهاز: ") && !text().contains("الجهاز: اختار") }
        views().filterIsInstance<CheckBox>().first { it.text == "الأحد" }.isChecked = true
        field("من").apply { requestFocus(); setText("23") }
        tap("احفظ الجدول")
        Stubs.until { text().contains("الجدول اتحفظ") }
        // Sunday is d 0 and the start s 1380 is 23 × 60 minutes, so the hour typed into the
        // focused field was saved without leaving the field first.
        assertTrue(api("/api/rules").toString().contains("{\"d\":0,\"s\":1380,"))
    }

    @Test fun alertsTabShowsTheAlertsMarksThemReadAndOpensTheDevice() {
        val alerts = api("/api/alerts?limit=60")
        act.selectTab(2)
        // The header shows the server's unread count, and each alert's text must appear.
        Stubs.until { text().contains("${alerts.getInt("unread")} جديد") }
        for (i in 0 until alerts.getJSONArray("alerts").length()) assertTrue(text().contains(alerts.getJSONArray("alerts").getJSONObject(i).getString("text")))
        // Opening the tab alone must bring the server's unread count to 0.
        Stubs.until { api("/api/alerts").getInt("unread") == 0 }
        var v: View = views().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == "نفس الماك ظهر على راوترين" }
        // Climbs to the nearest view with a click listener, which opens the device the alert is
        // about.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        Stubs.until { act.headerTitle.text.toString() == "TV, big" }
    }

    @Test fun reportsTabOpensMonthSpoofTopologyAndTimeline() {
        act.selectTab(5)
        val month = api("/api/report/month").getJSONObject("report")
        Stubs.until { text().contains("افتح تقرير الشهر") }
        tap("افتح تقرير الشهر")
        Stubs.until { text().contains("شهر ${month.getString("month")}") }
        act.onBackPressed(); tap("تنبيهات انتحال الماك")
        Stubs.until { text().contains("نفس الماك ظهر على راوترين") }
        act.onBackPressed(); tap("خريطة الشبكة")
        Stubs.until { text().contains("Laptop") }
        act.onBackPressed(); tap("خط اليوم بالدقيقة")
        val ev = api("/api/timeline?hours=24").getJSONArray("events")
        // An empty timeline passes; otherwise the first event's device name must show.
        Stubs.until { ev.length() == 0 || text().contains(ev.getJSONObject(0).optString("device_name")) }
    }

    @Test fun monthReportKeepsTheProjectionThatArrivedFirst() {   // ReportsScreen opens it
        // Reads Net's private static pool by reflection so its threads can be held.
        val pool = Net::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(null) as java.util.concurrent.ExecutorService
        val hold = java.util.concurrent.CountDownLatch(1)
        repeat(3) { pool.execute { hold.await() } }   // one free thread: the summary's reply comes first
        open(MonthReportScreen(act))
        // The latch is released in finally, so the held threads are let go even when the wait
        // fails.
        try { Stubs.until { text().contains("أكتر استهلاكاً") } } finally { hold.countDown() }
        // The projection text must still show after the remaining replies have arrived.
        assertTrue(text().contains("توقع الشهر"))
    }

    @Test fun logTabShowsEventsExportsThemAndShowsTheCommands() {
        val events = api("/api/events").getJSONArray("events")
        act.selectTab(4)
        Stubs.until { text().contains("دخل الشبكة") }
        tap("تصدير السجل (CSV)")
        val send = org.robolectric.Shadows.shadowOf(act).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        val csv = java.io.File(act.cacheDir, send.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)!!.lastPathSegment!!).readText()
        // One header line plus one line per event, each with four comma-separated fields.
        assertEquals(events.length() + 1, csv.trim().lines().size)
        assertTrue(csv.trim().lines().all { it.split(",").size == 4 })
        tap("الأوامر اللي عملتها")
        // The command list must show the rename of the device whose name holds a comma.
        Stubs.until { text().contains("تغيير الاسم") && text().contains("TV, big  •  TV, big") }
    }
}
