/*
 * Builds one router record from a JSONObject; every property is read once in the constructor and
 * is immutable afterward. If missing, online defaults to false and clients to 0.
 */
package com.obredex.homenet

import org.json.JSONArray
import org.json.JSONObject

/** راوتر واحد كما يصل في JSON. */
class RouterUnit(o: JSONObject) {
    val id = o.jstr("id"); val kind = o.jstr("kind"); val source = o.jstr("source")

    /** هل هو الراوتر الرئيسي (ZTE)؟ */
    val isMain = kind == "zte" || kind == "main" || source == "zte" || id == "zte"

    val name = o.jstr("name"); val project = o.jstr("project"); val model = o.jstr("model")
    val sn = o.jstr("sn"); val online = o.optBoolean("online", false)
    val clients = o.optInt("clients", 0)
    val firmware = o.jstr("firmware"); val newer = o.jstr("newer")
    val wanIp = o.jstr("wan_ip"); val lanIp = o.jstr("lan_ip")
    val verdict = o.jstr("verdict")
    val lastSeenTxt = o.jstr("last_seen_txt")
    /**
     * A missing array gives an empty list, and empty strings are dropped.
     */
    val problems = run {
        val a = o.optJSONArray("problems") ?: JSONArray()
        (0 until a.length()).map { a.jstr(it) }.filter { it.isNotEmpty() }
    }
}
