/*
 * Reads JSON entries as trimmed strings, turning JSON null, missing entries and the literal text
 * "null" into an empty string.
 */
package com.obredex.homenet

import org.json.JSONArray
import org.json.JSONObject

fun jstr(a: JSONArray, i: Int): String = if (a.isNull(i)) "" else a.optString(i, "").let { if (it == "null") "" else it.trim() }
fun jstr(o: JSONObject, k: String): String = if (o.isNull(k)) "" else o.optString(k, "").let { if (it == "null") "" else it.trim() }
@JvmName("jstrAt") fun JSONArray.jstr(i: Int) = jstr(this, i)
@JvmName("jstrOf") fun JSONObject.jstr(k: String) = jstr(this, k)
