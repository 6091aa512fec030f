/*
 * Tracks whether routers are up, down or unreadable, and raises notices and overlay cards when
 * that state changes. check() does the work on a background thread. It reads cloud routers from
 * the server and reads the main router directly, re-reading it when it looks down. It then hands
 * those readings to merge(). merge() filters each reading through DownGate, using a per-router
 * streak counter kept in Store. It writes the merged list back under "rw_state", which state(),
 * down() and summary() read.
 */
package com.obredex.homenet

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** مراقبة الراوترات: الرئيسي + الأجهزة القادرة عبر السحابة. */
object RouterWatch {

    const val UP = "up"
    const val DOWN = "down"
    const val UNREADABLE = "unreadable"   // مش قادرين نقرا منه الحالة
    const val UNKNOWN = "unknown"

    /**
     * at is in epoch seconds and marks when the router entered its current mode, not when it was
     * last checked.
     */
    data class Router(val id: String, val name: String, val mode: String, val at: Long, val note: String) {
        val up get() = mode == UP
        val isDown get() = mode == DOWN
    }

    private fun now() = System.currentTimeMillis() / 1000

    fun modeText(mode: String) = when (mode) {
        UP -> "شغال"; DOWN -> "واقع"; UNREADABLE -> "مش قادر أقرا منه"; else -> "مش معروف"
    }

    fun state(c: Context): List<Router> {
        // A missing or corrupt stored value yields an empty list rather than an exception.
        val arr = try { JSONArray(Store.get(c, "rw_state", "[]")) } catch (_: Exception) { JSONArray() }
        return (0 until arr.length()).mapNotNull { val o = arr.optJSONObject(it) ?: return@mapNotNull null
            // ملف قديم كان عنده up بس — نحوّله لحالته
            val mode = o.optString("m").ifEmpty { if (o.optBoolean("up")) UP else DOWN }
            Router(o.optString("id"), o.optString("n"), mode, o.optLong("t"), o.optString("note")) }
    }

    fun down(c: Context) = state(c).filter { it.mode == DOWN }

    private fun save(c: Context, list: List<Router>) {
        val a = JSONArray(); for (r in list) a.put(JSONObject().put("id", r.id).put("n", r.name)
            .put("m", r.mode).put("up", r.up).put("t", r.at).put("note", r.note))
        Store.put(c, "rw_state", a.toString())
    }

    /** يدمج فحص جديد مع الذاكرة ويطلع التنبيهات.
     *  lineSuspect = الراوتر الرئيسي واقع والسيرفر كمان مش واصل
     *  → الغالب الخط نفسه واقف، مش راوتر معيّن. */
    private fun merge(c: Context, fresh: List<Router>, lineSuspect: Boolean) {
        val old = state(c).associateBy { it.id }
        val out = ArrayList<Router>()
        val newlyDown = ArrayList<Router>()
        val newlyCantRead = ArrayList<Router>()
        val newlyRecovered = ArrayList<Router>()

        for (f in fresh) {
            val prev = old[f.id]
            // The streak is stored per router id and defaults to 0 when it is absent or not a
            // number.
            val streak = Store.get(c, "rw_streak_${f.id}", "0").toIntOrNull() ?: 0
            // A router seen for the first time is stepped from UNKNOWN. The mode used from here on
            // is DownGate's verdict, not the raw reading.
            val (mode, ns) = DownGate.step(prev?.mode ?: UNKNOWN, streak, f.mode, 1)
            Store.put(c, "rw_streak_${f.id}", ns.toString())
            // at is carried over while the mode stays the same. For example, if a router went DOWN
            // at 1000 and is checked again at 1060, at stays 1000.
            val at = if (prev != null && prev.mode == mode) prev.at else now()
            val r = Router(f.id, f.name, mode, at, f.note)
            out.add(r)
            // A router with no previous record, or with an unchanged mode, never raises a notice.
            if (prev == null || prev.mode == mode) continue
            when {
                mode == DOWN -> newlyDown.add(r)
                // UNREADABLE is reported only when coming from UP. Going from DOWN to UNREADABLE
                // is silent.
                mode == UNREADABLE && prev.mode == UP -> newlyCantRead.add(r)
                // The recovered entry keeps the outage's start, so the card can tell how long it lasted.
                mode == UP && (prev.mode == DOWN || prev.mode == UNREADABLE) -> newlyRecovered.add(r.copy(at = prev.at))
            }
        }
        // غير المفحوص منهم نخليه زي ما هو
        for ((id, prev) in old) if (fresh.none { it.id == id }) out.add(prev)
        save(c, out)

        // وقوع جديد
        if (newlyDown.isNotEmpty()) {
            val names = newlyDown.joinToString("، ") { "«${it.name}»" }
            // When lineSuspect is true, a single line-outage notice replaces the per-router notice
            // and no card is shown.
            if (lineSuspect) Notices.add(c, Notices.CRIT, "النت واقع — الانقطاع على الخط مش على راوتر",
                "الراوتر الرئيسي مش بيرد، والسيرفر برضه مش واصل من الموبايل. ده معناه إن الخط نفسه واقف، مش راوتر معيّن. أول ما يرجع هتلاقي إشعار تاني.")
            else {
                Notices.add(c, Notices.CRIT, "وقعة: $names",
                    newlyDown.joinToString("\n") { "${it.name} — ${it.note}" })
                // The card is shown only when exactly one router went down in this round.
                if (newlyDown.size == 1) showOnce(c, newlyDown[0])
            }
        }
        // راوتر ما بقاش يُقرا
        if (newlyCantRead.isNotEmpty()) {
            Notices.add(c, Notices.IMP, "مش قادر أقرا من " + newlyCantRead.joinToString("، ") { "«${it.name}»" },
                newlyCantRead.joinToString("\n") { "${it.name}: ${it.note}" })
        }
        // رجوع — لما كان واقع/مش مقروء
        if (newlyRecovered.isNotEmpty()) {
            Notices.add(c, Notices.IMP, "القراءة رجعت تمام",
                newlyRecovered.joinToString("، ") { "«${it.name}»" } + " — " + Monitor.fmt(now()))
            if (newlyRecovered.size == 1) card(c, newlyRecovered[0].name,
                "رجعت الساعة ${Monitor.fmt(now())}", "كانت واقفة ${Monitor.durText(now() - newlyRecovered[0].at)}", true)
        }
    }

    /** بطاقة الوقعة — بتفتح مرة واحدة لكل وقعة (مش كل فحص). */
    private fun showOnce(c: Context, r: Router) {
        val key = "rw_card_${r.id}"; val last = Store.get(c, key, "")
        // The stored value is the at of the last card shown, so repeated calls during the same
        // down episode return early.
        if (last == r.at.toString()) return
        Store.put(c, key, r.at.toString())
        card(c, r.name, "وقعت الساعة ${Monitor.fmt(r.at)}", "واقفة من ${Monitor.durText(now() - r.at)}", false)
    }

    /** The card above other apps; without that permission, in the app when it is open. */
    private fun card(c: Context, title: String, at: String, since: String, back: Boolean) {
        if (!RouterOverlay.show(c, title, at, since, back))
            Net.onMain { MainActivity.current?.let { RouterOverlay.showDialog(it, title, at, since, back) } }
    }

    fun check(c: Context, done: ((List<Router>) -> Unit)? = null) {
        Thread {
            try { NetNow.read(c).onWifi } catch (_: Exception) { }
            var workerOk = false
            val fresh = ArrayList<Router>()

            // 1) راوترات السحابة عبر السيرفر
            try {
                // Any failure here, whether network, HTTP or JSON, is swallowed and leaves
                // workerOk false.
                val conn = URL("${Store.server(c)}/api/routers").openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 12000
                conn.setRequestProperty("Authorization", "Bearer ${Store.token(c)}")
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val r = JSONObject(body)
                // workerOk is set only after the body parses as JSON, so a reply that is not JSON
                // counts as the server being unreachable.
                workerOk = true
                val arr = r.optJSONArray("routers") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id")
                    // Only ids with the "rj-" prefix are taken from the cloud list.
                    if (!id.startsWith("rj-")) continue // الراوتر الرئيسي يتفحص بطريقته
                    val up = o.optBoolean("online")
                    fresh.add(Router(id, o.optString("name"), if (up) UP else DOWN, now(),
                        if (up) "Ruijie Cloud بيقول متصل" else "Ruijie Cloud بيقول مش متصل"))
                }
            } catch (_: Exception) { }

            // 2) الراوتر الرئيسي: لو باين واقع نعيد القراءة مرتين كمان
            val looks = ArrayList<String>()
            var we = ZteClient.health(c)
            looks.add(we.reach.name.lowercase())
            // When the first reading is DOWN, two more follow 2 seconds apart, giving three
            // readings in total. Otherwise there is only one.
            if (we.reach == ZteClient.Reach.DOWN) {
                repeat(2) {
                    try { Thread.sleep(2000) } catch (_: Exception) {}
                    we = ZteClient.health(c)
                    looks.add(we.reach.name.lowercase())
                }
            }
            // DownGate يقرّر الحالة من القراءات
            val weMode = DownGate.decide(looks.map {
                when (it) { "up" -> UP; "down" -> DOWN; "unreadable" -> UNREADABLE; else -> UNKNOWN }
            })
            // An UNKNOWN verdict adds nothing, so the main router's stored state is left as it
            // was.
            if (weMode != UNKNOWN) fresh.add(Router("zte", "الراوتر الرئيسي (وى)", weMode, now(), we.note))

            // الرئيسي واقع والسيرفر مش واصل = الغالب الخط نفسه واقف
            val lineSuspect = weMode == DOWN && !workerOk
            merge(c, fresh, lineSuspect)
            val st = state(c)
            // The callback runs on the main thread with the state re-read after merge() has saved
            // it.
            Net.onMain { done?.invoke(st) }
        }.start()
    }

    fun summary(c: Context): String {
        val all = state(c)
        // Before any check has been saved, this fixed text is returned instead of an empty join.
        if (all.isEmpty()) return "لسه مفيش فحص"
        return all.joinToString(" · ") { "${it.name} ${modeText(it.mode)}" }
    }
}
