/*
 * Shows the router's Wi-Fi access list as one scrollable screen. build creates the scroll view and
 * body, refresh fills entries, policy and failure, and render redraws everything from those fields.
 * In preload mode refresh uses fixed sample entries; otherwise it reads the router on a background
 * thread and starts a 12-second timeout. readToken ties each background result and timeout to the
 * refresh that started it. The add button is drawn disabled with an empty click action.
 */
package com.obredex.homenet

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

// الأجهزة المسموح لها على واي فاي البيت.
class WhitelistScreen(act: MainActivity, private val preload: Boolean = false) : Screen(act) {
    override val title = "المسموح لهم"
    private var body: LinearLayout? = null
    private var entries: List<ZteClient.AclEntry> = emptyList()
    private var policy: Map<String, String> = emptyMap()
    /**
     * Empty means no error. Any other text is shown as the failure reason in place of the list.
     */
    private var failure = ""
    /**
     * Starts true so the first render shows the loading card. renderInner checks it before failure.
     */
    private var loading = true
    /**
     * Each live refresh increments this. The timeout and the thread compare their captured copy
     * with it and redraw only when they still match.
     */
    var readToken = 0

    /**
     * Must run before refresh, because render returns early while body is null and postDelayed on
     * a null body schedules nothing.
     */
    override fun build(): View {
        val s = ScrollView(act)
        body = Ui.screenBg(act)
        val pad = Ui.dp(act, 16f)
        body!!.setPadding(pad, pad, pad, pad)
        s.addView(body)
        loading = true; failure = ""
        render()
        return s
    }

    override fun refresh() {
        // Preload returns before the token, the timeout and the thread. SSID1 is "Allow" here, so
        // the header pill is green.
        if (preload) {
            entries = listOf(
                ZteClient.AclEntry("DEV.ACL1", "مشترك ١", "00:00:5e:00:53:01", "DEV.WIFI.AP1"),
                ZteClient.AclEntry("DEV.ACL2", "مشترك ٢", "00:00:5e:00:53:02", "DEV.WIFI.AP1"),
                ZteClient.AclEntry("DEV.ACL3", "مشترك ٣", "00:00:5e:00:53:03", "DEV.WIFI.AP1"),
                ZteClient.AclEntry("DEV.ACL4", "مشترك ٤", "00:00:5e:00:53:04", "DEV.WIFI.AP1"),
                ZteClient.AclEntry("DEV.ACL5", "سامر", "00:00:5e:00:53:05", "DEV.WIFI.AP1"),
                ZteClient.AclEntry("DEV.ACL6", "رسيفر", "00:00:5e:00:53:06", "DEV.WIFI.AP1")
            )
            policy = mapOf("SSID1" to "Allow", "SSID2" to "Disabled")
            loading = false; render(); return
        }
        loading = true; render()
        // For example, readToken goes from 3 to 4. A second refresh makes it 5, so the callbacks
        // holding 4 skip their redraw.
        val token = ++readToken
        body?.postDelayed({
            // Fires only for the latest refresh and only while still loading. If the thread
            // finished first, loading is already false and nothing happens.
            if (token == readToken && loading) {
                loading = false
                failure = ReadWatchdog.line("الراوتر")
                render()
            }
        }, ReadWatchdog.LIMIT_SEC * 1000)
        val screen = this
        Thread {
            val (s, err) = ZteClient.session(screen.act)
            // The read fills these; the screen takes them on the main thread only while this is
            // still the latest refresh, so an older read that ends later changes nothing.
            var failure: String; var entries = screen.entries; var policy = screen.policy
            // With no session the err text is used, with a fallback when it is empty. Both lists
            // are cleared so old data is not shown.
            if (s == null) {
                failure = err.ifEmpty { "مش قادر أوصل للراوتر" }
                entries = emptyList(); policy = emptyMap()
            } else {
                // Policy is read before entries. If aclEntries throws, the new policy is kept,
                // entries keep their earlier value, and failure carries the error.
                try {
                    policy = ZteClient.aclPolicy(s)
                    entries = ZteClient.aclEntries(s)
                    failure = ""
                } catch (e: Exception) {
                    failure = "الراوتر مردش على القائمة: ${e.message ?: ""}"
                }
            }
            // Loading is cleared on every path of the latest read. That and the redraw go through
            // Net.onMain and not this thread.
            Net.onMain { if (token == screen.readToken) { screen.failure = failure; screen.entries = entries; screen.policy = policy; screen.loading = false; screen.render() } }
        }.start()
    }

    /**
     * Saves scrollY before the rebuild and restores it in a post, so a refresh does not jump back
     * to the top.
     */
    private fun render() {
        val b = body ?: return
        val sv = b.parent as? ScrollView
        val y = sv?.scrollY ?: 0
        renderInner()
        sv?.post { sv.scrollTo(0, y) }
    }

    private fun renderInner() {
        val b = body ?: return
        b.removeAllViews()
        val head = Ui.card(act, 18f)
        head.addView(Ui.cardHead(act, "المسموح لهم على واي فاي البيت",
            "الأجهزة اللي في القائمة بس هي اللي بتاخد نت. أي جهاز تاني بيتوصل وبيتقفل."))
        // Uses the first key containing "SSID1". "Allow", in any case, gives the green pill, any
        // other non-empty value such as "Disabled" gives amber, and no match gives no pill.
        val ssid1Policy = (policy.entries.firstOrNull { it.key.contains("SSID1") }?.value ?: "")
        if (ssid1Policy.isNotEmpty()) {
            val allowing = ssid1Policy.equals("Allow", true)
            val pill = Ui.pill(act, if (allowing) "القائمة شغالة" else "القائمة متوقفة",
                if (allowing) Ui.GREEN else Ui.AMBER,
                if (allowing) 0xFFE7F6EF.toInt() else 0xFFFDF3E7.toInt())
            head.addView(Ui.spaced(act, Ui.row(act).apply {
                gravity = Gravity.END
                addView(pill)
            }, 10f))
        }
        b.addView(Ui.spaced(act, head, 8f))

        // Order is loading, then error, then list. Each early return leaves only the header card.
        if (loading) {
            b.addView(Ui.spaced(act, Ui.empty(act, "بقرأ القائمة من الراوتر…", "ثانية واحدة"), 6f))
            return
        }
        if (failure.isNotEmpty()) {
            b.addView(Ui.spaced(act, Ui.empty(act, "مش قادر أقرأ القائمة", failure), 6f))
            // Retry calls refresh, which takes a new token.
            b.addView(Ui.spaced(act, Ui.soft(act, "جرّب تاني") { refresh() }, 6f))
            return
        }

        b.addView(Ui.sectionTitle(act, "الأجهزة المسموح لها (${entries.size})"))
        if (entries.isEmpty()) b.addView(Ui.empty(act, "القائمة فاضية",
            "لو القائمة فاضية ومفعّلة، مفيش جهاز بياخد نت."))
        for (e in entries) {
            val c = Ui.card(act, 12f)
            val row = Ui.row(act)
            val txt = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            txt.addView(Ui.txt(act, e.name.ifEmpty { "بدون اسم" }, 18f, Ui.TEXT, true).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
            txt.addView(Ui.spaced(act, Ui.txt(act, e.mac, 13f, Ui.MUTED).apply {
                // Forced left-to-right so the colon-separated MAC reads in order inside the
                // right-to-left layout.
                textDirection = View.TEXT_DIRECTION_LTR
                gravity = Gravity.END
            }, 3f))
            // Width 0 with weight 1 gives the text the remaining space, which keeps the pill at
            // the row's end.
            row.addView(txt, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Ui.pill(act, "مسموح", Ui.GREEN, 0xFFE7F6EF.toInt()))
            c.addView(row)
            b.addView(Ui.spaced(act, c, 6f))
        }

        b.addView(Ui.sectionTitle(act, "إضافة جهاز للقائمة"))
        val add = Ui.card(act, 16f)
        add.addView(Ui.txt(act, "لما جهاز جديد يحاول يدخل، هيظهر هنا باسمه، وتدوس «اسمح» فيدخل القائمة.",
            15f, Ui.TEXT))
        add.addView(Ui.spaced(act, Ui.txt(act,
            "الزرار متوقف دلوقتي لحد ما نتأكد إن الراوتر بيحفظ القاعدة فعلاً وبيقراها زي ما هي.",
            14f, Ui.MUTED), 6f))
        val allowBtn = Ui.btn(act, "اسمح (متوقف مؤقتاً)", Ui.SOFT, Ui.MUTED) {}
        // The button is disabled and dimmed, and its click lambda is empty.
        allowBtn.isEnabled = false; allowBtn.alpha = 0.6f
        add.addView(Ui.spaced(act, allowBtn, 10f))
        b.addView(Ui.spaced(act, add, 6f))

        b.addView(Ui.spaced(act, Ui.txt(act,
            "القايمة دي بتتحفظ في الراوتر نفسه، والتطبيق بيقراها وما بيغيّرهاش من غير ما تدوس.",
            13f, Ui.MUTED), 12f))
    }
}
