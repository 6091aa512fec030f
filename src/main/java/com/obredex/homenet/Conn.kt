/*
 * Sorts home connectivity into one of four kinds for the watcher. probe first checks the phone's
 * own network through NetNow and returns NO_INTERNET without any request when neither Wi-Fi nor
 * mobile is up. Otherwise it calls the server's ping endpoint with the stored token and reads the
 * router snapshot age from the reply. Any failure on that path yields SERVER_DOWN, and label turns
 * a kind into display text.
 */
package com.obredex.homenet

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** يميّز بين: انقطاع النت الخليوي · الراوتر واقف · السيرفر إلك معطّل. */
object Conn {
    const val OK = 0
    const val NO_INTERNET = 1
    const val ROUTER_DOWN = 3
    const val SERVER_DOWN = 2

    data class State(val kind: Int, val at: Long, val ms: Long, val routerAgeSec: Long)

    fun label(kind: Int): String = when (kind) {
        NO_INTERNET -> "مفيش نت على الموبايل"
        SERVER_DOWN -> "مش قادر أوصل للسيرفر"
        ROUTER_DOWN -> "الراوتر مش بيرد"
        else -> ""
    }

    fun probe(c: Context, timeoutMs: Int = 4000): State {
        val at = System.currentTimeMillis()
        val net = NetNow.read(c)
        if (!net.onWifi && !net.mobile) {
            return State(NO_INTERNET, at, 0, 0)
        }
        return try {
            val conn = URL(Store.server(c) + "/api/ping")
                .openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("Authorization", "Bearer " + Store.token(c))
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
                .use { it.readText() }
            val j = JSONObject(body)
            val zte = j.optJSONObject("zte")
            val age = if (zte != null && !zte.isNull("snapshot_age"))
                zte.optLong("snapshot_age") else 0L
            // A stale snapshot counts only on Wi-Fi: an age of 1200 on Wi-Fi gives ROUTER_DOWN,
            // while the same age on mobile gives OK.
            val kind = if (zte != null && age > 900 && net.onWifi) ROUTER_DOWN else OK
            State(kind, at, System.currentTimeMillis() - at, age)
        } catch (_: Exception) {
            State(SERVER_DOWN, at, System.currentTimeMillis() - at, 0)
        }
    }
}
