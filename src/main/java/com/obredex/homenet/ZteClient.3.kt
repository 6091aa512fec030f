/*
 * Talks to a router's Lua web interface. session() and sessionLocal() first make sure router
 * credentials are stored (locally, or fetched once from the app's server), then reuse a cached
 * session younger than four minutes or log in again. get() first opens the page that owns a path
 * and sends that page's URL as Referer, remembering the URL per host and page for a minute; post()
 * signs its body. Parsers turn page HTML into session tokens and XML Instance blocks into maps,
 * which feed the MAC-filter policy and rule readers.
 */
package com.obredex.homenet

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// عميل لواجهة ويب راوتر ZTE.
class ZteClient {
    companion object {
        // بيتسجل من session(c) و sessionLocal(c).
        @Volatile internal var appContext: Context? = null

        // "host|pageName" -> (timestamp, رابط getpage اللي فتح الصفحة) — صالح 60 ث
        private val pageOpen = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, String>>()
        /**
         * The last session handed out, reused by session() and sessionLocal() while fresh;
         * logout() and drop() clear it.
         */
        @Volatile private var cached: Session? = null
    }

    /**
     * Best-effort logout: any request failure is swallowed. The cache is cleared only if it holds
     * this exact object (identity check), so logging out an older session leaves a newer cached
     * one in place.
     */
    fun logout(s: Session) {
        try {
            val conn = open(s.host, "/function_module/login_module/logout_lua.lua", s.cookie, "GET", null)
            read(conn)
        } catch (e: Exception) {}
        if (cached === s) cached = null
    }

    /**
     * Tests credentials by logging in and logging straight out, so a successful check leaves no
     * session open; on failure the login error text is returned as is.
     */
    fun tryPassword(c: Context, user: String, pass: String): Pair<Boolean, String> {
        val (s, e) = login(c, user, pass)
        if (s == null) return Pair(false, e)
        logout(s)
        return Pair(true, "الباسورد صح — الراوتر قبل الدخول على ${s.host}")
    }

    /**
     * Returns true when both secrets exist locally; otherwise asks the server with the app's
     * bearer token. Any exception, including the IOException HttpURLConnection throws on an error
     * status, gives false.
     */
    private fun ensureCreds(c: Context): Boolean {
        // لو بيانات الدخول متسجلة محلي خلاص
        if (Store.getSecret(c,"zte_user").isNotEmpty() && Store.getSecret(c,"zte_pass").isNotEmpty()) return true
        // أول مرة: نجيب بيانات الدخول من السيرفر
        return try {
            val conn = (URL(Store.server(c) + "/api/zte/credentials").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 12000
                setRequestProperty("Authorization", "Bearer ${Store.token(c)}")
            }
            val txt = conn.inputStream.bufferedReader().use { it.readText() }
            val j = JSONObject(txt)
            val u = j.optString("user"); val p = j.optString("pass")
            // Both fields must be non-empty; a half-filled reply stores nothing, not even hosts.
            if (u.isEmpty() || p.isEmpty()) false
            else {
                Store.putSecret(c, "zte_user", u); Store.putSecret(c, "zte_pass", p)
                // خزّن عناوين الراوتر المرشحة اللي جت من السيرفر
                val hosts = j.optJSONArray("host_candidates")
                if (hosts != null) {
                    val lst = mutableListOf<String>()
                    for (i in 0 until hosts.length()) lst.add(hosts.optString(i))
                    // Hosts are saved comma-joined, e.g. [a, b] becomes "a,b"; an empty array
                    // leaves any earlier list untouched.
                    if (lst.isNotEmpty()) Store.put(c, "zte_hosts", lst.joinToString(","))
                }
                true
            }
        } catch (e: Exception) { false }
    }

    /**
     * زي session() بس الجلسة المخزنة لازم تكون على هوست محلي،
     * والدخول بيجرب الهوستات المحلية بس.
     */
    internal fun sessionLocal(c: Context): Pair<Session?, String> {
        appContext = c.applicationContext
        val cur = cached
        // Reuse needs age under 240,000 ms and a local host; e.g. a 3-minute-old session on a
        // remote host still forces a login limited to localHosts(c).
        if (cur != null && System.currentTimeMillis() - cur.at < 240_000 && isLocalHost(cur.host)) {
            return Pair(cur, "ok")
        }
        // Result ignored on purpose: credentials are re-read below, so a failed fetch shows up as
        // the missing-credentials error.
        ensureCreds(c)
        val user = Store.getSecret(c, "zte_user")
        val pass = Store.getSecret(c, "zte_pass")
        if (user.isEmpty() || pass.isEmpty()) return Pair(null,
            "مفيش بيانات دخول للراوتر على الموبايل ومش جات من السيرفر")
        return login(c, user, pass, localHosts(c))
    }

    fun session(c: Context): Pair<Session?, String> {
        appContext = c.applicationContext
        val cur = cached
        // Same four-minute window as sessionLocal, but any host is accepted.
        if (cur != null && System.currentTimeMillis() - cur.at < 240_000) return Pair(cur, "ok")
        ensureCreds(c)
        val user = Store.getSecret(c, "zte_user")
        val pass = Store.getSecret(c, "zte_pass")
        if (user.isEmpty() || pass.isEmpty()) return Pair(null,
            "مفيش بيانات دخول للراوتر على الموبايل ومش جات من السيرفر")
        return login(c, user, pass)
    }

    fun drop() { cached = null }

    private fun raw(s: Session, path: String, referer: String, extra: Map<String,String>): String {
        val conn = open(s.host, path, s.cookie, "GET", null, referer, extra)
        return read(conn)
    }

    // نفس raw بس بـ timeout = نص المدة المطلوبة (بين 800 و5000 ms)
    private fun rawTimed(s: Session, path: String, referer: String, extra: Map<String,String>, timeoutMs: Long): String {
        // Half the budget, clamped and used for both connect and read: 10,000 gives 5000, 3000
        // gives 1500, 1000 gives 800.
        val ms = (timeoutMs / 2).coerceIn(800, 5000).toInt()
        val conn = open(s.host, path, s.cookie, "GET", null, referer, extra, connectTimeout = ms, readTimeout = ms)
        return read(conn)
    }

    // GET: نفتح صفحة المسار الأول (getpage) وبعدين نقرا برابطها كـ referer
    fun get(s: Session, path: String): String {
        // صفحات getpage نفسها وأي مسار من غير صفحة تتقري مباشرة
        if (path.startsWith("/getpage.lua")) return raw(s, path, "https://${s.host}/", emptyMap())
        val page = pageFor(path)
        // Paths that no page owns are read directly, with the site root as Referer.
        if (page.isEmpty()) return raw(s, path, "https://${s.host}/", emptyMap())
        // كاش لرابط فتح الصفحة (60 ث) — يختصر استدعاء مزدوج لكل get()
        val key = "${s.host}|$page"
        val nowT = System.currentTimeMillis()
        val open0 = pageOpen[key]
        val openPath: String
        // A hit under 60 s skips the extra page request; the host is part of the key, so different
        // routers never share entries.
        if (open0 != null && nowT - open0.first < 60_000) {
            openPath = open0.second
        } else {
            // tokenOfPage calls back into get() with a getpage path, which takes the direct branch
            // above, so this cannot loop. Only the URL is kept, and it is cached even if opening
            // failed.
            val opened = tokenOfPage(s, page)
            openPath = opened.second
            pageOpen[key] = Pair(nowT, openPath)
        }
        // Check لقراءة فارغ = sha256hex("")
        return raw(s, path, "https://${s.host}$openPath", mapOf("Check" to sha256hex("")))
    }

    // POST مع body كاملة + headers مضبوطة (CSRF + XHR + Check)
    fun post(
        s: Session, path: String, fields: Map<String, String>,
        referer: String? = null, token: String? = null
    ): String {
        val tok = token ?: s.token
        // The token argument overrides the session's own. Fields are joined as given without
        // encoding, so values must already be form-safe, and _sessionTOKEN always comes last.
        val body = fields.entries.joinToString("&") { "${it.key}=${it.value}" } + "&_sessionTOKEN=$tok"
        val ref = referer ?: "https://${s.host}/"
        // Check is the hash of this exact body string, so the body must not change after it is
        // computed.
        val conn = open(s.host, path, s.cookie, "POST", body, ref, mapOf(
            "Origin" to "https://${s.host}",
            "X-Requested-With" to "XMLHttpRequest",
            "Check" to sha256hex(body)        // تكامل الطلب
        ))
        return read(conn)
    }

    // رموز الجلسة من HTML الصفحة: _sessionTmpToken (أرقام أو \x hex)، وإلا _sessionTOKEN
    private fun tokenCandidates(html: String): List<String> {
        val out = mutableListOf<String>()
        // Distinct values are collected in page order: \x-escaped values are decoded one character
        // at a time, e.g. \x31\x32 becomes 12, all-digit values are kept as is, and any other
        // value is dropped.
        val r = Regex("_sessionTmpToken\\s*=\\s*\"([^\"]*)\"")
        r.findAll(html).forEach { m ->
            val raw = m.groupValues[1]
            val v = if (raw.contains("\\x")) {
                val sb = StringBuilder()
                Regex("\\\\x([0-9a-fA-F]{2})").findAll(raw).forEach { sb.append(it.groupValues[1].toInt(16).toChar()) }
                sb.toString()
            } else if (raw.all { it.isDigit() }) raw else ""
            if (v.isNotEmpty() && !out.contains(v)) out.add(v)
        }
        // Fallback only when no temporary token was found: the first numeric _sessionTOKEN value
        // in the page.
        if (out.isEmpty()) Regex("_sessionTOKEN\"\\s*,\\s*\"(\\d+)\"").find(html)?.let { out.add(it.groupValues[1]) }
        return out
    }

    /** اسم الصفحة → (رمز الصفحة، رابط getpage اللي فتحها). */
    fun tokenOfPage(s: Session, pageName: String): Pair<String, String> {
        val openPath = "/getpage.lua?pid=1002&nextpage=$pageName"
        // A failed fetch turns into an empty body, so the caller gets an empty token instead of an
        // exception; openPath is returned either way.
        val body = try { get(s, openPath) } catch (e: Exception) { "" }
        return Pair(tokenCandidates(body).firstOrNull() ?: "", openPath)
    }

    // كل <Instance> في XML → Map من ParaName لـ ParaValue
    private fun paraMap(xml: String): List<Map<String, String>> {
        val out = mutableListOf<Map<String, String>>()
        // A non-greedy match with DOT_MATCHES_ALL keeps each Instance separate across lines. Names
        // and values are trimmed, a repeated name overwrites the earlier one, and instances with
        // no pairs are skipped.
        for (m in Regex("<Instance>(.*?)</Instance>", RegexOption.DOT_MATCHES_ALL).findAll(xml)) {
            val d = HashMap<String, String>()
            for (p in Regex("<ParaName>([^<]*)</ParaName>\\s*<ParaValue>([^<]*)</ParaValue>", RegexOption.DOT_MATCHES_ALL).findAll(m.groupValues[1])) {
                d[p.groupValues[1].trim()] = p.groupValues[2].trim()
            }
            if (d.isNotEmpty()) out.add(d)
        }
        return out
    }

    // Alias (أو _InstID) → ACLPolicy
    fun aclPolicy(s: Session): Map<String, String> =
        paraMap(get(s, "/common_page/Localnet_WlanAdvanced_MACFilterACLPolicy_lua.lua")).mapNotNull { d ->
            val al = d["Alias"] ?: d["_InstID"] ?: return@mapNotNull null
            Pair(al, d["ACLPolicy"].orEmpty())
        }.toMap()

    fun aclEntries(s: Session): List<AclEntry> =
        paraMap(get(s, "/common_page/Localnet_WlanAdvanced_MACFilterRule_lua.lua")).map {
            // Only &#32; and &amp; are unescaped in names. MACs become colon-separated lowercase,
            // e.g. AA-BB-CC becomes aa:bb:cc. Rules without _InstID are filtered out.
            AclEntry(it["_InstID"].orEmpty(),
                (it["Name"].orEmpty()).replace("&#32;", " ").replace("&amp;", "&"),
                (it["MACAddress"].orEmpty()).replace("-", ":").lowercase(),
                it["Interface"].orEmpty())
        }.filter { it.id.isNotEmpty() }

    // MAC (lowercase) → اسم الجهاز، أو null لو مفيش جلسة أو القراءة فشلت
    fun clientsNow(c: Context): Map<String, String>? {
        val s = session(c).first ?: return null
        return try {
            val out = LinkedHashMap<String, String>()
            // Keys are lowercased; a repeated MAC keeps its first position but takes the last
            // name.
            for (d in devices(s)) out[d.mac.lowercase()] = d.name
            out
        } catch (e: Exception) { null }
    }

    fun aclRead(c: Context): Pair<AclState?, String> {
        val (s, err) = session(c)
        if (s == null) return Pair(null, needCreds(err))
        return try {
            // The policy is read before the entries; a failure in either discards both and returns
            // the error text.
            Pair(AclState(aclPolicy(s), aclEntries(s)), "ok")
        } catch (e: Exception) {
            Pair(null, "مش قادر أقرا قايمة المسموح لهم من الراوتر")
        }
    }
}
