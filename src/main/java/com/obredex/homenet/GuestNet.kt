/*
 * Reads and toggles a router's guest Wi-Fi through the server, naming the network with the stored
 * SSID and using the current guest code as its password. status sends a GET and gives its callback
 * readable text plus a password-match flag. toggle posts an on or off request, checks the returned
 * state, and sends it once more before reporting failure. Both hand their results back from inside
 * Net's response callbacks.
 */
package com.obredex.homenet

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * شبكات الضيوف (واي فاي الضيوف) على الراوترات.
 */
object GuestNet {
    const val NEGMA = "negma"
    const val FIVE = "5g"

    /**
     * A missing or empty stored value falls back to "sh2".
     */
    fun ssid(c: Context): String = Store.get(c, "guest_ssid", "").ifEmpty { "sh2" }

    /**
     * Order matters: enabled-and-isolated is tested before enabled alone, so an isolated network
     * never gets the weaker text.
     */
    fun stateText(st: JSONObject?): String = when {
        st == null -> "مفيش رد واضح من السيرفر"
        !st.optBoolean("exists") -> "مقفولة (مش موجودة على الراوتر)"
        st.optBoolean("enable") && st.optBoolean("l2iso") ->
            "شغالة ومعزولة على ${st.optString("radio", "")}"
        st.optBoolean("enable") -> "شغالة بس العزل مش متسجل عليها"
        else -> "موجودة ومقفولة"
    }

    /** الحالة + هل الباسورد بتاع الجهاز مطابق للراوتر (لو فيه كود). */
    fun status(c: Context, target: String, code: String?, cb: (text: String, pwMatch: Boolean) -> Unit) {
        var p = "/api/guest/ssid?action=status&target=$target&name=${Uri.encode(ssid(c))}"
        if (!code.isNullOrEmpty()) p += "&code=${Uri.encode(code)}"
        Net.get(c, p, 15_000) { r ->
            val st = r.json().optJSONObject("state")
            // On failure the text carries r.err(), but pwMatch is still read from any state in the
            // body. A missing state gives false.
            cb(
                if (!r.ok) "مش قادر أقرا الحالة — " + r.err() else stateText(st),
                st?.optBoolean("pwMatch") ?: false,
            )
        }
    }

    /** يطفي/يولّع شبكة الضيوف، مع إعادة المحاولة مرة واحدة. */
    fun toggle(
        c: Context,
        target: String,
        action: String,
        retried: Boolean = false,
        cb: (ok: Boolean, msg: String) -> Unit,
    ) {
        val code = Guest.current(c)?.code.orEmpty()
        // Turning on needs a code because it becomes the network password; turning off sends none.
        if (action == "on" && code.isEmpty()) {
            cb(false, "مفيش كود ضيف شغال — اعمل كود الأول")
            return
        }
        val body = JSONObject().put("action", action).put("name", ssid(c)).put("target", target)
        if (action == "on") body.put("password", code)
        Net.post(c, "/api/guest/ssid", body, 30_000) { r ->
            val j = r.json()
            val st = j.optJSONObject("state")
            val exists = st?.optBoolean("exists") ?: false
            // For "on", success needs exists, enable and l2iso all true. For any other action it
            // means the network no longer exists. exists is true only when st is non-null, so st!!
            // cannot throw.
            val done = r.ok && j.optBoolean("ok") && (
                if (action == "on") exists && st!!.optBoolean("enable") && st.optBoolean("l2iso")
                else !exists
            )
            // The repeat call passes retried=true, so at most two requests go out. The error text
            // prefers the server's "error", then r.err(), then a fixed message.
            if (done) cb(true, "نجح")
            else if (!retried) toggle(c, target, action, true, cb)
            else cb(false, j.optString("error", "").ifEmpty { r.err() }.ifEmpty { "مفيش رد واضح من السيرفر" })
        }
    }
}
