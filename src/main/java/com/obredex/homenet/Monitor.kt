/*
 * Keeps the router-side record: each device seen by a poll with its connected periods, the
 * router's outages, saved allow-list groups, a change log and weekly reports, all as JSON in Store.
 */
package com.obredex.homenet

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

object Monitor {
    class Dev(val mac: String, val name: String, val src: String, val open: Boolean, val lastSeen: Long, val sessions: List<LongArray>)
    class Outage(val down: Long, val up: Long)

    private fun now() = System.currentTimeMillis() / 1000
    private fun obj(c: Context, k: String) = try { JSONObject(Store.get(c, k, "{}")) } catch (_: Exception) { JSONObject() }
    private fun arr(c: Context, k: String) = try { JSONArray(Store.get(c, k, "[]")) } catch (_: Exception) { JSONArray() }

    fun pollSeconds(c: Context): Long = Store.get(c, "poll_sec", "900").toLongOrNull() ?: 900L
    fun durText(sec: Long) = Fmt.duration(sec)
    fun fmt(tsSec: Long) = Fmt.time(tsSec)
    fun routerLastOk(c: Context): Long = Store.get(c, "mon_last_ok", "0").toLongOrNull() ?: 0L

    /** Reads the router's devices on a worker thread and records who is connected; done runs on main. */
    fun poll(c: Context, sec: Long, done: ((List<ZteClient.ZDevice>) -> Unit)? = null) {
        Thread {
            val list = try { ZteClient.session(c).first?.let { ZteClient.devicesRead(it) }?.takeIf { it.ok }?.list } catch (_: Exception) { null }
            synchronized(this) { record(c, list, now()) }
            if (done != null) Net.onMain { done(list ?: emptyList()) }
        }.start()
    }

    private fun record(c: Context, list: List<ZteClient.ZDevice>?, t: Long) {
        val outs = arr(c, "mon_outs")
        val last = if (outs.length() > 0) outs.getJSONObject(0) else null
        if (list == null) {
            if (last == null || last.optLong("u") != 0L)
                push(c, "mon_outs", JSONObject().put("d", routerLastOk(c).takeIf { it > 0 } ?: t).put("u", 0L))
            return
        }
        if (last != null && last.optLong("u") == 0L) { last.put("u", t); Store.put(c, "mon_outs", outs.toString()) }
        Store.put(c, "mon_last_ok", t.toString())
        val devs = obj(c, "mon_devs")
        val seen = list.map { it.mac.lowercase() }.toSet()
        for (d in list) {
            val mac = d.mac.lowercase()
            val o = devs.optJSONObject(mac) ?: JSONObject().put("s", JSONArray()).put("src", "zte")
            if (d.name.isNotBlank()) o.put("name", d.name)
            val s = o.getJSONArray("s")
            if (!o.optBoolean("open")) s.put(JSONArray().put(t).put(0L))
            o.put("open", true).put("last", t)
            devs.put(mac, o)
        }
        for (mac in devs.keys()) {
            val o = devs.getJSONObject(mac)
            if (mac in seen || !o.optBoolean("open")) continue
            val s = o.getJSONArray("s")
            if (s.length() > 0) s.getJSONArray(s.length() - 1).put(1, o.optLong("last"))
            o.put("open", false)
        }
        Store.put(c, "mon_devs", devs.toString())
    }

    fun devices(c: Context): List<Dev> {
        val devs = obj(c, "mon_devs")
        return devs.keys().asSequence().map { mac ->
            val o = devs.getJSONObject(mac)
            Dev(mac, o.optString("name"), o.optString("src"), o.optBoolean("open"), o.optLong("last"), sessionsOf(o))
        }.sortedByDescending { it.lastSeen }.toList()
    }

    /** A period's end; an open one (end 0) runs to now. */
    private fun end(s: LongArray) = if (s[1] == 0L) now() else s[1]

    private fun sessionsOf(o: JSONObject?): List<LongArray> {
        val s = o?.optJSONArray("s") ?: return emptyList()
        return (0 until s.length()).map { val p = s.getJSONArray(it); longArrayOf(p.optLong(0), p.optLong(1)) }
    }

    fun sessionsFor(c: Context, mac: String) = sessionsOf(obj(c, "mon_devs").optJSONObject(mac.lowercase()))

    /** Each day's seconds (periods split at midnight by DaySplit) with the periods in it, newest day first. */
    fun byDay(c: Context, mac: String): List<Pair<String, Pair<Long, List<LongArray>>>> {
        val days = LinkedHashMap<String, Pair<Long, List<LongArray>>>()
        for (s in sessionsFor(c, mac)) {
            var from = s[0]
            for ((_, sec) in DaySplit.split(s[0], end(s)).ifEmpty { listOf("" to 0L) }) {
                val day = Fmt.dayMonth(from)
                val (t, l) = days[day] ?: (0L to emptyList())
                days[day] = (t + sec) to (l + s)
                from += sec
            }
        }
        return days.toList().reversed()
    }

    fun minutesToday(c: Context, mac: String): Long {
        val day = SimpleDateFormat("yyyyMMdd").format(Date())
        val start = SimpleDateFormat("yyyyMMdd").parse(day)!!.time / 1000
        return sessionsFor(c, mac).sumOf { maxOf(0L, end(it) - maxOf(it[0], start)) } / 60
    }

    fun outages(c: Context): List<Outage> {
        val a = arr(c, "mon_outs")
        return (0 until a.length()).map { val o = a.getJSONObject(it); Outage(o.optLong("d"), o.optLong("u")) }
    }

    fun profiles(c: Context): List<Pair<String, List<String>>> {
        val p = obj(c, "mon_profiles")
        return p.keys().asSequence().map { k -> val a = p.getJSONArray(k); k to (0 until a.length()).map { a.getString(it) } }.toList()
    }

    fun saveProfile(c: Context, name: String, macs: List<String>) {
        Store.put(c, "mon_profiles", obj(c, "mon_profiles").put(name, JSONArray(macs)).toString())
        log(c, "اتحفظت المجموعة «$name»")
    }

    fun deleteProfile(c: Context, name: String) {
        val p = obj(c, "mon_profiles"); p.remove(name); Store.put(c, "mon_profiles", p.toString())
    }

    private fun pairs(c: Context, k: String): List<Pair<Long, String>> {
        val a = arr(c, k)
        return (0 until a.length()).map { val o = a.getJSONArray(it); o.optLong(0) to o.optString(1) }
    }

    /** Puts v first in the list under k, keeping at most 100. */
    private fun push(c: Context, k: String, v: Any) {
        val a = arr(c, k)
        val na = JSONArray().put(v)
        for (i in 0 until minOf(a.length(), 99)) na.put(a.get(i))
        Store.put(c, k, na.toString())
    }

    fun changes(c: Context) = pairs(c, "mon_changes")
    fun reports(c: Context) = pairs(c, "mon_reports")
    fun log(c: Context, text: String) = push(c, "mon_changes", JSONArray().put(now()).put(text))

    fun weeklyReport(c: Context): String {
        val from = now() - 7 * 86400
        val sb = StringBuilder("تقرير الأسبوع — ${fmt(now())}\n")
        val outs = outages(c).filter { it.down >= from }
        sb.append("انقطاعات الراوتر: ${Fmt.num(outs.size)}\n")
        for (d in devices(c)) {
            val sec = d.sessions.filter { it[0] >= from }.sumOf { end(it) - it[0] }
            if (sec > 0) sb.append("• ${d.name.ifBlank { d.mac }}: ${durText(sec)}\n")
        }
        return sb.toString().trim()
    }

    /** Archives a weekly report once seven days have passed since the last one. */
    fun maybeWeeklyReport(c: Context) {
        val last = reports(c).firstOrNull()?.first ?: Store.get(c, "mon_first", "").toLongOrNull()
        if (last == null) { Store.put(c, "mon_first", now().toString()); return }
        if (now() - last >= 7 * 86400) push(c, "mon_reports", JSONArray().put(now()).put(weeklyReport(c)))
    }
}
