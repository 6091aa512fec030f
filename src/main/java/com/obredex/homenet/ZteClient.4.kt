/*
 * Sends MAC filter rule and policy changes to the router as form posts, and searches the router's
 * status pages for a public WAN address. The public ACL methods each get a session from
 * session(c), build an ordered field map and pass it to aclWrite. aclWrite loads the ACL page to
 * collect session token candidates, then posts once per token until the router reports SUCC. When
 * any step throws, the caller calls drop() and returns the exception message; aclWrite also calls
 * drop() after every token is rejected. wanIp tries a fixed list of status pages in order and
 * returns the first non-private address it finds.
 */
package com.obredex.homenet

import android.content.Context
import java.net.URLEncoder
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

// This file shows part of the class ZteClient: the ACL rule and policy writes,
// the address checks, the WAN address search and the device list helpers.
// Members of the class used here but declared in other parts:
//   private fun sha256hex(s: String): String
//   private fun open(host: String, path: String, cookie: String, method: String, body: String?, referer: String, headers: Map<String, String>, ...): HttpURLConnection
//   private fun read(conn: HttpURLConnection): String
//   fun session(c: Context): Pair<Session?, String>
//   fun drop()
//   private fun rawTimed(s: Session, path: String, referer: String, extra: Map<String, String>, ms: Long): String
//   fun get(s: Session, path: String): String
//   private fun tokenCandidates(html: String): List<String>
//   fun devicesRead(s: Session, budgetMs: Long = 45000L): DevRead
//   private fun needCreds(err: String): String
//   ACL_RULE_API, ACL_POLICY_API, ACL_PAGE (companion object)
//   class AclEntry
//   class DevRead
//   class Session
//   class ZDevice
class ZteClient {

    // Posts the form once per session token candidate until the router answers SUCC.
    private fun aclWrite(s: Session, path: String, fields: LinkedHashMap<String, String>): Pair<Boolean, String> {
        val url = "/getpage.lua?pid=1002&nextpage=$ACL_PAGE"
        var html = ""
        // If this fetch fails, html stays empty, so tokenCandidates has nothing to work with and
        // the method returns the no-page error below.
        try { html = get(s, url) } catch (_: Exception) {}
        val tokens = tokenCandidates(html)
        if (tokens.isEmpty()) return Pair(false, "الراوتر مش فاتح صفحة التحكم")
        // Only the values are URL-encoded; the keys go in as written. The LinkedHashMap keeps the
        // fields in insertion order, so the body order matches the order the callers built.
        val base = fields.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        var last = ""
        for (t in tokens) {
            val body = "$base&_sessionTOKEN=$t"
            // The Check header is the SHA-256 of this exact body, including the token, so the body
            // must not change once it has been hashed.
            val conn = open(s.host, path, s.cookie, "POST", body, "https://${s.host}$url",
                mapOf(
                    "Origin" to "https://${s.host}",
                    "X-Requested-With" to "XMLHttpRequest",
                    "Check" to sha256hex(body)
                ))
            val resp = read(conn)
            // Takes the text from IF_ERRORSTR up to the next '<'. If the tag is missing, the
            // result is an empty string and it counts as an unclear reply.
            val e = Regex("<IF_ERRORSTR>([^<]*)").find(resp)?.groupValues?.get(1) ?: ""
            if (e.equals("SUCC", ignoreCase = true)) return Pair(true, "الراوتر نفّذ")
            last = if (e.isEmpty()) "مفيش رد واضح من الراوتر" else e
        }
        // Reached only when every token was rejected; dropping the session makes the next call
        // start from a fresh login.
        drop()
        return Pair(false, "الراوتر رفض: $last")
    }

    /**
     * Accepts only lowercase hex pairs separated by colons, so callers must normalise the input
     * first.
     */
    private fun macOk(m: String): Boolean = Regex("""^([0-9a-f]{2}:){5}[0-9a-f]{2}$""").matches(m)

    private fun ruleFields(action: String, id: String, mac: String, name: String, iface: String): LinkedHashMap<String, String> {
        val f = linkedMapOf(
            "IF_ACTION" to action,
            "_InstID" to id,
            "MACAddress" to mac,
            "Name" to name,
            "Interface" to iface
        )
        // Adds six sub_MACAddress0 to sub_MACAddress5 fields, one per octet, next to the full
        // MACAddress. For example, "aa:bb:cc:dd:ee:ff" gives sub_MACAddress0=aa through
        // sub_MACAddress5=ff.
        mac.split(":").forEachIndexed { i, p -> f["sub_MACAddress$i"] = p }
        return f
    }

    fun aclAdd(c: Context, macIn: String, name: String, iface: String = "DEV.WIFI.AP1"): Pair<Boolean, String> {
        // Trims, lowercases and swaps dashes for colons, so "AA-BB-CC-DD-EE-FF" becomes
        // "aa:bb:cc:dd:ee:ff" and passes macOk.
        val mac = macIn.trim().lowercase(Locale.ROOT).replace("-", ":")
        if (!macOk(mac)) return Pair(false, "الماك مش مظبوط. اكتبه كده: aa:bb:cc:dd:ee:ff")
        val (s, err) = session(c)
        if (s == null) return Pair(false, needCreds(err))
        return try {
            // An _InstID of "-1" is sent for a new rule, while aclUpdate sends the existing row
            // id. A blank name is replaced by a default label.
            aclWrite(s, ACL_RULE_API, ruleFields("Apply", "-1", mac, name.ifBlank { "جهاز" }, iface))
        } catch (e: Exception) {
            drop()
            Pair(false, e.message ?: "فشل")
        }
    }

    fun aclUpdate(c: Context, id: String, macIn: String, name: String, iface: String): Pair<Boolean, String> {
        // An empty id is refused before any session is opened.
        if (id.isEmpty()) return Pair(false, "مفيش سطر محدد")
        val mac = macIn.trim().lowercase(Locale.ROOT).replace("-", ":")
        if (!macOk(mac)) return Pair(false, "الماك مش مظبوط. اكتبه كده: aa:bb:cc:dd:ee:ff")
        val (s, err) = session(c)
        if (s == null) return Pair(false, needCreds(err))
        return try {
            aclWrite(s, ACL_RULE_API, ruleFields("Apply", id, mac, name.ifBlank { "جهاز" }, iface))
        } catch (e: Exception) {
            drop()
            Pair(false, e.message ?: "فشل")
        }
    }

    fun aclDelete(c: Context, row: AclEntry): Pair<Boolean, String> {
        val (s, err) = session(c)
        if (s == null) return Pair(false, needCreds(err))
        return try {
            // The row's stored MAC, name and interface are sent as they are, without the
            // normalisation or macOk check used by add and update.
            aclWrite(s, ACL_RULE_API, ruleFields("Delete", row.id, row.mac, row.name, row.iface))
        } catch (e: Exception) {
            drop()
            Pair(false, e.message ?: "فشل")
        }
    }

    fun aclSetPolicy(c: Context, ssidId: String, alias: String, allow: Boolean): Pair<Boolean, String> {
        val (s, err) = session(c)
        if (s == null) return Pair(false, needCreds(err))
        val f = linkedMapOf(
            "IF_ACTION" to "Apply",
            "_InstID" to ssidId,
            "Alias" to alias,
            "ACLPolicy" to if (allow) "Allow" else "Disabled"
        )
        return try {
            aclWrite(s, ACL_POLICY_API, f)
        } catch (e: Exception) {
            drop()
            Pair(false, e.message ?: "فشل")
        }
    }

    // Maps a lua data path to the page that hosts it.
    private fun pageFor(path: String): String = when {
        "ParentCtrl" in path -> "Internet_Parent_Ctrl_t.lp"
        "PublicWifi" in path -> "Localnet_PublicWifi_t.lp"
        "WlanBasicAd" in path -> "Localnet_WlanBasicAd_t.lp"
        "deviceManag" in path -> "ManagDiag_DeviceManag_t.lp"
        "URLFilter" in path -> "Internet_Security_SecFilter_t.lp"
        "MACFilterACLPolicy" in path || "MACFilterRule" in path -> "Localnet_WlanAdvanced_t.lp"
        else -> ""
    }

    fun wanIp(s: Session): String {
        val pages = listOf(
            "/common_page/Status_lua.lua",
            "/common_page/Internet_Status_lua.lua",
            "/common_page/DeviceInfo_lua.lua",
            "/common_page/wan_lua.lua",
        )
        for (p in pages) {
            var b = ""
            try { b = get(s, p) } catch (_: Exception) { continue }
            // Bodies that are empty or contain SessionTimeout are skipped, and the next page is
            // tried.
            if (b.isEmpty() || b.contains("SessionTimeout")) continue
            val labeled = Regex(
                """(?:wan|extern|public)[A-Za-z_]{0,20}[Ii][Pp]"?>?\s*[:=]?\s*([0-9]{1,3}(?:\.[0-9]{1,3}){3})""",
                RegexOption.IGNORE_CASE
            ).find(b)?.groupValues?.get(1)
            // Private ranges are excluded by string prefix, so the "172." check rejects every
            // address starting with 172.
            if (!labeled.isNullOrEmpty() && !labeled.startsWith("10.")
                && !labeled.startsWith("192.168.") && !labeled.startsWith("172."))
                return labeled
            // Fallback within the same page: the first dotted quad that is not private, loopback
            // or 0.0.0.0.
            Regex("""\b([0-9]{1,3}(?:\.[0-9]{1,3}){3})\b""").findAll(b).map { it.value }
                .firstOrNull {
                    !it.startsWith("10.") && !it.startsWith("192.168.") &&
                    !it.startsWith("172.") && !it.startsWith("127.") && it != "0.0.0.0"
                }?.let { return it }
        }
        // Returns an empty string when no page gives a usable address.
        return ""
    }

    /**
     * Returns the first colon-separated MAC in the text, uppercased, or null if there is none.
     */
    private fun macIn(v: String): String? = Regex(
        """(?i)\b(?:[0-9a-f]{2}:){5}[0-9a-f]{2}\b"""
    ).find(v)?.value?.uppercase()

    private fun parseDevices(body: String): List<ZDevice> = ZteParse.devices(body)
        .map { ZDevice(it.mac, it.name, it.ip) }

    /**
     * Any exception, including a timeout after ms, becomes an empty string. With withCheck set,
     * the Check header is the hash of an empty body.
     */
    private fun devFetch(s: Session, path: String, withCheck: Boolean, ms: Long): String = try {
        if (withCheck) rawTimed(s, path, "https://${s.host}/",
            mapOf("Check" to sha256hex("")), ms)
        else rawTimed(s, path, "https://${s.host}/", emptyMap(), ms)
    } catch (_: Exception) { "" }

    /**
     * Turns a page path into a short label; for example, "/common_page/Status_lua.lua" becomes
     * "Status", and a "?" becomes a space.
     */
    private fun shortPath(p: String): String =
        p.replace("/common_page/", "").replace("_lua.lua", "").replace("?", " ")
}
