/*
 * Builds a preview tab filled with hard-coded sample data. It shows two router overlay cards (one
 * for down, one for back online), one NoticeBox card for each of the levels 2, 1 and 0, and a note
 * about the status-bar notification. Every button callback only shows a toast, and nothing here
 * posts a real notification. The content goes into a padded root column wrapped in a ScrollView,
 * and the ScrollView is what the tab displays.
 */
package com.obredex.homenet

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

/** Preview tab — shows every notice variant with fake data (overlay
 *  banner is drawn with the same View the real one uses). No logging, no
 *  real notifications. */
class PreviewScreen(act: MainActivity) : Screen(act) {

    override val title = "معاينة التنبيهات"

    override fun build(): View {
        val scroll = ScrollView(act)
        val root = Ui.screenBg(act)
        val pad = Ui.dp(act, 14f)
        root.setPadding(pad, pad, pad, pad)
        // root is the ScrollView's single child, so all other sections are added to root and not
        // to scroll.
        scroll.addView(root)

        root.addView(Ui.txt(act,
            "دي معاينة بس — مفيش إشعار حقيقي ومفيش أي تسجيل.", 12f, Ui.MUTED))

        // 1. Critical: router down.
        root.addView(Ui.sectionTitle(act, "تحذير حرج — راوتر وقع"))
        // The fourth argument is false here and true in the next card, matching the down and
        // back-online samples; both callbacks only toast.
        root.addView(RouterOverlay.cardView(act, "الراوتر الرئيسي (وى)",
            "وقعت الساعة 11:39", "واقفة من 12 دقيقة", false,
            { Ui.toast(act, "دي معاينة") }, { Ui.toast(act, "دي معاينة") }))

        // 2. Router back online.
        root.addView(Ui.sectionTitle(act, "تحذير — الراوتر رجع"))
        root.addView(RouterOverlay.cardView(act, "router negma", "رجعت الساعة 11:51",
            "كانت واقفة 10 دقايق", true,
            { Ui.toast(act, "دي معاينة") }, { Ui.toast(act, "دي معاينة") }))

        // 3. Notice box: all three levels.
        root.addView(Ui.sectionTitle(act, "صندوق الإشعارات — التلات مستويات"))
        // Level 2 is the router-down sample, 1 the new-device sample, and 0 falls to the else
        // branch, the weekly report.
        for (lvl in intArrayOf(Notices.CRIT, Notices.IMP, Notices.NORM)) {
            val title = when (lvl) {
                Notices.CRIT -> "الراوتر «5G» وقع"
                Notices.IMP -> "جهاز جديد على الشبكة"
                else -> "التقرير الأسبوعي جاهز"
            }
            val body = when (lvl) {
                Notices.CRIT -> "آخر مرة كان شغال 11:42 · الوقت دلوقتي 11:54"
                Notices.IMP -> "تابلت سامي · 02:00:5e:10:00:01"
                else -> "افتحه من شاشة مراقبة الشبكة"
            }
            val holder = FrameLayout(act)
            holder.addView(NoticeBox.cardView(act, lvl, title, body))
            root.addView(Ui.spaced(act, holder, 10f))
        }

        // 4. Notification preview text.
        root.addView(Ui.sectionTitle(act, "إشعار شريط الحالة"))
        root.addView(Ui.txt(act,
            "الإشعار اللي بيظهر بره التطبيق شكله شغل أندرويد نفسه، ومش بيتحكم فيه التطبيق أكتر من: أيقونة، لون المستوى، عنوان، سطر تفاصيل، النص الكامل لما يتفتح، وزرار «تمام» للحرج.",
            12f, Ui.MUTED))

        // A 1-pixel-wide, 24dp-tall empty view leaves space under the last text when scrolled to
        // the bottom.
        val spacer = View(act)
        spacer.layoutParams = LinearLayout.LayoutParams(1, Ui.dp(act, 24f))
        root.addView(spacer)
        // The ScrollView is returned, not root, so the whole column scrolls.
        return scroll
    }
}
