/*
 * Builds and fills a screen that lists devices. build lays out a banner, an optional permission
 * card, a summary line, a current-network line, a search field, four filter chips, an update stamp
 * and a scrolling list. refresh first shows the cached device JSON, then fetches /api/devices and
 * stores the body and its fetch time in Store. renderList is the one redraw path: the search
 * watcher, the chips and refresh all call it, and it rebuilds the banner, summary, stamp and cards
 * from `all` plus conn_kind and zte_age in Store. build must run before refresh or renderList,
 * because both write to views that build creates.
 */
package com.obredex.homenet

import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/** Device list with filter chips, search and a summary.
 *  The ZTE snapshot age is shown only INFORMATIONALLY (lag note) — it does not gate
 *  whether a device appears. */
class DevicesScreen(act: MainActivity) : Screen(act) {
    override val title get() = "الأجهزة"

    private var all: List<Device> = emptyList()
    /**
     * renderList maps 1 to online, 2 to offline and 3 to blocked, and any other value shows every
     * device; the same index also picks the highlighted chip.
     */
    private var filter = 0 // 0 الكل 1 متصل 2 مفصول 3 محجوب
    /**
     * Kept trimmed and lowercased by the text watcher; empty means no text filter.
     */
    private var query = ""
    private lateinit var listBox: LinearLayout
    private lateinit var empty: TextView
    private lateinit var summary: TextView
    private lateinit var banner: TextView        // النتيجة خلف الكاش / فيه مشكلة
    private lateinit var routerLine: TextView    // «انت متصل دلوقتى بـ …» — أين أنا الآن
    private lateinit var stamp: TextView          // «آخر تحديث قبل ...» — عمر كاش الأجهزة
    private val chips = ArrayList<TextView>()
    /**
     * Epoch seconds from zte_snapshot_at; optLong gives 0 when the key is missing, and 0 hides the
     * lag note.
     */
    private var zteAt = 0L
    private var atHome = false       // على الوايفاي (مش موبايل) — عشان النقطة الملونة لوقت الراوتر

    override fun build(): View {
        // styleChips reads chips by position, so a second build must not append after old chip
        // views.
        chips.clear()
        val outer = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG) }
        val scroll = ScrollView(act)
        val root = Ui.screenBg(act)
        val pad = Ui.dp(act, 14f)
        root.setPadding(pad, pad, pad, pad)
        banner = Ui.txt(act, "", 14f, Color.WHITE, true)
        // Stays hidden until showBanner finds a message.
        banner.visibility = View.GONE
        banner.setPadding(Ui.dp(act, 12f), Ui.dp(act, 9f), Ui.dp(act, 12f), Ui.dp(act, 9f))
        root.addView(banner)
        // شريط الأذونات، لو PermCard رجّع حاجة
        PermCard.build(act)?.let { root.addView(Ui.spaced(act, it, 8f)) }
        summary = Ui.txt(act, "بيتم التحميل...", 15f, Ui.MUTED, true)
        root.addView(Ui.spaced(act, summary, 6f))
        // أين أنا الآن — يثبّت للمستخدم إنه على «الواى فاى» مش بيانات الموبايل
        routerLine = Ui.txt(act, "", 12f, Ui.PRIMARY, true)
        root.addView(Ui.spaced(act, routerLine, 4f))
        // search
        val searchWrap = FrameLayout(act)
        val et = EditText(act).apply {
            textSize = 14f; inputType = InputType.TYPE_CLASS_TEXT; isSingleLine = true
            background = Ui.round(act, Ui.CARD, 12f, Ui.LINE); setHintTextColor(Ui.MUTED)
            setPadding(Ui.dp(act, 12f), Ui.dp(act, 8f), Ui.dp(act, 12f), Ui.dp(act, 8f))
        }
        val hint = Ui.txt(act, "اسم أو IP", 14f, Ui.MUTED).apply {
            setPadding(Ui.dp(act, 14f), 0, Ui.dp(act, 14f), 0)
        }
        val hintLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
        searchWrap.addView(et, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 44f)))
        // The hint is a separate TextView laid over the field inside the FrameLayout, and the
        // watcher toggles its visibility, so it is not the EditText's own hint.
        searchWrap.addView(hint, hintLp)
        et.addTextChangedListener(object : TextWatcher {
            // Every edit updates query, hides the overlay hint while any text remains, and redraws
            // the list right away.
            override fun afterTextChanged(s: Editable?) { query = s?.toString()?.trim()?.lowercase() ?: ""; hint.visibility = if (query.isEmpty()) View.VISIBLE else View.GONE; renderList() }
            override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
        })
        root.addView(Ui.spaced(act, searchWrap, 10f))
        // filter chips
        val chipRow = Ui.row(act)
        listOf("الكل", "متصل", "مفصول", "محجوب").forEachIndexed { i, label ->
            val chip = Ui.txt(act, label, 13f, if (i == filter) Color.WHITE else Ui.TEXT, i == filter).apply {
                gravity = Gravity.CENTER
                background = Ui.round(act, if (i == filter) Ui.PRIMARY else Ui.CARD, 20f, Ui.LINE)
                setPadding(Ui.dp(act, 12f), Ui.dp(act, 7f), Ui.dp(act, 12f), Ui.dp(act, 7f))
                isClickable = true
                // A tap changes only the index, restyles the existing chips and redraws; the views
                // are not rebuilt.
                setOnClickListener { filter = i; styleChips(); renderList() }
            }
            chips.add(chip)
            chipRow.addView(chip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { rightMargin = Ui.dp(act, 6f) })
        }
        root.addView(Ui.spaced(act, chipRow, 10f))
        stamp = Ui.txt(act, "", 11f, Ui.MUTED)
        root.addView(stamp)
        // The bottom padding is dropped here because listWrap below adds its own top gap before
        // the cards.
        root.setPadding(pad, pad, pad, 0)
        outer.addView(root)

        val listWrap = Ui.screenBg(act)
        listWrap.setPadding(pad, Ui.dp(act, 6f), pad, pad)
        listBox = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        listWrap.addView(listBox)
        empty = Ui.txt(act, "", 13f, Ui.MUTED).apply { gravity = Gravity.CENTER }
        listWrap.addView(Ui.spaced(act, empty, 20f))
        scroll.addView(listWrap)

        // the device list scrolls and takes the remaining space
        outer.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return outer
    }

    private fun styleChips() {
        val labels = listOf("الكل", "متصل", "مفصول", "محجوب")
        // minOf keeps the loop inside both the chip list and the four labels if fewer chips exist.
        for (i in 0 until minOf(chips.size, 4)) {
            val c = chips[i]
            val on = i == filter
            c.text = labels[i]; c.setTextColor(if (on) Color.WHITE else Ui.TEXT)
            c.background = Ui.round(act, if (on) Ui.PRIMARY else Ui.CARD, 20f, Ui.LINE)
        }
    }

    /** يكتب للمستخدم «أين أنا الآن» من حالة الشبكة الحالية (NetNow). */
    private fun showWhereAmI() {
        val n = NetNow.read(act)
        // Branches are tried in order, so Wi-Fi with both an SSID and a gateway wins, then Wi-Fi
        // with a gateway only, then plain Wi-Fi, then mobile data.
        routerLine.text = when {
            n.onWifi && n.ssid.isNotBlank() && n.gateway.isNotBlank() ->
                "انت متصل دلوقتى بـ ${n.ssid}  •  ${NetNow.routerName(n.gateway)}"
            n.onWifi && n.gateway.isNotBlank() ->
                "انت على الواي فاي  •  ${NetNow.routerName(n.gateway)}"
            n.onWifi -> "انت على الواي فاي"
            n.mobile -> "انت على بيانات الموبايل، مش على واي فاي البيت"
            else -> "مفيش نت خالص دلوقتى"
        }
        // The line is primary-coloured only when on Wi-Fi and not on mobile; any other state,
        // including no network, is amber.
        routerLine.setTextColor(
            if (n.onWifi && !n.mobile) Ui.PRIMARY else Ui.AMBER)
    }

    /** بيعرض الكاش فوراً لو موجود، وبعدين بيجيب /api/devices ويحفظه في الكاش. */
    override fun refresh() {
        // أوّل ما يفتح التبويب — أكّد أين هو ثم اعرض قائمة الكاش فوراً (إذا موجود)
        showWhereAmI()
        val cached = Store.get(act, "cache_devices", "")
        // The cache is read only while `all` is empty, so returning to the tab keeps the list
        // already in memory until the network reply replaces it.
        if (cached.isNotEmpty() && all.isEmpty()) {
            // A cache that fails to parse is ignored, and the screen waits for the network result.
            try { val j = JSONObject(cached); all = Device.list(j); zteAt = j.optLong("zte_snapshot_at"); renderList() } catch (e: Exception) {}
        }
        Net.get(act, "/api/devices") { r ->
            if (!r.ok) { summary.text = "تعذر التحميل: ${if (r.code == 401) "التوكن غلط" else r.err()}"; summary.setTextColor(Ui.RED); return@get }
            val j = r.json()
            all = Device.list(j); zteAt = j.optLong("zte_snapshot_at")
            // The raw body is stored so the next refresh can draw it before the request finishes.
            Store.put(act, "cache_devices", r.body)
            // Saved in seconds; renderList and showBanner subtract it from the current time to get
            // the cache age.
            Store.put(act, "cache_devices_at", (System.currentTimeMillis() / 1000).toString())
            summary.setTextColor(Ui.MUTED); renderList()
        }
    }

    /** الإحصاءات + القايمة بعد الفلتر والبحث، المتصل الأول ثم المحجوب. */
    private fun renderList() {
        showBanner()
        val online = all.count { it.online }
        val blocked = all.count { it.blocked }
        // مستوى الشبكة الحالي، عشان نعرف لو فيه جهاز حالته سيئة
        val nl = Status.network(
            Store.get(act, "conn_kind", "0").toIntOrNull() ?: 0,
            Store.get(act, "zte_age", "0").toLongOrNull() ?: 0L)
        // conn_kind and zte_age fall back to 0 when missing or not numeric. A device counts as bad
        // only if it is not blocked and Status.device returns 1. The flag is written to Store
        // before act.updateStatus runs, so that call sees the new value.
        val anyBad = all.any { !it.blocked && Status.device(it, nl) == 1 }
        Store.put(act, "any_device_bad", if (anyBad) "1" else "0")
        act.updateStatus()
        // For example, 10 devices with 4 online and 2 blocked give the counts 4, 10 and 2, taken
        // from the whole list and not the filtered one.
        summary.text = "متصل الآن: $online من ${all.size}   •   محجوب: $blocked"
        // خط «آخر تحديث» — عمر كاش الأجهزة
        if (::stamp.isInitialized) {
            val ts = Store.get(act, "cache_devices_at", "0").toLongOrNull() ?: 0L
            // A stored 0 gives age -1 and an empty stamp. A clock behind the stored time is
            // clamped to 0, which reads as just updated. At 125 seconds the text uses
            // Fmt.duration(125).
            val age = if (ts > 0) (System.currentTimeMillis()/1000 - ts).coerceAtLeast(0) else -1L
            stamp.text = when {
                age < 0 -> ""
                age < 60 -> "آخر تحديث قبل لحظات"
                age < 3600 -> "آخر تحديث قبل ${Fmt.duration(age)}"
                else -> "آخر تحديث قبل ${Fmt.duration(age)}"
            }
        }
        val q = query
        // The chip filter runs first, then the search: the title and vendor are lowercased before
        // matching, while ip and mac are matched as stored. The sort puts online devices first
        // and, within each group, blocked ones first. For example, A online, B offline and
        // blocked, C online and blocked sort as C, A, B.
        val shown = all.filter { d ->
            when (filter) { 1 -> d.online; 2 -> !d.online; 3 -> d.blocked; else -> true }
        }.filter { d ->
            q.isEmpty() || d.title.lowercase().contains(q) || d.ip.contains(q) || d.mac.contains(q) || d.vendor.lowercase().contains(q)
        }.sortedWith(compareByDescending<Device> { it.online }.thenByDescending { it.blocked })

        listBox.removeAllViews()
        // The empty text is cleared whenever something is shown, so an old message never stays
        // above cards.
        empty.text = if (shown.isEmpty()) "مفيش أجهزة هنا" else ""
        // lag note — informational only, never gates listing
        val lag = shown.any { it.isZte } && zteAt > 0
        if (lag) {
            val age = System.currentTimeMillis() / 1000 - zteAt
            listBox.addView(Ui.spaced(act, Ui.txt(act, "أجهزة الراوتر الرئيسي آخر تحديث لها ${Fmt.time(zteAt)} (${Fmt.duration(age)})", 11f, Ui.AMBER), 2f))
        }
        // Set here, just before the cards are built, because deviceCard passes atHome to
        // Status.dotLevel for each dot.
        atHome = NetNow.read(act).onWifi
        for (d in shown) listBox.addView(Ui.spaced(act, deviceCard(d), 8f))
    }

    /** لافتة بتقول ليه الأرقام ممكن تكون قديمة ومن إمتى، حسب conn_kind وعمر الكاش وعمر قراءة الراوتر. */
    private fun showBanner() {
        // Checked because renderList can run from the cached path in refresh.
        if (!::banner.isInitialized) return
        val kind = Store.get(act, "conn_kind", "0").toIntOrNull() ?: 0
        val ts = Store.get(act, "cache_devices_at", "0").toLongOrNull() ?: 0L
        val age = if (ts > 0) System.currentTimeMillis()/1000 - ts else -1L
        val zAge = Store.get(act, "zte_age", "0").toLongOrNull() ?: 0L
        // The first matching branch wins. With kind 0 and zte_age 1000, the router-silent text
        // shows on Wi-Fi and the last-home-reading text off it. Kinds 1 and 2 add the cache age
        // only past 60 seconds. With kind 0, zte_age 300 and a cache age of 1000, the
        // stale-numbers text shows.
        val msg = when {
            kind == Conn.OK && zAge > 900 && NetNow.read(act).onWifi ->
                "الراوتر مش بيرد — آخر قراءة من الراوتر قبل ${Fmt.duration(zAge)}"
            kind == Conn.OK && zAge > 900 ->
                "أرقام الراوتر من آخر مرة كنت فيها على واي فاي البيت — قبل ${Fmt.duration(zAge)}"
            kind == Conn.NO_INTERNET ->
                "مفيش نت على الموبايل" + (if (age > 60) " — الأرقام دي من آخر قراءة قبل ${Fmt.duration(age)}" else "")
            kind == Conn.SERVER_DOWN ->
                "مش قادر أوصل للسيرفر" + (if (age > 60) " — الأرقام دي من آخر قراءة قبل ${Fmt.duration(age)}" else "")
            kind == Conn.ROUTER_DOWN ->
                "الراوتر مش بيرد — آخر قراءة من الراوتر قبل ${Fmt.duration(Store.get(act, "zte_age", "0").toLongOrNull() ?: 0L)}"
            age > 900 ->
                "الأرقام قديمة — آخر تحديث قبل ${Fmt.duration(age)}"
            else -> ""
        }
        if (msg.isEmpty()) { banner.visibility = View.GONE; return }
        banner.visibility = View.VISIBLE
        banner.text = msg
        // Amber for kind 0 warnings and red for every other kind.
        banner.background = Ui.round(act, if (kind == Conn.OK) Ui.AMBER else Ui.RED, 12f)
    }

    private fun deviceCard(d: Device): View {
        val c = Ui.card(act, 16f)
        // Tapping a card opens DeviceScreen for that device.
        c.isClickable = true; c.setOnClickListener { act.push(DeviceScreen(act, d)) }
        val top = Ui.row(act)
        // لون النقطة = حالة الجهاز حسب مستوى الشبكة (مع atHome)
        val nl = Status.dotLevel(
            Store.get(act, "conn_kind", "0").toIntOrNull() ?: 0,
            Store.get(act, "zte_age", "0").toLongOrNull() ?: 0L, atHome)
        // The dot uses Status.dotLevel with atHome, while the anyBad check in renderList uses
        // Status.network, so the two levels can differ.
        top.addView(Ui.dot(act, Status.color(Status.device(d, nl))))
        val info = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(act, 10f), 0, 0, 0) }
        // The leading U+200F right-to-left mark makes the line start right-to-left even when the
        // title begins with Latin text.
        val nameTv = Ui.txt(act, "\u200F${if (d.icon.isNotEmpty()) "${d.icon} " else ""}${d.title}", 18f, Ui.TEXT, true)
        nameTv.maxLines = 1; nameTv.setHorizontallyScrolling(false); nameTv.ellipsize = TextUtils.TruncateAt.END
        nameTv.setPadding(0, 0, Ui.dp(act, 6f), 0)
        info.addView(nameTv)
        val subText = buildString {
            if (d.ip.isNotEmpty()) append(d.ip)
            if (d.mac.isNotEmpty()) { if (isNotEmpty()) append("  •  "); append(d.mac) }
        }
        val subTv = Ui.txt(act, subText, 13f, Ui.MUTED)
        // IP and MAC are forced left-to-right so their separators stay in order inside the Arabic
        // layout.
        subTv.textDirection = View.TEXT_DIRECTION_LTR
        info.addView(subTv)
        top.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The first true case wins: a permanent block, then a timed cut, then a schedule, then
        // online or offline. A blocked device matching none of the three block cases falls through
        // to the online or offline label.
        val txt = when {
            d.blocked && d.permanent -> "محجوب دائم"
            // When Fmt.left returns the expired label, the pill says the block has ended instead
            // of showing the time left.
            d.blocked && d.cutUntil > 0 -> { val left = Fmt.left(d.cutUntil); if (left == "انتهى") "الحجب خلص" else "مقطوع $left" }
            d.blocked && d.scheduled -> "جدول شغال"
            d.online -> "متصل"
            else -> "مفصول"
        }
        // Blocked outranks online, so a blocked device that is still online shows red.
        val col = when {
            d.blocked -> Ui.RED
            d.online -> Ui.GREEN
            else -> Ui.MUTED
        }
        // pill سطر واحد — الاسم هو اللي بيتقص بـ… عشان الحالة تفضل ظاهرة
        val statusPill = Ui.pill(act, txt, Color.WHITE, col).apply { maxLines = 1; isSingleLine = true }
        top.addView(statusPill, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = Ui.dp(act, 8f) })
        c.addView(top)
        // يظهر فقط لو عندنا شئ فعلاً
        val detail = buildString {
            // Each part is wrapped by isolate so names in another script don't reorder the bullets
            // around them.
            if (d.vendor.isNotEmpty()) append(isolate(d.vendor))
            if (d.routerName.isNotEmpty()) { if (isNotEmpty()) append("  •  "); append(isolate(d.routerName)) }
            if (d.ssid.isNotEmpty()) { if (isNotEmpty()) append("  •  "); append(isolate(d.ssid)) }
            if (d.onlineSeconds > 0) { if (isNotEmpty()) append("  •  "); append("متصل " + isolate(Fmt.duration(d.onlineSeconds))) }
            if (d.trafficDown > 0) { if (isNotEmpty()) append("  •  "); append("تحميل " + isolate(Fmt.bytes(d.trafficDown))) }
        }
        if (detail.isNotEmpty()) c.addView(Ui.spaced(act, Ui.txt(act, detail, 13f, Ui.MUTED), 8f))
        // السرعة اللحظية، لو القراءة أحدث من 5 دقايق
        val freshRate = d.rateTs > 0 && System.currentTimeMillis() / 1000 - d.rateTs < 300
        if (freshRate && d.rateDown > 0) {
            c.addView(Ui.spaced(act, Ui.txt(act, "بيسحب دلوقتي: ${Fmt.rate(d.rateDown)}", 14f, Ui.PRIMARY, true), 6f))
        }
        return c
    }

    /** بيحط النص بين LRI و PDI عشان اتجاهه ميلخبطش السطر العربى. */
    private fun isolate(v: String) = "\u2066$v\u2069"
}
