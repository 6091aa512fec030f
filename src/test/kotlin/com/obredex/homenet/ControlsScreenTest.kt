/*
 * Drives the controls tab of MainActivity end to end against the local HomeNet server started by
 * Stubs.homenet, by tapping visible views by their exact text. After each tap, a test waits
 * through Stubs.until for the screen text, then checks the server's own state read straight from
 * its API with Stubs.api. Setup opens tab 3 and waits until the cut count and the guest status
 * have loaded, so every test starts on a filled screen. code() makes a guest code on GuestScreen
 * and comes back, which the tests that open a guest network need first. Some tests change Store (a
 * wrong token, router hosts) to send the app down its failing paths.
 */
package com.obredex.homenet

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** The controls tab (tab 3) and the guest screen it opens, against the HomeNet stand-in. */
@RunWith(RobolectricTestRunner::class)
class ControlsScreenTest {
    /**
     * Store writes on the application reach the activity too, since both open the same preference
     * files.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Base address from Stubs.homenet, used by api() to read the server's state apart from the
     * screen.
     */
    private lateinit var url: String
    private lateinit var act: MainActivity

    @Before fun start() {
        // The server is set up before the activity is built.
        url = Stubs.homenet(app)
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.selectTab(3)
        // The leading space in " مقطوع" matches the cut-count line only after its number has been
        // written.
        Stubs.until { text().contains(" مقطوع") && text().contains("الحالة: مقفولة") }
    }

    private fun api(path: String) = Stubs.api(url, path)
    private fun views(v: View = act.content) = Stubs.views(v)
    private fun text() = views().filterIsInstance<TextView>().joinToString("\n") { it.text }
    /**
     * Taps the first shown TextView whose whole text equals label; when none matches, first()
     * throws and the test fails there.
     */
    private fun tap(label: String) = views().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == label }.performClick()
    private fun devices() = api("/api/devices").getJSONArray("devices").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * True when the negma guest network exists on the server.
     */
    private fun negmaOpen() = api("/api/guest/ssid?action=status&target=negma").getJSONObject("state").getBoolean("exists")

    /** A code made on GuestScreen, opened from the controls' guest card. */
    private fun code(): String {
        // Opens GuestScreen from the guest card and makes an 8-digit code there.
        tap("كود الضيوف والـQR والسجل")
        tap("اعمل كود 8 أرقام")
        // Going back returns to the controls tab, so later taps find its buttons; the code is then
        // read from Guest.
        @Suppress("DEPRECATION") act.onBackPressed()
        return Guest.current(act)!!.code
    }

    @Test fun cutsAllDevicesThenRestoresThem() {
        assertEquals("التحكم", act.headerTitle.text.toString())
        tap("اقطع النت عن الكل")
        // Counts go through Fmt.num so they match the digits the screen uses; the server holds 4
        // devices.
        Stubs.until { text().contains(Fmt.num(4) + " مقطوع") }
        assertTrue(devices().all { it.getBoolean("blocked") })
        tap("رجّع النت للكل")
        // Waits for both the success message and the count back at zero before checking the
        // server.
        Stubs.until { text().contains("نجح: رجع النت لـ " + Fmt.num(4) + " جهاز") && text().contains(Fmt.num(0) + " مقطوع") }
        assertFalse(devices().any { it.getBoolean("blocked") })
    }

    @Test fun marksAllDevicesKnown() {
        tap("اعتمد كل الأجهزة الجديدة")
        Stubs.until { text().contains("اتعتمدوا") }
        assertTrue(devices().all { it.getBoolean("known") })
    }

    @Test fun lockModeOnAndOffAndSleepMode() {
        // The count before the mode is kept, so turning the mode off is checked against it rather
        // than against zero.
        val blocked = api("/api/summary").getInt("blocked")
        tap("شغّل الوضع"); Stubs.until { text().contains("الوضع شغال") }
        assertEquals(4, api("/api/summary").getInt("blocked"))
        tap("وقّف الوضع"); Stubs.until { text().contains("الوضع وقف") }
        assertEquals(blocked, api("/api/summary").getInt("blocked"))
        tap("وضع النوم: كل يوم 22:00 — 07:00")
        Stubs.until { text().contains("وضع النوم اتفعّل على 4 جهاز") }
        val rules = api("/api/rules").getJSONArray("rules").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // 22:00 gives start_min 22 × 60 = 1320; each of the 4 devices gets one such rule.
        assertEquals(4, rules.count { it.getString("label") == "22:00-07:00" && it.getInt("start_min") == 22 * 60 })
    }

    @Test fun pausesTheRulesForHoursThenRestoresThem() {
        tap("افتح النت الساعات دي")
        // The first tap with an empty box only asks for hours; the server's pause stays at 0.
        assertTrue(text().contains("اكتب عدد ساعات"))
        assertEquals(0L, api("/api/pause").getLong("until"))
        views().filterIsInstance<EditText>().first { it.hint == "عدد الساعات" }.setText("2")
        tap("افتح النت الساعات دي")
        Stubs.until { text().contains("القواعد واقفة لحد") }
        val until = api("/api/pause").getLong("until")
        // 2 hours is 7200 s; the lower bound of 7190 leaves room for seconds passing between the
        // request and this check.
        assertTrue(until - Guest.now() in 7190..7200)
        assertTrue(text().contains("اتفتح 2 ساعة") && text().contains(Fmt.time(until)))
        tap("رجّع القواعد دلوقتي")
        Stubs.until { text().contains("رجعنا القواعد") && !text().contains("القواعد واقفة") }
    }

    @Test fun opensAGuestNetWithACodeAndClosesIt() {
        tap("افتح")
        // Opening with no live code is refused, and negma stays closed.
        Stubs.until { text().contains("مفيش كود ضيف شغال — اعمل كود الأول") }
        assertFalse(negmaOpen())
        val code = code()
        assertTrue(text().contains("الكود الشغال: " + Guest.codeText(code)))
        tap("افتح")
        Stubs.until { text().contains("نجح — نيجما مفتوحة") && text().contains("الحالة: شغالة ومعزولة") }
        // pwMatch with the code in the query confirms the network's password is that code.
        assertTrue(api("/api/guest/ssid?action=status&target=negma&code=$code").getJSONObject("state").getBoolean("pwMatch"))
        tap("اقفل")
        Stubs.until { text().contains("نجح — نيجما مقفولة") && text().contains("الحالة: مقفولة") }
        assertFalse(negmaOpen())
        // Closing the network also clears the live code.
        assertNull(Guest.current(act))
    }

    @Test fun aTimedNetShowsItsTimeLeft() {
        code()
        tap("ساعة")
        tap("افتح بالمؤقت")
        Stubs.until { text().contains("والمؤقت اتسلّح (60 دقيقة)") && text().contains("الحالة: شغالة") }
        assertTrue(text().contains("مؤقت: بيتقفل بعد "))
        // "ساعة" picks a one-hour timer: 3600 s, less a few seconds of slack.
        assertTrue(Store.get(act, "guest_until_negma", "0").toLong() - Guest.now() in 3590..3600)
        assertTrue(negmaOpen())
    }

    @Test fun aTimerTheServerRefusesIsNotKept() {
        code()
        Store.putSecret(app, "token", "wrong")
        // With a wrong token the server refuses the timer; arm still reports true, but the stored
        // end time has to fall back to "0".
        assertTrue(GuestArmFlow.arm(act, 60, mapOf("negma" to GuestArm.CLOSED), listOf("negma")).arm)
        Stubs.until { Store.get(act, "guest_until_negma", "0") == "0" }
    }

    @Test fun opensAndClosesBothNets() {
        code()
        tap("افتح على الاتنين")
        // The per-network results are joined by a newline in one text.
        Stubs.until { text().contains("نيجما: نجح\nراوتر الـ5G: نجح") }
        tap("اقفل الاتنين")
        Stubs.until { text().contains("مفيش كود ضيف شغال") && !text().contains("الحالة: شغالة") }
        assertFalse(api("/api/guest/ssid?action=status&target=5g").getJSONObject("state").getBoolean("exists"))
    }

    @Test fun listsTheGuestRoutersDevicesOnly() {
        // Only devices on the 5G guest router are listed: Laptop shows, and Phone, which is not on
        // it, does not.
        Stubs.until { text().contains("الـ5G — 2 جهاز") }
        assertTrue(text().contains("• Laptop — AA:BB:CC:00:00:03 — متصل"))
        assertFalse(text().contains("• Phone"))
    }

    @Test fun guestScreenOpensTheNetWithTheCodeAndClosesIt() {
        tap("كود الضيوف والـQR والسجل")
        assertEquals("كود الضيوف", act.headerTitle.text.toString())
        tap("اعمل كود 8 أرقام")
        val code = Guest.current(act)!!.code
        tap("افتح الشبكة")
        Stubs.until { text().contains("نجح: الشبكة اتعملت") && text().contains("الراوتر أكد إنه هو باسورد الشبكة") }
        assertTrue(text().contains(Guest.codeText(code)) && negmaOpen())
        tap("ابعت صورة الـQR لوحده")
        // The share goes through a chooser, so the sent intent is read from its EXTRA_INTENT.
        val sent = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", sent.type)
        // The QR image written to the cache directory must not be empty.
        assertTrue(File(act.cacheDir, "guest-code-qr.png").length() > 0)
        tap("اقفل الشبكة")
        Stubs.until { text().contains("مقفولة — مفيش كود شغال") }
        assertFalse(negmaOpen())
        assertTrue(text().contains("الأكواد اللي فاتت\nكود مقفول"))
    }

    @Test fun guestScreenTimesOnlyTheNetThatWasClosedAndCancelsTheTimers() {
        tap("كود الضيوف والـQR والسجل")
        // One network starts closed and the other open, so the one-hour timer applies only to the
        // closed one; hence exactly one timer line.
        Stubs.until { text().contains("الحالة: مقفولة") && text().contains("الحالة: مفتوحة") }
        tap("ساعة")
        tap("افتح على الاتنين")
        Stubs.until { text().contains("نيجما: نجح\nالـ5G: نجح") }
        assertEquals(1, Regex("مؤقت: بيتقفل بعد").findAll(text()).count())
        assertTrue(Store.get(act, "guest_until_negma", "0").toLong() > Guest.now())
        tap("إلغاء كل المؤقتات")
        assertTrue(text().contains("مفيش مؤقت شغال") && !text().contains("مؤقت: بيتقفل"))
    }

    @Test fun guestScreenReadsANewCodeAgainAndKeepsTimersWhoseCancelFailed() {
        tap("كود الضيوف والـQR والسجل")
        tap("اعمل كود 8 أرقام")
        tap("افتح الشبكة")
        Stubs.until { text().contains("الراوتر أكد إنه هو باسورد الشبكة") }
        tap("غيّر الكود دلوقتي")
        Stubs.until { text().contains("الكود مش شغال على الشبكة لسه") }
        val until = "${Guest.now() + 3600}"
        Store.put(app, "guest_until_negma", until)
        // With the stored timer in place and a wrong token, the cancel fails on the server and the
        // stored end time must stay exactly as written.
        Store.putSecret(app, "token", "wrong")
        tap("إلغاء كل المؤقتات")
        Stubs.until { Store.get(app, "guest_until_negma", "0") == until }
    }

    @Test fun weCardReadsThenOpensTheMainRoutersGuestNet() {
        // Points ZteClient at a router script started by Stubs.start, with its credentials; drop()
        // clears any cached session so the new host is used.
        Store.put(app, "zte_hosts", "127.0.0.1:" + Stubs.start("zte_router.py"))
        Store.putSecret(app, "zte_user", "admin"); Store.putSecret(app, "zte_pass", "zte-admin")
        ZteClient.drop()
        tap("اقرا تاني")
        // Without a Wi-Fi transport, the card shows WeStale.OUTSIDE_PRESS; adding one below lets
        // the next read reach the router.
        assertTrue(text().contains(WeStale.OUTSIDE_PRESS))
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        tap("اقرا تاني")
        // Router reads get a 20-second limit.
        Stubs.until(20000) { text().contains("الحالة: شبكة الضيافة مقفولة") && text().contains("محاولة 1 خلصت") }
        tap("افتح شبكة الضيافة")
        Stubs.until(20000) { text().contains("الحالة: شبكة الضيافة مفتوحة") }
        // The whole before/after answer from the router is checked, line by line.
        assertTrue(text().contains("نجح: قبل: شبكة الضيافة مقفولة\nبعد: مفتوحة\nقبل: مقفولة — بعد: مفتوحة"))
    }

    @Test fun guestScreenReplacesTheLiveCodeThenClosesIt() {
        tap("كود الضيوف والـQR والسجل")
        tap("اعمل كود 8 أرقام")
        val old = Guest.current(act)!!.code
        tap("افتح الشبكة")
        Stubs.until { text().contains("الراوتر أكد إنه هو باسورد الشبكة") }
        tap("غيّر الكود دلوقتي")
        // Changing the code is checked at once, with no wait: the message shows and the live code
        // differs from the old one.
        assertTrue(text().contains("اتغير الكود") && Guest.current(act)!!.code != old)
        tap("افتح الشبكة")
        // Waits until a shown view reads "اقفله دلوقتي" before tapping it; after the close, no
        // live code remains.
        Stubs.until { views().any { it.isShown && (it as? TextView)?.text == "اقفله دلوقتي" } }
        tap("اقفله دلوقتي")
        assertTrue(text().contains("اتقفل") && Guest.current(act) == null)
    }
}
