/*
 * Keeps a newest-first JSON list of notices, capped at MAX, under the "notices" store key, and
 * raises an alert for each accepted one; add writes it, list and parse read it back as Notice records.
 */
package com.obredex.homenet

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** سجل إشعارات واضح مع مستويات: عادي/مهم/حرج. كل حاجة تتسجل هنا وترن تنبيه. */
object Notices {
    const val NORM = 0
    const val IMP = 1
    const val CRIT = 2
    const val MAX = 300

    data class Notice(val ts: Long, val level: Int, val title: String, val body: String)

    fun list(c: Context): List<Notice> = parse(Store.get(c, "notices", "[]"))

    fun parse(raw: String): List<Notice> {
        /**
         * Unreadable stored text yields an empty list instead of an error.
         */
        val a = try { JSONArray(raw) } catch (_: Exception) { JSONArray() }
        val out = mutableListOf<Notice>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            // Missing fields fall back to 0 or an empty string, so a partial entry still loads.
            out.add(Notice(o.optLong("t"), o.optInt("l"), o.optString("a"), o.optString("b")))
        }
        return out
    }

    fun levelName(l: Int) = when (l) { CRIT -> "حرج"; IMP -> "مهم"; else -> "عادي" }

    fun levelColor(l: Int) = when (l) { CRIT -> 0xFFB00020.toInt(); IMP -> 0xFFEF6C00.toInt(); else -> 0xFF1565C0.toInt() }

    // أحداث مضت قبل آخر تحديث بتتجاهل ومتتسجلش.
    fun add(c: Context, level: Int, title: String, body: String, at: Long = System.currentTimeMillis() / 1000) {
        // Timestamps are in seconds, so Fresh.since must use the same unit.
        if (at < Fresh.since(c)) return
        val arr = try { JSONArray(Store.get(c, "notices", "[]")) } catch (_: Exception) { JSONArray() }
        val na = JSONArray()
        na.put(JSONObject().put("t", at).put("l", level).put("a", title).put("b", body))
        // The new entry sits at index 0, so with 300 stored, 299 old ones are copied and the
        // oldest is dropped.
        val keep = minOf(arr.length(), MAX - 1)
        for (i in 0 until keep) na.put(arr.opt(i))
        Store.put(c, "notices", na.toString())
        NoticeBox.show(level, title, body)
        // The notification id is 1300 plus the level (normal 1300, critical 1302), and posting
        // errors are ignored so the saved entry stays.
        try { Notifier.postLevel(c, level, title, body, 1300 + level) } catch (_: Exception) {}
    }

    fun clear(c: Context) { Store.put(c, "notices", "[]") }
}
