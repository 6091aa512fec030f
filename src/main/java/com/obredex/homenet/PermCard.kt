/*
 * Builds a setup card that checks two permissions: drawing over other apps (through
 * RouterOverlay.canDraw) and notifications enabled for the app. For each permission it shows
 * either a green "enabled" line or an amber warning with a button that opens the matching settings
 * screen. build returns null when both are granted, or after the user has tapped "not now" in the
 * current process. That dismissal is the only state kept in the object.
 */
package com.obredex.homenet

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.content.Context

/** Top card: what the app needs to work properly. Hidden once satisfied. */
object PermCard {

    /**
     * This lives in the object, so it lasts for the whole process; once true, build returns null
     * until the process restarts.
     */
    private var dismissedThisRun = false

    /**
     * If the system call throws, this reports notifications as enabled, so the notification item
     * is treated as satisfied rather than nagging.
     */
    fun notificationsOn(c: Context): Boolean = try {
        (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .areNotificationsEnabled()
    } catch (e: Exception) { true }

    fun build(c: Context): View? {
        if (dismissedThisRun) return null
        val overlay = RouterOverlay.canDraw(c)
        val notif = notificationsOn(c)
        // With both granted there is nothing to ask for, so the caller gets no view at all.
        if (overlay && notif) return null
        val card = Ui.card(c, 14f)
        card.addView(Ui.cardHead(c, "محتاج صلاحيتين عشان التنبيه يوصلك",
            "من غيرهم التنبيه ممكن يعدّي من غير ما تشوفه"))
        if (!overlay) {
            card.addView(Ui.spaced(c, Ui.txt(c,
                "١) التحذير وسط الشاشة مقفول — من غيره التنبيه بيبقى إشعار بس.",
                13f, Ui.AMBER), 10f))
            card.addView(Ui.spaced(c, Ui.btn(c, "اسمح بالظهور فوق التطبيقات",
                Ui.PRIMARY, Color.WHITE) { RouterOverlay.openSettings(c) }, 6f))
        } else {
            card.addView(Ui.spaced(c, Ui.txt(c, "١) التحذير وسط الشاشة: مفعّل ✓",
                13f, Ui.GREEN), 10f))
        }
        if (!notif) {
            card.addView(Ui.spaced(c, Ui.txt(c,
                "٢) إشعارات التطبيق مقفولة من إعدادات الموبايل — مفيش صوت ولا إشعار هيوصلك.",
                13f, Ui.AMBER), 10f))
            card.addView(Ui.spaced(c, Ui.btn(c, "افتح إعدادات إشعارات التطبيق",
                Ui.PRIMARY, Color.WHITE) { openNotificationSettings(c) }, 6f))
        } else {
            card.addView(Ui.spaced(c, Ui.txt(c, "٢) إشعارات التطبيق: مفتوحة ✓",
                13f, Ui.GREEN), 10f))
        }
        // The flag is set before refreshMain, so any build call during the tab reselection returns
        // null.
        card.addView(Ui.spaced(c, Ui.soft(c, "مش دلوقتي") {
            dismissedThisRun = true; refreshMain() }, 8f))
        return card
    }

    private fun refreshMain() {
        // MainActivity.current may be null, and any failure here is swallowed.
        try { MainActivity.current?.selectTab(0) } catch (e: Exception) {}
    }

    fun openNotificationSettings(c: Context) {
        try {
            val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            i.putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName)
            // NEW_TASK is added because c may not be an Activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            c.startActivity(i)
        } catch (e: Exception) {}
    }
}
