/*
 * Shows the network alerts feed as a right-to-left scrolling list of cards, under a header with
 * the unread count, the time of the last successful background check and the result of a check the
 * user started. refresh paints the cached feed first, then fetches up to 60 alerts and paints
 * again. Both paths set the shared alerts, unread and loaded fields that render reads. render
 * rebuilds the whole body each time and keeps the scroll position. The check button stores a
 * status message in Store, re-renders, and calls refresh when SyncJob reports back.
 */
package com.obredex.homenet

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

// Alerts: the network alerts feed, with an on-demand check. Tapping an alert that
// names a device opens its page.
class AlertsScreen(act: MainActivity) : Screen(act) {

    override val title = "التنبيهات"
    /**
     * Set only by build; render and renderInner return early while it is null, so a refresh before
     * build draws nothing.
     */
    private var body: LinearLayout? = null
    private var alerts = JSONArray()
    private var unread = 0
    /**
     * Lets an empty list show "no alerts yet" instead of "loading". It becomes true after a cache
     * load, a successful fetch or a failed fetch.
     */
    private var loaded = false

    override fun build(): View {
        val sv = ScrollView(act)
        body = Ui.screenBg(act).apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL   // the Arabic reads from the right
            val p = Ui.dp(act, 14f)
            setPadding(p, p, p, p)
        }
        sv.addView(body)
        return sv
    }

    override fun refresh() {
        // Painting the cached copy first shows the list before the network answers; a cached
        // string that is not valid JSON is ignored by apply.
        Cache.get(act, "alerts")?.let { apply(it, false) }
        // A fresh fetch with unread alerts posts the current time back to the feed.
        Net.get(act, "/api/alerts?limit=60") { r ->
            if (r.ok) {
                // The raw body is cached before parsing so the next refresh can paint it straight
                // away.
                Cache.put(act, "alerts", r.body)
                val j = r.json()
                alerts = j.optJSONArray("alerts") ?: JSONArray()
                unread = j.optInt("unread")
                loaded = true
                render()
                // The timestamp is in seconds, the same unit since uses for the feed's ts values.
                if (unread > 0) Net.post(act, "/api/alerts", JSONObject().put("ts", System.currentTimeMillis() / 1000)) {}
            } else { loaded = true; render() }
        }
    }

    private fun apply(raw: String, mark: Boolean) {
        // Malformed JSON returns early and leaves the current fields and view unchanged.
        val o = try { JSONObject(raw) } catch (e: Exception) { return }
        alerts = o.optJSONArray("alerts") ?: JSONArray()
        unread = o.optInt("unread")
        loaded = true
        render()
    }

    // Short label per alert kind.
    private fun label(kind: String) = when (kind) {
        "threshold" -> "تعدى حد الاستهلاك"
        "long_online" -> "جهاز متصل من مدة طويلة"
        "not_back" -> "جهاز لسه مجاش"
        "anomaly" -> "استهلاك غريب"
        "quota" -> "الباقة هتخلص قبل آخر الشهر"
        "spoof" -> "انتحال ماك"
        "wan_changed" -> "عنوان الراوتر من بره اتغير"
        "new_device" -> "جهاز جديد"
        "net_down" -> "الشبكة واقفة"
        "net_up" -> "الشبكة رجعت"
        "error" -> "خطأ"
        else -> "تنبيه"
    }

    /**
     * Unknown kinds fall back to the muted colour, the same as new_device and long_online.
     */
    private fun color(kind: String) = when (kind) {
        "net_down", "error" -> Ui.RED
        "net_up" -> Ui.PRIMARY
        "threshold", "spoof", "anomaly", "quota" -> Ui.AMBER
        else -> Ui.MUTED
    }

    /**
     * Integer division truncates, so a ts 5000 seconds old gives 5000/3600 = 1 hour. Zero or
     * negative means never, and a ts in the future counts as moments ago.
     */
    private fun since(ts: Long): String {
        if (ts <= 0) return "لسه محصلش"
        val s = System.currentTimeMillis() / 1000 - ts
        return when {
            s < 60 -> "قبل لحظات"
            s < 3600 -> "قبل ${s / 60} دقيقة"
            s < 86400 -> "قبل ${s / 3600} ساعة"
            else -> "قبل ${s / 86400} يوم"
        }
    }

    private fun stamp(ts: Long): String = AlertLogic.stamp(ts)

    /**
     * Removing all children would reset the ScrollView, so the offset is read first and restored
     * in a post, which runs after the new layout.
     */
    private fun render() {
        val b = body ?: return
        val sv = b.parent as? ScrollView
        val y = sv?.scrollY ?: 0
        renderInner()
        sv?.post { sv.scrollTo(0, y) }
    }

    /**
     * Builds the header card, then either one placeholder card or one card per alert in feed
     * order.
     */
    private fun renderInner() {
        val b = body ?: return
        b.removeAllViews()

        // Header summary plus an on-demand check that reloads the list when it finishes.
        val head = Ui.card(act, 14f)
        head.addView(Ui.txt(act, "تنبيهات الشبكة", 17f, Ui.TEXT, bold = true))
        val unreadTxt = if (unread > 0) "$unread جديد" else "مفيش جديد"
        head.addView(Ui.spaced(act, Ui.txt(act, unreadTxt, 12f, if (unread > 0) Ui.RED else Ui.MUTED), 4f))
        head.addView(Ui.spaced(act, Ui.txt(act,
            "نفس التنبيهات اللي بتوصلك على تليجرام لو مشغّله، وبتوصلك كمان كإشعار على الموبايل.",
            11f, Ui.MUTED), 4f))
        // When the last background check succeeded.
        val lastOk = Store.get(act, "check_ok_at", "0").toLongOrNull() ?: 0L
        // The stored default "0", or any non-numeric value through toLongOrNull, gives 0, which
        // since shows as no check yet.
        head.addView(Ui.spaced(act, Ui.txt(act,
            "التطبيق بيشيك على السيرفر كل ربع ساعة لوحده، ولو النت فصل بيرجع لوحده. آخر فحص ناجح: ${since(lastOk)}",
            11f, Ui.MUTED), 4f))
        // Result of the last check the user ran.
        val msg = Store.get(act, "check_msg", "")
        if (msg.isNotEmpty())
            head.addView(Ui.spaced(act, Ui.txt(act, msg, 12f, Ui.PRIMARY, bold = true), 4f))
        // The in-progress text is shown at once. In the callback, a negative n means no network,
        // zero means nothing new, and a positive n is the count. The message stays in Store for
        // later renders.
        head.addView(Ui.spaced(act, Ui.soft(act, "افحص دلوقتي") {
            Store.put(act, "check_msg", "بفحص…"); render()
            SyncJob.checkAlerts(act) { n ->
                Store.put(act, "check_msg", when {
                    n < 0 -> "مفيش نت دلوقتي — هحاول لوحده فى الفحص الجاى"
                    n == 0 -> "مفيش جديد"
                    else -> "$n تنبيه جديد"
                })
                refresh()
            }
        }, 6f))
        b.addView(Ui.spaced(act, head, 8f))

        // The early return comes after the header is added, so the check button stays available
        // when the list is empty.
        if (alerts.length() == 0) {
            val empty = Ui.card(act, 14f)
            val msg = if (loaded) "مفيش تنبيهات لسه" else "بجيب التنبيهات…"
            empty.addView(Ui.txt(act, msg, 13f, Ui.MUTED))
            b.addView(Ui.spaced(act, empty, 6f)); return
        }

        for (i in 0 until alerts.length()) {
            // Entries that are not objects are skipped.
            val a = alerts.optJSONObject(i) ?: continue
            val card = Ui.card(act, 12f)
            val row = Ui.row(act)
            val dot = Ui.dot(act, color(a.optString("kind")), 8f)
                .apply { (layoutParams as LinearLayout.LayoutParams).marginEnd = Ui.dp(act, 6f) }
            row.addView(dot)
            row.addView(Ui.spaced(act, Ui.txt(act, label(a.optString("kind")), 14f, color(a.optString("kind")), bold = true).apply {
                gravity = android.view.Gravity.END
            }, 0f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            card.addView(row)

            val who = StringBuilder()
            val dev = a.optString("device")
            if (dev.isNotEmpty()) who.append(dev)
            // The separator is added only after a device name, so the line reads either "name •
            // time" or just the time.
            if (who.isNotEmpty()) who.append("  •  ")
            who.append(stamp(a.optLong("ts")))
            card.addView(Ui.spaced(act, Ui.txt(act, who.toString(), 11f, Ui.MUTED).apply {
                gravity = android.view.Gravity.END
            }, 3f))

            val text = a.optString("text")
            if (text.isNotEmpty())
                card.addView(Ui.spaced(act, Ui.txt(act, text, 12f, Ui.TEXT).apply {
                    gravity = android.view.Gravity.END
                }, 4f))

            // Tap to open the device it's about (when there is one).
            val mac = a.optString("mac")
            // org.json's optString returns the text "null" for a JSON null, so such alerts and
            // those without a mac get no click handler.
            if (mac.isNotEmpty() && mac != "null") card.setOnClickListener {
                DeviceOpen.open(act, mac, a.optString("device"), a)
            }
            b.addView(Ui.spaced(act, card, 6f))
        }
    }
}
