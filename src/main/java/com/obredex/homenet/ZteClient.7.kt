/*
 * Reads and changes a router's Wi-Fi radios and guest network, and reboots it, over an HTTPS
 * session. Every public operation first asks session(c) for a logged-in Session and returns a
 * Boolean success flag paired with a message for the user. Writes fetch a token tied to the
 * relevant page, post with that page's URL as referer, and then re-read the state to check the
 * outcome. On an exception or a session timeout, drop() discards the cached session so the next
 * call starts over. Dry mode builds a preview of the request instead of sending anything.
 */
package com.obredex.homenet

import android.content.Context

// Part 7 of 9 of the ZteClient class. It holds the router write helper,
// the radio and guest-network reads and writes, the Wi-Fi and guest Wi-Fi toggles, and the
// reboot command. The other parts declare the members listed below.
// Used here, declared in other parts:
//   private fun sha256hex(b: ByteArray): String
//   private fun sha256hex(s: String): String
//   fun session(c: Context): Pair<Session?, String>
//   fun drop()
//   private fun raw(s: Session, path: String, referer: String, extra: Map<String, String>): String
//   private fun rawTimed(s: Session, path: String, referer: String, extra: Map<String, String>, ms: Long): String
//   fun post(s: Session, path: String, fields: Map<String, String>, referer: String, token: String): String
//   fun tokenOfPage(s: Session, pageName: String): Pair<String, String>
//   private fun paraMap(xml: String): List<Map<String, String>>
//   private fun pageFor(path: String): String
//   fun bodyFor(path: String, fields: Map<String, String>, token: String): String
//   fun cutSites(c: Context, mac: String, urls: List<String>, dry: Boolean = false): Pair<Boolean, String>
//   private fun writeToken(s: Session, page: String): Pair<String, String>
//   class Radio
//   class Session
object ZteClient {

    /**
     * These page and API paths are lateinit, so reading one before it is assigned throws
     * UninitializedPropertyAccessException; most callers turn that into a failure message in their
     * catch blocks.
     */
    private lateinit var WIFI_PAGE: String
    private lateinit var WIFI_STATE_API: String
    private lateinit var GUEST_PAGE: String
    private lateinit var GUEST_API: String
    private lateinit var MANAG_PAGE: String

    /** Posts one write to the router and reads the outcome from its IF_ERRORSTR reply. */
    private fun write(c: Context, path: String, fields: Map<String, String>, dry: Boolean): Pair<Boolean, String> {
        // The session is looked up even in dry mode, but only to pick the placeholder: "…" when a
        // session exists and "TOKEN" when it doesn't, so the real token never appears in the
        // preview.
        val (s, err) = session(c)
        if (dry) return true to "DRY ${bodyFor(path, fields, s?.let { "…" } ?: "TOKEN")}"
        if (s == null) return false to "router login failed: $err"
        return try {
            val page = pageFor(path)
            var token = s.token
            var page2 = "https://${s.host}/"
            if (page.isNotEmpty()) {
                val (tk, url) = tokenOfPage(s, page)
                // A blank page token keeps the session token, but the referer still switches to
                // the page URL.
                if (tk.isNotEmpty()) token = tk
                page2 = "https://${s.host}$url"
            }
            val r = post(s, path, fields, page2, token)
            // This captures the text between <IF_ERRORSTR> and the next '<'; with no such tag,
            // code is "" and the final branch applies.
            val code = Regex("<IF_ERRORSTR>([^<]*)").find(r)?.groupValues?.get(1) ?: ""
            when {
                code.equals("SUCC", ignoreCase = true) -> true to "الراوتر نفّذ"
                // A session timeout drops the cached session so the next call logs in again.
                // Without that, every later write would keep reusing the rejected session.
                code.contains("SessionTimeout", ignoreCase = true) -> { ZteClient.drop(); false to "الراوتر رفض الجلسة. لازم تكون على واي فاي البيت، ولو فضل كده اعمل تحديث للصفحة." }
                code.isNotEmpty()             -> false to "الراوتر رفض: $code"
                else                          -> false to "مفيش رد واضح من الراوتر: " + Regex("<[^>]+>").replace(r, " ").trim().take(100)
            }
        } catch (e: Exception) { ZteClient.drop(); false to (e.message ?: "router write failed") }
    }

    /**
     * The message is chosen by whether err mentions "credentials" in any letter case.
     */
    private fun needCreds(err: String) =
        if (err.contains("credentials", true)) "بيانات الراوتر لسه ما وصلتش للموبايل — افتح الإعدادات واضغط «اسحب بيانات الراوتر وحفظها»"
        else "مش قادر أوصل للراوتر دلوقتي"

    /**
     * A positive ms sends the read through rawTimed with that value, while zero or a negative
     * value uses raw; the page token from tokenOfPage is discarded and only its URL serves as
     * referer.
     */
    fun radios(s: Session, ms: Long = 0): List<Radio> {
        val (_, url) = tokenOfPage(s, WIFI_PAGE)
        val extra = mapOf("Check" to sha256hex(""))
        val x = if (ms > 0) rawTimed(s, WIFI_STATE_API, "https://${s.host}$url", extra, ms)
                else raw(s, WIFI_STATE_API, "https://${s.host}$url", extra)
        // Rows without _InstID are skipped, Band falls back to the id, and a radio counts as on
        // only when RadioStatus is exactly "1", so a missing status reads as off.
        return paraMap(x).mapNotNull { p ->
            val id = p["_InstID"] ?: return@mapNotNull null
            Radio(id, p["Band"] ?: id, (p["RadioStatus"] ?: "0") == "1")
        }
    }

    private fun radioText(list: List<Radio>) =
        if (list.isEmpty()) "مش معروف" else list.joinToString(" • ") { "${it.band}:${if (it.on) "ON" else "OFF"}" }

    fun wifiState(c: Context): Pair<Boolean, String> {
        val (s, err) = session(c); if (s == null) return false to needCreds(err)
        // The call reports success even when no radios were parsed; only exceptions give false.
        return try { true to radioText(radios(s)) }
        catch (e: Exception) { false to (e.message ?: "read failed") }
    }

    fun guestOn(s: Session): Boolean? {
        val (_, url) = tokenOfPage(s, GUEST_PAGE)
        val x = raw(s, GUEST_API, "https://${s.host}$url", mapOf("Check" to sha256hex("")))
        // This returns null when no row carries Enable, and exceptions propagate to the caller.
        val o = paraMap(x).firstOrNull { it["Enable"] != null } ?: return null
        return o["Enable"] == "1"
    }

    /** Returns null when the guest network state can't be read. */
    fun guestOpen(c: Context): Boolean? {
        val (s, _) = session(c)
        if (s == null) return null
        return try { guestOn(s) } catch (e: Exception) { null }
    }

    fun guestState(c: Context): Pair<Boolean, String> {
        val (s, err) = session(c); if (s == null) return false to needCreds(err)
        return try {
            // A null state from guestOn is a failed read, separate from an exception.
            when (guestOn(s)) {
                true  -> true to "شبكة الضيافة مفتوحة"
                false -> true to "شبكة الضيافة مقفولة"
                null  -> false to "الراوتر مارجّعش حالة شبكة الضيافة"
            }
        } catch (e: Exception) { false to (e.message ?: "read failed") }
    }

    fun wifi(c: Context, on: Boolean, dry: Boolean = false): Pair<Boolean, String> {
        val (s, err) = session(c); if (s == null) return false to "router login failed: $err"
        return try {
            // The radios are read before the dry check so the preview lists one line per _InstID.
            val list = radios(s)
            if (dry) return true to "DRY: " + list.joinToString(", ") { "_InstID=${it.id} RadioStatus=${if (on) 1 else 0}" }
            val (tok, page) = writeToken(s, WIFI_PAGE)
            // An empty handshake token stops the write before any post is sent.
            if (tok.isEmpty()) return false to "الراوتر رفض التحقق (handshake)"
            // One Apply post is sent per radio, and the replies are ignored; success is judged
            // only by the re-read below.
            for (r in list) {
                post(s, WIFI_STATE_API, linkedMapOf(
                    "IF_ACTION" to "Apply", "_InstID" to r.id, "RadioStatus" to if (on) "1" else "0",
                ), "https://${s.host}$page", tok)
            }
            // Turning Wi-Fi off can cut the phone's own link, so a failed re-read becomes an empty
            // list and is reported as unverifiable rather than thrown.
            val after = try { radios(s) } catch (e: Exception) { emptyList() }
            if (after.isEmpty()) return false to "قبل: ${radioText(list)}\nالموبايل فصل عن الواي فاي، فمش قادر أقرأ الحالة بعد التغيير"
            // ok is true only if every radio reached the requested state.
            val ok = after.all { it.on == on }
            ok to "قبل: ${radioText(list)}\nبعد: ${radioText(after)}"
        } catch (e: Exception) { ZteClient.drop(); false to (e.message ?: "router write failed") }
    }

    fun guestWifi(c: Context, on: Boolean, dry: Boolean = false): Pair<Boolean, String> {
        val (s, err) = session(c); if (s == null) return false to "router login failed: $err"
        return try {
            // The earlier state is read before the dry check; a null before is shown as closed.
            val before = guestOn(s)
            if (dry) return true to "DRY: _InstID=IGD Enable=${if (on) 1 else 0}"
            val (tok, page) = writeToken(s, GUEST_PAGE)
            if (tok.isEmpty()) return false to "الراوتر رفض التحقق (handshake)"
            post(s, GUEST_API, linkedMapOf(
                "IF_ACTION" to "Apply",
                "_InstID" to "IGD",
                "Enable" to if (on) "1" else "0",
            ), "https://${s.host}$page", tok)
            val after = guestOn(s)
            val b = if (before == true) "مفتوحة" else "مقفولة"
            val a = when (after) { true -> "مفتوحة"; false -> "مقفولة"; else -> "مش معروف" }
            (after == on) to "قبل: شبكة الضيافة $b\nبعد: $a"
        } catch (e: Exception) { ZteClient.drop(); false to (e.message ?: "router write failed") }
    }

    /** GET deviceManag_lua.lua?IF_ACTION=Restart with the session token reboots the router.
     *  The router may drop the link before answering, so a lost connection counts as success. */
    fun reboot(c: Context, dry: Boolean = false): Pair<Boolean, String> {
        val (s, err) = session(c); if (s == null) return false to "router login failed: $err"
        if (dry) return true to "DRY: GET /common_page/deviceManag_lua.lua?IF_ACTION=Restart&_sessionTOKEN=…"
        return try {
            val (tok, page) = writeToken(s, MANAG_PAGE)
            if (tok.isEmpty()) return false to "الراوتر رفض التحقق (handshake)"
            val url = "/common_page/deviceManag_lua.lua?IF_ACTION=Restart&_sessionTOKEN=$tok"
            // Any exception from the GET becomes "", so a connection cut by the rebooting router
            // falls to the success branch below.
            val r = try { raw(s, url, "https://${s.host}$page", mapOf("Check" to sha256hex(""))) } catch (e: Exception) { "" }
            val code = Regex("<IF_ERRORSTR>([^<]*)").find(r)?.groupValues?.get(1) ?: ""
            when {
                code.equals("SUCC", ignoreCase = true) -> true to "الراوتر بدأ إعادة التشغيل، هيرجع في حدود 5 دقايق"
                code.isNotEmpty()                      -> false to "الراوتر رفض: $code"
                else                                   -> true to "الاتصال اتقطع بعد الأمر — ده اللي بيحصل لما الراوتر يقفل. استنى 5 دقايق."
            }
        } catch (e: Exception) { ZteClient.drop(); true to "الاتصال اتقطع بعد الأمر — الراوتر بيقفل. استنى 5 دقايق." }
    }
}
