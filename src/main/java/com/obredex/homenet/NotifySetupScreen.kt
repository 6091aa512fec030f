/*
 * Builds a scrollable, right-to-left screen that walks the user through three steps so
 * notifications keep arriving: granting the notification permission, opening autostart settings,
 * and exempting the app from battery optimization. build creates an empty container once and keeps
 * it in body; refresh clears and refills it, so refresh does nothing until build has run. Each
 * step's button starts a system settings screen and falls back to other intents when one cannot be
 * started, ending at the app's details page. The last button records completion in Store and
 * restarts MainActivity.
 */
package com.obredex.homenet

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

// شاشة تجهيز الإشعارات: التطبيق بيشيك على الشبكة بنفسه وبيطلع إشعار. لكن على
// شاومي/هواوي/أوبو النظام بيقفل التطبيق في الخلفية، ففي الشاشة دي بنفكّه
// من كل خطوة بشكل واضح.
class NotifySetupScreen(act: MainActivity) : Screen(act) {
    override val title = "تشغيل التنبيهات"

    /**
     * Set only by build and filled by refresh; lateinit because the container exists only after
     * build runs.
     */
    private lateinit var body: LinearLayout

    override fun build(): View {
        val root = ScrollView(act)
        body = Ui.screenBg(act)
        // Forced right-to-left so the cards and text lay out the same way whatever the device
        // locale is.
        body.layoutDirection = View.LAYOUT_DIRECTION_RTL
        val pad = Ui.dp(act, 14f)
        body.setPadding(pad, pad, pad, pad)
        // A ScrollView holds a single child, so all content goes into body and root only wraps it
        // for scrolling.
        root.addView(body)
        return root
    }

    override fun refresh() {
        // refresh may be called before build; returning here avoids the exception Kotlin throws
        // when reading an uninitialized lateinit property.
        if (!::body.isInitialized) return
        // Clearing first means a repeated refresh rebuilds the cards instead of appending a second
        // copy.
        body.removeAllViews()

        val intro = Ui.card(act, 16f)
        intro.addView(Ui.txt(act, "خلي التنبيهات توصل فعلاً", 17f, Ui.TEXT, true))
        intro.addView(Ui.spaced(
            act,
            Ui.txt(act,
                "التطبيق بيشيك على الشبكة بنفسه كل ربع ساعة تقريباً، وبعدها بيطلّع إشعار على الشاشة. " +
                "مفيش سيرفر مدفوع ومفيش حاجة تتحملها.",
                12f, Ui.MUTED
            ),
            6f
        ))
        intro.addView(Ui.spaced(
            act,
            Ui.txt(act,
                "عشان كده الإشعار ممكن يتأخر لحد ربع ساعة، وممكن يقف خالص لو الموبايل قفل التطبيق. " +
                "الخطوتين اللي تحت بيمنعوا ده.",
                12f, Ui.MUTED
            ),
            6f
        ))
        body.addView(Ui.spaced(act, intro, 8f))

        val s1 = Ui.card(act, 14f)
        s1.addView(Ui.txt(act, "١. السماح بالإشعارات", 14f, Ui.TEXT, true))
        s1.addView(Ui.spaced(
            act, Ui.txt(act, "من غير السماح ده مفيش إشعار هيظهر أصلاً.", 11f, Ui.MUTED), 4f
        ))
        s1.addView(Ui.spaced(
            act,
            Ui.btn(act, "اسمح بالإشعارات", Ui.PRIMARY, Color.WHITE) { askNotifications() },
            8f
        ))
        body.addView(Ui.spaced(act, s1, 8f))

        val s2 = Ui.card(act, 14f)
        s2.addView(Ui.txt(act, "٢. التشغيل التلقائي", 14f, Ui.TEXT, true))
        s2.addView(Ui.spaced(
            act,
            Ui.txt(act,
                "شاومي بتمنع التطبيقات من الشغل في الخلفية. دوّر على Obredex Home وخلي التشغيل التلقائي مسموح.",
                11f, Ui.MUTED
            ),
            4f
        ))
        s2.addView(Ui.spaced(
            act,
            Ui.btn(act, "افتح إعدادات التشغيل التلقائي", Ui.SOFT, Ui.PRIMARY) { autostart() },
            8f
        ))
        body.addView(Ui.spaced(act, s2, 8f))

        val s3 = Ui.card(act, 14f)
        s3.addView(Ui.txt(act, "٣. منع توفير الطاقة", 14f, Ui.TEXT, true))
        s3.addView(Ui.spaced(
            act,
            Ui.txt(act,
                "خلي التطبيق «بدون قيود» في استهلاك البطارية، وإلا النظام بيقفله بعد شوية.",
                11f, Ui.MUTED
            ),
            4f
        ))
        s3.addView(Ui.spaced(
            act,
            Ui.btn(act, "افتح إعدادات البطارية", Ui.SOFT, Ui.PRIMARY) { battery() },
            8f
        ))
        body.addView(Ui.spaced(act, s3, 8f))

        body.addView(Ui.spaced(
            act,
            Ui.btn(act, "تمام، فهمت", Ui.PRIMARY, Color.WHITE) {
                // Saves "1" under notif_setup_done, then finishes this activity and starts a new
                // MainActivity, so the screen is recreated rather than returned to.
                Store.put(act, "notif_setup_done", "1")
                act.finish()
                act.startActivity(Intent(act, MainActivity::class.java))
            },
            10f
        ))
        body.addView(Ui.spaced(
            act,
            Ui.txt(act, "تقدر ترجع للشاشة دي من الإعدادات في أي وقت.", 11f, Ui.MUTED),
            10f
        ))
    }

    private fun askNotifications() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; the result goes to the
            // activity's permission callback with request code 1, not back to this method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                act.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            } else {
                // قبل أندرويد 13 مفيش طلب إذن للإشعارات، فنفتح إعدادات التطبيق
                openAppSettings()
            }
        } catch (e: Exception) {
            // Any failure while requesting falls back to the app's own settings page.
            openAppSettings()
        }
    }

    private fun openAppSettings() {
        try {
            // The "package:" URI points the details screen at this app rather than a list of apps.
            val i = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + act.packageName)
            )
            act.startActivity(i)
        } catch (e: Exception) {
            // Last fallback when even the details screen can't be started: a toast asks the user
            // to go there by hand.
            Ui.toast(act, "افتح إعدادات الموبايل يدوياً")
        }
    }

    private fun autostart() {
        // Vendor-specific autostart pages, tried in order; startActivity throws when a component
        // is missing or not exported, and that moves the loop on to the next one.
        val tries = arrayOf(
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            ),
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity"
            ),
            ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            ),
            ComponentName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            )
        )
        // The first entry that starts returns at once; on a device with none of them, all four
        // throw and control reaches openAppSettings.
        for (cn in tries) {
            try {
                act.startActivity(Intent().setComponent(cn))
                return
            } catch (e: Exception) {
                // جرّب الصفحة اللي بعدها لحد ما واحدة تنجح
            }
        }
        // مفيش صفحة من دول على الجهاز: نفتح إعدادات التطبيق
        openAppSettings()
    }

    private fun battery() {
        try {
            // This action opens a prompt for this package alone; Android expects the app to
            // declare the matching permission, and if the intent fails, the general list is tried
            // next.
            act.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + act.packageName)
                )
            )
        } catch (e: Exception) {
            try {
                // Second fallback: the system list of apps, where the user has to find this app
                // themselves.
                act.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (e2: Exception) {
                openAppSettings()
            }
        }
    }
}
