/*
 * Launches MainActivity and collects every TextView's text in the content tree through the
 * recursive texts helper, to check the device list, notices and two tabs. One notice test shows a
 * notice both over the content and in NoticesScreen; another shows that a later critical notice
 * survives the earlier notice's timer.
 */
package com.obredex.homenet

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app's start shows the stand-in's devices on tab 0; a notice shows in NoticesScreen. */
@RunWith(RobolectricTestRunner::class)
class DevicesScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Depth first: a view's own text comes before its children's, and a view that is neither a
     * TextView nor a ViewGroup adds nothing.
     */
    private fun texts(v: View): List<String> =
        (if (v is TextView) listOf(v.text.toString()) else emptyList()) +
            if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    @Test fun deviceListAndNotices() {
        Stubs.homenet(app)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stubs.until { texts(act.content).any { "Phone" in it } }
        Notices.add(act, Notices.IMP, "جهاز جديد", "Phone")
        Stubs.until { texts(act.content).any { it == "جهاز جديد" } }   // NoticeBox over the content
        act.push(NoticesScreen(act))
        assertTrue(texts(act.content).any { it == "جهاز جديد" })
    }

    @Test fun aCriticalNoticeOutlivesTheTimerOfTheNoticeBeforeIt() {
        // No server is set up here; the test needs only NoticeBox and the main looper.
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        NoticeBox.show(0, "عادي قبله", ""); NoticeBox.show(2, "حرج بعده", "")
        // Advancing the main looper six seconds runs any hide timer the first notice set; the
        // second notice, shown at level 2, must still be on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(texts(act.content).any { it == "حرج بعده" })
    }

    @Test fun alertsAndReportsTabs() {
        Stubs.homenet(app)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The header is checked without waiting, since selecting a tab sets its title at once.
        act.selectTab(2)
        assertTrue(act.headerTitle.text.toString() == "التنبيهات")
        act.selectTab(5)
        Stubs.until { texts(act.content).any { "تنبيهات انتحال الماك" in it } }
    }
}
