/*
 * Talks to a home router's web interface: it builds candidate host lists from stored settings,
 * opens HTTP(S) connections that trust a per-host certificate fingerprint recorded on first
 * contact, reads the responses and carries cookies from one request to the next. open stores the
 * target host in a thread-local before connecting, so the trust manager built for that connection
 * can look up or record the pin for that host during the handshake. read chooses the body or error
 * stream by status code. setCookies and merge turn Set-Cookie headers into the Cookie string for
 * the next request. appContext must be set for pins to be stored or read.
 */
package com.obredex.homenet

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.security.KeyManagementException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import org.json.JSONObject

object ZteClient {

    const val PROBE_WAIT_SEC = 30
    private const val PROBE_BUDGET_MS = 30_000L
    internal const val DEV_BUDGET_MS = 45_000L
    internal const val RADIO_RESERVE_MS = 6_000L

    private const val PREFIX = "HomeNet-"

    @Volatile
    internal var appContext: Context? = null

    @Volatile
    private var cached: Session? = null

    @Volatile
    private var devPath: String? = null

    // Host of the request currently being opened on this thread, read by the TLS pin check.
    internal val hostForThread = ThreadLocal<String>()

    private val pageOpen = ConcurrentHashMap<String, Pair<Long, String>>()

    private val ACL_RULE_API = "/common_page/Localnet_WlanAdvanced_MACFilterRule_lua.lua"
    private val ACL_POLICY_API = "/common_page/Localnet_WlanAdvanced_MACFilterACLPolicy_lua.lua"
    private val ACL_PAGE = "Localnet_WlanAdvanced_t.lp"

    // Router pages that may list attached devices, in the order they are tried.
    private val DEV_PATHS = listOf(
        "/common_page/Query_AccessDevice_lua.lua?DeveiceType=ALL",
        "/common_page/Localnet_LocalnetStatusAd_lua.lua",
        "/common_page/Localnet_StationInfo_lua.lua",
        "/common_page/ManagDiag_DeviceManag_lua.lua",
        "/common_page/Query_AccessDevice_lua.lua",
        "/",
        "/common_page/index_lua.lua"
    )

    private val IP_RE = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
    private val routerLock = ReentrantLock()

    private val WIFI_PAGE = "Localnet_WlanBasicAd_t.lp"
    private val WIFI_STATE_API = "/common_page/Localnet_WlanBasicAd_OnOff_lua.lua"
    private val GUEST_PAGE = "Localnet_PublicWifi_t.lp"
    private val GUEST_API = "/common_page/Localnet_PublicWifi_lua.lua"
    private val MANAG_PAGE = "ManagDiag_DeviceManag_t.lp"
    private val PARENT_PAGE = "Internet_Parent_Ctrl_t.lp"
    private val PARENT_API = "/common_page/ParentCtrl_lua.lua"

    /**
     * Produces lowercase hex with two characters per byte, so a SHA-256 digest becomes 64
     * characters.
     */
    internal fun sha256hex(b: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(b)
        val sb = StringBuilder()
        for (x in d) sb.append(String.format("%02x", x))
        return sb.toString()
    }

    /**
     * Stored under "tls_pin_" plus the host. An empty result, which comes back when there is no
     * context or no stored pin, is what checkServerTrusted treats as not yet pinned.
     */
    internal fun pinOf(c: Context?, host: String): String =
        if (c != null) Store.get(c, "tls_pin_$host", "") else ""

    internal fun pinHost(c: Context?, host: String, fingerprint: String) {
        if (c != null) Store.put(c, "tls_pin_$host", fingerprint)
    }

    // Trust on first use: the router's self-signed certificate is pinned per host.
    private fun trustRouter(): SSLContext {
        val tm = RouterTrustManager()
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(tm), SecureRandom())
        return ctx
    }

    // Private IPv4 ranges and loopback.
    fun isLocalHost(h: String): Boolean {
        val p = h.trim().split(".")
        if (p.size != 4) return false
        val a = p[0].toIntOrNull() ?: return false
        val b = p[1].toIntOrNull() ?: return false
        return a == 10 || (a == 192 && b == 168) || (a == 172 && b in 16..31) || a == 127
    }

    fun localHosts(c: Context): List<String> {
        val lan = Store.get(c, "zte_hosts", "10.10.0.1,192.168.1.1")
        val list = lan.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        return list.ifEmpty { listOf("10.10.0.1", "192.168.1.1") }.distinct().filter { isLocalHost(it) }
    }

    fun hosts(c: Context): List<String> {
        val lan = Store.get(c, "zte_hosts", "10.10.0.1,192.168.1.1")
        val lanList = lan.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val home = lanList.ifEmpty { listOf("10.10.0.1", "192.168.1.1") }.distinct()
        // When public hosts are not allowed, the home list is returned without the isLocalHost
        // filter.
        if (!Store.getBool(c, "zte_allow_public", false)) return home
        val pub = Store.get(c, "zte_public", "203.0.113.10")
        val pubList = pub.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val all = (home + pubList).distinct()
        // If NetNow.read throws, this stays true and the order is left unchanged.
        var onWifi = true
        try {
            onWifi = NetNow.read(c).onWifi
        } catch (e: Exception) {
        }
        if (onWifi) return all
        // Off Wi-Fi the public hosts come first.
        return all.sortedBy { if (isLocalHost(it)) 1 else 0 }
    }

    private fun open(
        host: String,
        path: String,
        cookie: String?,
        method: String,
        body: String?,
        referer: String? = null,
        extra: Map<String, String> = emptyMap(),
        connectTimeout: Int = 8000,
        readTimeout: Int = 15000,
        scheme: String = "https"
    ): HttpURLConnection {
        // This is set before anything can start the handshake and is never cleared, so it keeps
        // naming the last host opened on this thread.
        hostForThread.set(host)
        val conn = URL("$scheme://$host$path").openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection) {
            // A new SSLContext and trust manager are built for every connection.
            conn.sslSocketFactory = trustRouter().socketFactory
            // Router certificates don't name the IP; trust rests on the pinned fingerprint.
            conn.hostnameVerifier = HostnameVerifier { _, _ -> true }
        }
        conn.connectTimeout = connectTimeout
        conn.readTimeout = readTimeout
        conn.requestMethod = method
        // Redirects are not followed, so callers see the 3xx response and the cookies it sets.
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13)")
        if (!referer.isNullOrEmpty()) conn.setRequestProperty("Referer", referer)
        for ((k, v) in extra) conn.setRequestProperty(k, v)
        if (!cookie.isNullOrEmpty()) conn.setRequestProperty("Cookie", cookie)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Writing the body connects and sends the headers, so every request property has to be
            // set before this point. The stream is not closed here.
            conn.outputStream.write(body.toByteArray(Charsets.UTF_8))
        }
        return conn
    }

    private fun read(conn: HttpURLConnection): String {
        // Reading responseCode sends the request if it has not gone out yet. A 3xx counts as
        // success and is read from inputStream, and a missing stream yields "".
        val stream: InputStream? = if (conn.responseCode in 200 until 400) conn.inputStream else conn.errorStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
    }

    // Name=value pairs of the response's Set-Cookie headers, attributes dropped.
    private fun setCookies(conn: HttpURLConnection): List<String> {
        // Both spellings are tried because the case of the header-map keys depends on the
        // connection implementation.
        val h = conn.headerFields["Set-Cookie"] ?: conn.headerFields["set-cookie"]
        return h?.map { it.substringBefore(";") } ?: emptyList()
    }

    // New cookies replace existing ones of the same name.
    private fun merge(cookie: String, add: List<String>): String {
        // A replaced cookie moves to the end. For example, merge("a=1; b=2", ["a=3"]) returns
        // "b=2; a=3".
        val have = cookie.split(";").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        for (one in add) {
            val name = one.substringBefore("=")
            have.removeAll { it.substringBefore("=") == name }
            have.add(one)
        }
        return have.joinToString("; ")
    }

    /**
     * Hashes the UTF-8 bytes of the string and returns the same 64-character lowercase hex as the
     * byte-array overload.
     */
    private fun sha256hex(s: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        for (b in d) sb.append(String.format("%02x", b))
        return sb.toString()
    }

    /*
     * Logs in to a router's web admin page and keeps one shared session. For each host, from hosts(c)
     * or the caller's list, and each scheme LoginBudget gives for it, login makes four requests: it
     * reads a session token from the root page, fetches a numeric salt, posts the hashed password, and
     * reloads the root page to check whether the login form came back. Cookies are merged across those
     * requests. The first success is cached and reused for four minutes, and a failure ends as a
     * sentence from friendlyLoginError.
     */

    /**
     * Four minutes, which is 240000 ms.
     */
    private const val TTL_MS = 4 * 60 * 1000L

    // The session token is read from the _sessionTOKEN field, then from the
    // _sessionTmpToken variable (hex-escaped or plain digits), then from looser
    // _sessionTOKEN patterns.
    private fun tokenOf(page: String): String {
        Regex("_sessionTOKEN\"\\s*,\\s*\"(\\d+)\"").find(page)?.groupValues?.get(1)?.let { if (it.isNotEmpty()) return it }
        Regex("_sessionTmpToken\\s*=\\s*\"([^\"]*)\"").find(page)?.groupValues?.get(1)?.let { raw ->
            if (raw.isNotEmpty()) {
                // Each \xHH escape becomes one character, and text outside the escapes is dropped,
                // so "\x31\x32" gives "12".
                if (raw.contains("\\x")) {
                    val sb = StringBuilder()
                    Regex("\\\\x([0-9a-fA-F]{2})").findAll(raw).forEach { sb.appendCodePoint(it.groupValues[1].toInt(16)) }
                    if (sb.isNotEmpty()) return sb.toString()
                }
                if (raw.all { it.isDigit() }) return raw
            }
        }
        Regex("_sessionTOKEN\"\\s*,\\s*\"(\\d+)\"").find(page)?.groupValues?.get(1)?.let { return it }
        // Loosest pattern: up to 20 non-digit characters after the name, then at least six digits.
        Regex("_sessionTOKEN[^0-9]{0,20}(\\d{6,})").find(page)?.groupValues?.get(1)?.let { return it }
        // An empty result means no token was found, and login treats that as a failed attempt.
        return ""
    }

    fun login(c: Context, user: String, pass: String, only: List<String>? = null): Pair<Session?, String> {
        appContext = c.applicationContext
        // The cached session is returned whatever user, pass or only are. For example, a session
        // made 200000 ms ago is returned, but one made 250000 ms ago is logged out and replaced.
        cached?.let { if (System.currentTimeMillis() - it.at < TTL_MS) return Pair(it, "ok") }
        // Errors from logout are ignored so that a stale session cannot block a fresh login.
        cached?.let { try { logout(it) } catch (e: Exception) {} }
        cached = null
        var lastErr = "no host answered"
        val order = only ?: hosts(c)
        val startedAt = System.currentTimeMillis()
        var tried = 0
        for (host in order) {
            for (scheme in LoginBudget.schemes(host)) {
                // The break only leaves the scheme loop. Each later host then breaks on its first
                // scheme, and the check after the loops reports the spent budget.
                if (LoginBudget.spent(startedAt, System.currentTimeMillis())) break
                tried++
                try {
                    val page = open(host, "/", null, "GET", null, connectTimeout = LoginBudget.CONNECT_MS, readTimeout = LoginBudget.READ_MS, scheme = scheme)
                    val body = read(page)
                    val cookie = merge("", setCookies(page))
                    val token = tokenOf(body)
                    // continue moves on to the host's next scheme and keeps this error in case
                    // nothing succeeds.
                    if (token.isEmpty()) { lastErr = "no session token"; continue }
                    val saltPage = open(host, "/function_module/login_module/logintoken_lua.lua", cookie, "GET", null, connectTimeout = LoginBudget.CONNECT_MS, readTimeout = LoginBudget.READ_MS, scheme = scheme)
                    // Only the digits of the reply are kept as the salt.
                    val salt = read(saltPage).filter { it.isDigit() }
                    if (salt.isEmpty()) { lastErr = "no salt"; continue }
                    // The user name is URL-encoded, and the password is sent as the hex hash of
                    // pass followed by salt, so pass "abc" with salt "123" hashes "abc123".
                    val post = "Username=" + URLEncoder.encode(user, "UTF-8") +
                        "&Password=" + sha256hex(pass + salt) +
                        "&action=login&_sessionTOKEN=" + token
                    val referer = "$scheme://$host/"
                    val r1 = open(host, "/", cookie, "POST", post, referer, connectTimeout = LoginBudget.CONNECT_MS, readTimeout = LoginBudget.READ_MS, scheme = scheme)
                    val postCode = r1.responseCode
                    read(r1)
                    val cookie2 = merge(cookie, setCookies(r1))
                    val r2 = open(host, "/", cookie2, "GET", null, connectTimeout = LoginBudget.CONNECT_MS, readTimeout = LoginBudget.READ_MS, scheme = scheme)
                    val page2 = read(r2)
                    val pageCode = r2.responseCode
                    val cookie3 = merge(cookie2, setCookies(r2))
                    // Any of these markers means the router sent back its login page instead of
                    // the admin page.
                    val formBack = page2.contains("Frm_Password") || page2.contains("logintoken_lua") || page2.contains("login_lua")
                    // Readable start of the landing page, so a failed login shows where it stopped.
                    val pageHead = page2.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim().take(60)
                    // Success needs a non-empty page without login markers. A token found on that
                    // page replaces the first one.
                    if (!formBack && page2.isNotEmpty()) {
                        val fresh = tokenOf(page2)
                        val tk = if (fresh.isNotEmpty()) fresh else token
                        // The time stored here is what the TTL check compares against.
                        val s = Session(host, cookie3, tk, System.currentTimeMillis())
                        cached = s
                        return Pair(s, "ok")
                    }
                    // No landing page: describe the failure from the actual HTTP replies.
                    lastErr = if (formBack) "login refused at $scheme://$host: the router sent the login form back (POST HTTP $postCode, page HTTP $pageCode, start: $pageHead)" else "empty answer at $scheme://$host: nothing came back after the login (POST HTTP $postCode, page HTTP $pageCode)"
                } catch (e: Exception) { lastErr = (e.message ?: "connection failed") + " at $scheme://$host" }
            }
        }
        // A spent budget reports itself instead of the last per-attempt error.
        if (LoginBudget.spent(startedAt, System.currentTimeMillis())) return Pair(null, LoginBudget.exhausted(tried))
        // Without a spent budget, only the error from the last attempt is shown. If no host was
        // tried at all, that error is "no host answered".
        return Pair(null, friendlyLoginError(lastErr))
    }

    // Errors that usually mean the router is busy or holds another admin session.
    private fun isBusyish(err: String): Boolean =
        err.contains("busy", true) || err.contains("no session token", true) || err.contains("no salt", true)

    // One readable Arabic sentence per known failure; unknown errors pass through unchanged.
    fun friendlyLoginError(err: String): String = when {
        // Order matters: "login refused ..." must match here before the broader "refused" test
        // below turns it into a connection failure.
        err.contains("login refused", ignoreCase = true) -> "الراوتر رجّع صفحة تسجيل الدخول بعد ما بعتنا البيانات، يعني رفض الدخول. يا الباسورد مش زي اللي في الراوتر، يا فيه جلسة أدمن مفتوحة في متصفح تاني. اقفل صفحة الراوتر من أي متصفح وجرّب تاني."
        err.contains("unclear answer", ignoreCase = true) -> "الراوتر رد بصفحة مش واضحة: مفيش فيها أثر إننا دخلنا (لا صفحة أجهزة ولا خروج). عادةً ده معناه إن الراوتر محتاج تفعيل «التحكم المحلي»، أو إن الرد اتحوّل لصفحة تانية. الخطوة: افتح صفحة الراوتر من المتصفح واتأكد إن الدخول بيشتغل، ولو فيه خيار «السماح بالتحكم المحلي» فعّله."
        err.contains("empty answer", ignoreCase = true) -> "الراوتر سكت بعد الدخول (رد فاضي). غالبًا الجلسة اتقفلت من متصفح تاني أو الراوتر مشغول. اقفل أي صفحة راوتر مفتوحة وجرّب تاني."
        err.contains("no session token", ignoreCase = true) -> "الراوتر فتح الصفحة من غير توكن جلسة. غالبًا فيه جلسة أدمن مفتوحة على الراوتر — اقفل صفحة إعدادات الراوتر من أي متصفح وجرّب تاني."
        // "busy" and "wrong username" lead to the same wrong-password-or-open-session sentence.
        err.contains("busy", ignoreCase = true) || err.contains("wrong username", ignoreCase = true) -> "الراوتر رفض الدخول: يا الباسورد غلط، يا فيه جلسة أدمن تانية مفتوحة. اقفل صفحة إعدادات الراوتر وجرّب تاني، أو جرّب باسورد تاني تحت."
        err.contains("no salt", ignoreCase = true) -> "الراوتر مردش على صفحة تسجيل الدخول (مفيش salt). اقفل صفحة إعدادات الراوتر وجرّب تاني."
        // Connection failures: the router is not reachable from the phone at all.
        err.contains("failed to connect", ignoreCase = true) || err.contains("timeout", ignoreCase = true)
            || err.contains("refused", ignoreCase = true) || err.contains("unreachable", ignoreCase = true)
            || err.contains("no host answered", ignoreCase = true) ->
            "الراوتر مش واصل خالص من الموبايل: يا انت مش على واي فاي البيت، يا الراوتر مقفول."
        else -> err
    }

    /*
     * Talks to a router's Lua web interface. session() and sessionLocal() first make sure router
     * credentials are stored (locally, or fetched once from the app's server), then reuse a cached
     * session younger than four minutes or log in again. get() first opens the page that owns a path
     * and sends that page's URL as Referer, remembering the URL per host and page for a minute; post()
     * signs its body. Parsers turn page HTML into session tokens and XML Instance blocks into maps,
     * which feed the MAC-filter policy and rule readers.
     */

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
        cached?.let { logout(it) }   // a kept session would answer for any password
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
        if (cur != null && System.currentTimeMillis() - cur.at < TTL_MS && isLocalHost(cur.host)) {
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
        if (cur != null && System.currentTimeMillis() - cur.at < TTL_MS) return Pair(cur, "ok")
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
        paraMap(get(s, ACL_POLICY_API)).mapNotNull { d ->
            val al = d["Alias"] ?: d["_InstID"] ?: return@mapNotNull null
            Pair(al, d["ACLPolicy"].orEmpty())
        }.toMap()

    fun aclEntries(s: Session): List<AclEntry> =
        paraMap(get(s, ACL_RULE_API)).map {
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

    /*
     * Sends MAC filter rule and policy changes to the router as form posts, and searches the router's
     * status pages for a public WAN address. The public ACL methods each get a session from
     * session(c), build an ordered field map and pass it to aclWrite. aclWrite loads the ACL page to
     * collect session token candidates, then posts once per token until the router reports SUCC. When
     * any step throws, the caller calls drop() and returns the exception message; aclWrite also calls
     * drop() after every token is rejected. wanIp tries a fixed list of status pages in order and
     * returns the first non-private address it finds.
     */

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
        "ParentCtrl" in path -> PARENT_PAGE
        "PublicWifi" in path -> GUEST_PAGE
        "WlanBasicAd" in path -> WIFI_PAGE
        "deviceManag" in path -> MANAG_PAGE
        "URLFilter" in path -> "Internet_Security_SecFilter_t.lp"
        "MACFilterACLPolicy" in path || "MACFilterRule" in path -> ACL_PAGE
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

    /*
     * Talks to the router through a `Session`: it reads the connected-device list, reads parental
     * rules, and adds or removes per-MAC block rules. `devicesRead` tries candidate paths in two timed
     * passes, first with Check and then without, and returns the first parsed device list or a summary
     * of every reply. `cut` and `restore` get a session from a `Context` and read the rules before and
     * after writing, so success is judged by the re-read list rather than the write reply. `devPath`
     * is shared across calls: `devicesReadHit` sets it and `devicesRead` tries it first.
     */

    /** Read the device list: each path with Check first, then without, within [budgetMs]. */
    @Throws(IOException::class)
    fun devicesRead(s: Session, budgetMs: Long = 20_000L): DevRead {
        // `devPath` goes first; other paths keep their order and skip any duplicate of it.
        val order = mutableListOf<String>()
        devPath?.let { order.add(it) }
        DEV_PATHS.forEach { if (it !in order) order.add(it) }
        val seen = mutableListOf<String>()
        val t0 = System.currentTimeMillis()
        val deadline = t0 + budgetMs
        // Pass 1 stops at 60% of the budget, so a budget of 20000 ms ends pass 1 at t0+12000.
        val mainDeadline = t0 + budgetMs * 6 / 10

        var stoppedNote = ""
        // Integer division gives the seconds, so 20000 ms shows 20.
        val stopMsg = "اتوقف بعد ${budgetMs / 1000} ثانية — مسارات ما اتجربتش"
        // Holds every path pass 1 fetched, including empty replies. Paths skipped by the pass 1
        // deadline are never retried in pass 2.
        val plainFallback = mutableListOf<String>()

        // Pass 1: with Check, stopping at 60% of the budget so pass 2 has time left.
        for ((idx, p) in order.withIndex()) {
            val now = System.currentTimeMillis()
            if (now >= mainDeadline) {
                stoppedNote = stopMsg
                break
            }
            // Splits the time left evenly over the untried paths. With 12000 ms left and 3 paths
            // each gets 4000. The 1200 ms floor can carry a fetch past `mainDeadline`.
            val remaining = (mainDeadline - now) / maxOf(order.size - idx, 1)
            val chunk = remaining.coerceIn(1200L, 8000L)
            val body = devFetch(s, p, true, chunk)
            plainFallback.add(p)
            if (body.isEmpty()) {
                seen.add("${shortPath(p)}: رد فاضي")
                continue
            }
            // The first reply that parses to a non-empty list ends both passes.
            parseDevices(body).takeIf { it.isNotEmpty() }?.let { return devicesReadHit(p, body, it) }
            seen.add(devicesReadLine(p, body, plain = false))
            // A SessionTimeout reply aborts at once and skips pass 2, with `ok` false.
            if (body.contains("SessionTimeout", ignoreCase = true)) {
                return DevRead(emptyList(), body.length,
                    "الراوتر قال إن الجلسة خلصت قبل ما يقرا الأجهزة. " +
                        "اقفل صفحة إعدادات الراوتر في أي متصفح وجرّب تاني.", ok = false)
            }
        }
        // Pass 2: without Check
        for ((idx, p) in plainFallback.withIndex()) {
            val now = System.currentTimeMillis()
            if (now >= deadline) {
                // Keeps a stop note already set by pass 1 and adds no second one.
                if (stoppedNote.isEmpty()) stoppedNote = stopMsg; break
            }
            val remaining = (deadline - now) / maxOf(plainFallback.size - idx, 1)
            // The same even split as pass 1, bounded to 1000–6000 ms per fetch.
            val chunk = remaining.coerceIn(1000L, 6000L)
            val body = devFetch(s, p, false, chunk)
            if (body.isEmpty()) {
                seen.add("${shortPath(p)} (بدون Check): رد فاضي")
                continue
            }
            parseDevices(body).takeIf { it.isNotEmpty() }?.let { return devicesReadHit(p, body, it) }
            seen.add(devicesReadLine(p, body, plain = true))
        }
        // Searches the summary lines, not the raw bodies, so SUCC counts only if it appears in a
        // captured error text or tag name.
        val anySucc = seen.any { it.contains("SUCC", ignoreCase = true) }
        // Keeps 8 lines plus a count line. That line already starts with a bullet, so the join
        // below adds no second one.
        val shown = if (seen.size > 8) seen.take(8) + "• و${seen.size - 8} كمان"
                    else seen
        val note = (if (anySucc) "الراوتر رد بنجاح (SUCC) بس مفيش أجهزة في الرد على "
                    else "الراوتر مردش بأجهزة على ") + "${seen.size} مسار:" +
                (if (stoppedNote.isEmpty()) "" else "\n• " + stoppedNote) + "\n" +
                shown.joinToString("\n") { if (it.startsWith("•")) it else "• $it" }
        return DevRead(emptyList(), 0, note, anySucc)
    }

    /**
     * One summary line for a reply: path, length, rough shape, error text and the first tag names.
     */
    private fun devicesReadLine(p: String, body: String, plain: Boolean): String {
        // Text of the first IF_ERRORSTR element, trimmed and cut to 40 chars, or empty.
        val err = Regex("<IF_ERRORSTR>([^<]*)").find(body)?.groupValues?.get(1)?.trim()?.take(40) ?: ""
        // Only opening tags match, because `/` is outside the name class. Up to 6 distinct names
        // are kept.
        val tags = Regex("<([A-Za-z_][A-Za-z0-9_]*)>").findAll(body)
            .map { it.groupValues[1] }.distinct().take(6).joinToString(",")
        val shape = if (body.trimStart().startsWith("<")) "XML/HTML"
        else if (body.trimStart().startsWith("{")) "JSON" else "نص"
        return "${shortPath(p)}${if (plain) " (بدون Check)" else ""}: ${body.length} حرف ($shape)" +
            (if (err.isEmpty()) "" else " ($err)") + (if (tags.isEmpty()) "" else " [$tags]")
    }

    private fun devicesReadHit(p: String, body: String, list: List<ZDevice>): DevRead {
        // Stores the path that worked so the next `devicesRead` tries it first.
        devPath = p
        return DevRead(list, body.length, "", ok = true)
    }

    @Throws(IOException::class)
    fun devices(s: Session): List<ZDevice> = devicesRead(s).list

    /** Read the current parental rules. */
    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun parentRules(s: Session): List<Rule> {
        val x = get(s, PARENT_API)
        val out = mutableListOf<Rule>()
        // Non-greedy with DOT_MATCHES_ALL, so each Instance block is captured separately even
        // across lines.
        Regex("<Instance>(.*?)</Instance>", RegexOption.DOT_MATCHES_ALL).findAll(x).forEach { m ->
            val inner = m.groupValues[1]
            val fields = HashMap<String, String>()
            Regex("<ParaName>([^<]*)</ParaName>\\s*<ParaValue>([^<]*)</ParaValue>",
                RegexOption.DOT_MATCHES_ALL)
                .findAll(inner).forEach { fields[it.groupValues[1].trim()] = it.groupValues[2].trim() }
            // An Instance with no ParaName/ParaValue pairs adds no Rule.
            if (fields.isEmpty()) return@forEach
            fun pick(vararg names: String): String {
                // Tries names in the given order, case-insensitively. A key matches on equality or
                // on a `_name` or `:name` suffix, so `X_ChildId` matches ChildId. Among several
                // matching keys, HashMap order decides.
                for (n in names) for ((k, v) in fields) if (k.equals(n, true) || k.endsWith("_$n", true) || k.endsWith(":$n", true)) return v
                return ""
            }
            out.add(Rule(
                pick("_InstID", "InstID"),
                pick("Name"),
                pick("ChildId", "MACAddress", "MacAddress").replace("-", ":").uppercase(),
                pick("Week"), pick("Enable"),
                pick("FilterMode", "Action")))
        }
        return out
    }

    /** The MAC lower-cased with colons, keyed as ChildId. */
    private fun macFields(mac: String): Map<String, String> {
        // E.g. `AA-BB-CC-DD-EE-FF` becomes `aa:bb:cc:dd:ee:ff`.
        val m = mac.lowercase().replace("-", ":")
        return mapOf("ChildId" to m)
    }

    /** Ask the router to block [mac]. Returns (ok, detail). */
    fun cut(c: Context, mac: String): Pair<Boolean, String> {
        val (s, why) = session(c); if (s == null) return false to "router login failed: $why"
        val m = mac.lowercase()
        // E.g. `AA-BB-CC-DD-EE-FF` gives `HomeNet-aa:bb:cc:dd:ee:ff`.
        val name = PREFIX + m.replace("-", ":")
        return try {
            val before = parentalRules(s).second
            // Returns success without writing if a rule already has both this name and this MAC.
            if (before.any { it.name.equals(name, true) && it.mac.equals(mac.uppercase(), true) })
                return true to "already cut on the router"
            val (ok, raw) = parentalAdd(s, mac, name)
            // Re-reads the rules so the result reflects the router's list, not just the write
            // reply.
            val after = parentalRules(s).second.any { it.name.equals(name, true) && it.mac.equals(mac.uppercase(), true) }
            when {
                // A rule found on re-read counts as success even when `parentalAdd` reported
                // failure.
                after -> true to "cut on the router"
                !ok -> false to "الراوتر رد: ${raw.take(120)}"
                else -> false to "الراوتر قال إنه نفّذ، والقايمة بعد الكتابة مفيهاش القاعدة"
            }
        } catch (e: Exception) { drop(); false to (e.message ?: "router write failed") }
    }

    fun rulesNow(c: Context): Pair<Boolean, List<ParentRule>> {
        // Login or read failure gives false with an empty list, so callers can tell it apart from
        // a router with no rules.
        val (s, why) = session(c); if (s == null) return false to emptyList()
        return try { true to parentalRules(s).second } catch (_: Exception) { false to emptyList() }
    }

    /** Delete the rule for [mac]. Returns (ok, detail). */
    fun restore(c: Context, mac: String): Pair<Boolean, String> {
        val (s, why) = session(c); if (s == null) return false to "router login failed: $why"
        val m = mac.lowercase()
        val want = PREFIX + m.replace("-", ":")
        return try {
            // Matches on name or MAC, so every rule for this MAC is deleted, whatever its name.
            val mine = parentalRules(s).second.filter { it.name.equals(want, true) || it.mac.equals(mac.uppercase(), true) }
            if (mine.isEmpty()) return true to "no rule on the router for this device"
            mine.forEach { parentalDelete(s, it.instId) }
            // Checks only the name after deleting, not the MAC.
            val gone = parentalRules(s).second.none { it.name.equals(want, true) }
            if (gone) true to "restored" else false to "router kept the rule"
        } catch (e: Exception) { drop(); false to (e.message ?: "router write failed") }
    }

    /*
     * Talks to the home router on the local network: it checks whether the router is reachable and
     * readable, probes its device list, and turns named parental rules on, off or away. Each public
     * entry point first gets a session from session(c); when that returns null, the entry point
     * reports the login error instead of throwing. Read and write failures are caught, drop() is
     * called, and the exception message comes back as text. health and probeOnce run their session and
     * device read inside withRouterLock. That lock is shared object-wide state.
     */

    /**
     * Outcome of health: UP readable with devices, UNREADABLE answered but login failed or the
     * list was empty, DOWN no socket answer, UNKNOWN not judged.
     */
    enum class Reach { UP, UNREADABLE, DOWN, UNKNOWN }

    /** بيمسح قاعدة بالـ instId من الراوتر وبعدها بيقرأ القواعد تاني يتأكد إنها اختفت. */
    fun undoRule(c: Context, instId: String): Pair<Boolean, String> {
        // The login error text is only surfaced in the failure message; no router call is made
        // without a session.
        val (s, err) = session(c)
        if (s == null) return false to "router login failed: $err"
        return try {
            val (ok, raw) = parentalDelete(s, instId)
            if (!ok) return false to ("الراوتر رد: " + raw.take(120))
            // Success is decided by rereading the rule list, not by the delete reply alone, so a
            // 'true' reply with the rule still present yields false.
            val gone = parentalRules(s).second.none { it.instId == instId }
            gone to (if (gone) "اتشالت من الراوتر" else "الراوتر لسه شايلها")
        } catch (e: Exception) {
            drop(); false to (e.message ?: "router write failed")
        }
    }

    /**
     * شغّل/أوقف قاعدة جاهز على الراوتر — بيدوّر عليها بالاسم.
     * لو مفيش قاعدة خالص على الجهاز ده على الراوتر، بيقول ده صراحةً من غير ما يعمل حاجة.
     */
    fun setEnabled(c: Context, mac: String, on: Boolean): Pair<Boolean, String> {
        val (s, err) = session(c)
        if (s == null) return false to "router login failed: $err"
        // Rules are matched by name, for example "AA-BB-CC-DD-EE-FF" becomes
        // "HomeNet-aa:bb:cc:dd:ee:ff", compared ignoring case.
        val want = PREFIX + mac.lowercase().replace("-", ":")
        return try {
            val mine = parentalRules(s).second.filter { it.name.equals(want, true) }
            if (mine.isEmpty()) return false to "no rule on the router for this device"
            // The token and the page URL it came from are reused for every post below, and that
            // URL is sent as the https referer-style argument.
            val (tok, url) = writeToken(s, PARENT_PAGE)
            if (tok.isEmpty()) return false to "الراوتر رفض التحقق (handshake)"
            // Every rule sharing the name is toggled, not just the first, so duplicates stay
            // consistent.
            mine.forEach {
                post(s, PARENT_API, mapOf(
                    "IF_ACTION" to "Apply", "_InstID" to it.instId,
                    "Enable" to if (on) "1" else "0"), "https://${s.host}$url", tok)
            }
            val after = parentalRules(s).second.filter { it.name.equals(want, true) }
            // Verified by rereading: with on=true every matching rule must now report enabled "1";
            // any mismatch or an empty list gives false.
            val ok = after.isNotEmpty() && after.all { it.enabled == (if (on) "1" else "0") }
            ok to (if (ok) (if (on) "rule on" else "rule paused") else "الراوتر مقالش إنه اتغيّر")
        } catch (e: Exception) {
            drop(); false to (e.message ?: "router write failed")
        }
    }

    /** الـ gateway الحالي في نفس الشبكة الفرعية لأي عنوان من عناوين الراوتر ولا لأ. */
    private fun sameNetwork(gateway: String, hosts: List<String>): Boolean {
        // A blank gateway counts as the same network, so the caller proceeds rather than refusing.
        if (gateway.isBlank()) return true // مش أقدر أثبت إن الشبكة تانية → ما أوقفش على اشتباه
        return hosts.any { DownGate.sameSubnet(gateway, it) }
    }

    /** سوكيت خفيف يتأكد إن العنوان ده رد على أي حاجة (443 أو 80)، على جولتين بمهلة أطول في التانية. */
    private fun answers(host: String, ms: Int = 2500): Boolean {
        // Two rounds over ports 443 then 80; the timeout is 2500 ms, then 4000 ms in the second
        // round, so one silent host can cost up to 13 s.
        // A saved address may name its port ("host:port"); then only that port is tried.
        val ports = host.substringAfter(":", "").toIntOrNull()?.let { intArrayOf(it) } ?: intArrayOf(443, 80)
        for (attempt in 0..1) for (port in ports) try {
            Socket().use { it.connect(InetSocketAddress(host.substringBefore(":"), port), ms + attempt * 1500); return true }
        } catch (_: Exception) {}
        return false
    }

    /**
     * صلاحية الراوتر في أربع حالات:
     *  - UP: العنوان رد + الدخول نجح + في أجهزة في الرد.
     *  - UNREADABLE: العنوان رد بس الدخول فشل، أو الدخول نجح ومفيش أجهزة في الرد.
     *  - DOWN: مفيش ولا عنوان من عناوين الراوتر رد.
     *  - UNKNOWN: مش على شبكة البيت، أو مفيش عنوان مسجل للراوتر.
     */
    fun health(c: Context): Health {
        // من غير واي فاي مفيش طريقة نتأكد، إلا لو الفحص من بره مسموح.
        val now = try { NetNow.read(c) } catch (_: Exception) { null }
        // If reading the network state fails, now is null and onWifi defaults to true, so the
        // checks below still run.
        val onWifi = now?.onWifi ?: true
        if (!onWifi && !Store.getBool(c, "zte_allow_public", false))
            return Health(Reach.UNKNOWN, "انت مش على واي فاي البيت دلوقتي، فمفيش طريقة أتأكد من الراوتر")
        // شبكة الضيوف معزولة عن شبكة البيت، فمش هينفع الحكم على الراوتر من هنا.
        val gSsid = Store.get(c, "guest_ssid", "").ifEmpty { "sh2" }
        if (now != null && onWifi && now.ssid.equals(gSsid, ignoreCase = true))
            return Health(Reach.UNKNOWN, "انت على شبكة الضيوف («${now.ssid}») وهي معزولة عن شبكة البيت — مش هينفع أحكم على الراوتر من هنا")
        // Any exception while listing router addresses is treated as having none, which gives
        // UNKNOWN.
        val hs = try { hosts(c) } catch (_: Exception) { emptyList() }
        if (hs.isEmpty()) return Health(Reach.UNKNOWN, "مفيش عنوان مسجل للراوتر")
        // شبكة تانية = الراوتر اللي هناك مش راوتر البيت، فبنقف قبل أي فحص.
        if (!sameNetwork(now?.gateway ?: "", hs))
            return Health(Reach.UNKNOWN, "انت متوصل بشبكة تانية (${now?.gateway ?: "؟"}) مش شبكة البيت — مش هينفع أحكم على الراوتر من هنا")

        // 1) فحص رد سوكيت على أي عنوان (2 محاولة لكل عنوان)
        val answered = hs.firstOrNull { answers(it) } ?: ""
        if (answered.isEmpty()) return Health(Reach.DOWN, "مفيش أي رد من ${hs.joinToString(" / ")} على الشبكة — الراوتر مش بيرد خالص")

        // 2) الراوتر رد — نعمل دخول ونقرأ الأجهزة
        val read = AtomicReference<DevRead>()
        val loginErr = AtomicReference<String>("")
        withRouterLock {
            try { ZteHealthCheck(c, loginErr, read)() }
            catch (e: Exception) { loginErr.set(e.message ?: "router write failed"); drop() }
        }

        val rd: DevRead? = read.get()
        // The order matters: a null read (login or read failure) is checked before an empty list.
        return when {
            rd == null -> Health(Reach.UNREADABLE,
                "الراوتر بيرد على $answered بس الدخول فشل: ${loginErr.get()}")
            rd.list.isEmpty() -> Health(Reach.UNREADABLE,
                "الدخول نجح على $answered بس مفيش أجهزة في الرد — ${rd.note}")
            else -> Health(Reach.UP, "${Fmt.num(rd.list.size)} جهاز على الراوتر")
        }
    }

    /** الـ lock ده سيريالي: طلب واحد على الراوتر في كل لحظة. */
    fun <T> withRouterLock(block: () -> T): T {
        // Blocks until any other router call in progress finishes; unlock in finally releases it
        // even when block throws.
        routerLock.lock()
        try { return block() } finally { routerLock.unlock() }
    }

    /**
     * قراءة الراوتر من شبكة البيت بس: لحد محاولتين جوه مهلة 30 ثانية.
     * فشل "auth" أو "blocked" بيرجع على طول من غير إعادة؛ وإلا بيرجع آخر فشل.
     */
    fun probe(c: Context): Probe {
        // The 30 s deadline covers both attempts and is also checked inside probeOnce after login.
        val deadline = System.currentTimeMillis() + PROBE_BUDGET_MS
        val now = try { NetNow.read(c) } catch (_: Exception) { null }
        val onWifi = now?.onWifi ?: true
        if (!onWifi)
            return Probe(false, "", 0, "",
                "المسار المحلي مقفول: انت مش على واي فاي البيت دلوقتي. الكارت ده بيقرا من شبكة البيت بس.",
                "blocked")
        val guestName = Store.get(c, "guest_ssid", "").ifEmpty { "sh2" }
        if (now != null && onWifi && now.ssid.equals(guestName, ignoreCase = true))
            return Probe(false, "", 0, "",
                "انت على شبكة الضيوف («${now.ssid}») وهي معزولة عن شبكة البيت، فالراوتر الرئيسي مش هيرد من هنا. اتوصل بشبكة البيت وجرب.",
                "blocked")
        var last: Probe? = null
        // 1 until 3 runs attempts 1 and 2 only.
        for (attempt in 1 until 3) {
            val p = probeOnce(c, deadline)
            if (p.ok) return p
            last = p
            // Auth and blocked results cannot improve on retry, so they return immediately.
            if (p.kind == "auth" || p.kind == "blocked") return p
            // With less than 2.5 s left, the 1.5 s pause plus another attempt would not fit.
            if (System.currentTimeMillis() + 2500 >= deadline) return p // مفيش وقت لجولة تانية
            try { Thread.sleep(1500) } catch (_: Exception) {}
        }
        // Reached only if the loop never ran an attempt.
        return last ?: Probe(false, "", 0, "", "القراءة ما اتعملتش", "failed")
    }

    /** محاولة واحدة تحت قفل الراوتر: دخول ثم قراءة الأجهزة. */
    private fun probeOnce(c: Context, deadline: Long): Probe = withRouterLock {
        try {
            ProbeOnceAction(c, deadline)()
        } catch (e: Exception) {
            // The original-case message is kept for display, truncated to 60 characters; the
            // lowercase copy is used only for classification.
            val msg0 = (e.message ?: "")
            val msg = msg0.lowercase()
            val auth = msg.contains("password", true) ||
                    msg.contains("credential", true) || msg.contains("auth", true)
            Probe(false, "", 0, "", if (auth) "الراوتر رفض كلمة السر"
            else "خطأ: ${msg0.take(60)}", if (auth) "auth" else "net")
        }
    }

    /** نص الطلب للعرض: المسار + الحقول + التوكن. */
    fun bodyFor(path: String, fields: Map<String, String>, token: String = "TOKEN"): String =
        path + " ? " + fields.entries.joinToString("&") { "${it.key}=${it.value}" } + "&_sessionTOKEN=" + token

    /*
     * Reads and changes a router's Wi-Fi radios and guest network, and reboots it, over an HTTPS
     * session. Every public operation first asks session(c) for a logged-in Session and returns a
     * Boolean success flag paired with a message for the user. Writes fetch a token tied to the
     * relevant page, post with that page's URL as referer, and then re-read the state to check the
     * outcome. On an exception or a session timeout, drop() discards the cached session so the next
     * call starts over. Dry mode builds a preview of the request instead of sending anything.
     */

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
            var referer = "https://${s.host}/"
            if (page.isNotEmpty()) {
                val (tk, url) = tokenOfPage(s, page)
                // A blank page token keeps the session token, but the referer still switches to
                // the page URL.
                if (tk.isNotEmpty()) token = tk
                referer = "https://${s.host}$url"
            }
            val r = post(s, path, fields, referer, token)
            // This captures the text between <IF_ERRORSTR> and the next '<'; with no such tag,
            // code is "" and the final branch applies.
            val code = Regex("<IF_ERRORSTR>([^<]*)").find(r)?.groupValues?.get(1) ?: ""
            when {
                code.equals("SUCC", ignoreCase = true) -> true to "الراوتر نفّذ"
                // A session timeout drops the cached session so the next call logs in again.
                // Without that, every later write would keep reusing the rejected session.
                code.contains("SessionTimeout", ignoreCase = true) -> { drop(); false to "الراوتر رفض الجلسة. لازم تكون على واي فاي البيت، ولو فضل كده اعمل تحديث للصفحة." }
                code.isNotEmpty()             -> false to "الراوتر رفض: $code"
                else                          -> false to "مفيش رد واضح من الراوتر: " + Regex("<[^>]+>").replace(r, " ").trim().take(100)
            }
        } catch (e: Exception) { drop(); false to (e.message ?: "router write failed") }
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

    internal fun radioText(list: List<Radio>) =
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
        } catch (e: Exception) { drop(); false to (e.message ?: "router write failed") }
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
        } catch (e: Exception) { drop(); false to (e.message ?: "router write failed") }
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
        } catch (e: Exception) { drop(); true to "الاتصال اتقطع بعد الأمر — الراوتر بيقفل. استنى 5 دقايق." }
    }

    /*
     * Manages a router's URL-filter (parental control) rules through its web interface, using a
     * Session from session(). Every write first runs writeToken to get a page token confirmed by
     * template_token_check, then posts a form to url_filter_instmgr.lua with the filter page as
     * referrer. Reads go through parentalRules, which parses Instance blocks from the same endpoint.
     * Most writes count as successful when the reply has an error id of 0 and no FAIL, but cutSites
     * rereads the rules and looks for its generated rule name.
     */

    data class AclEntry(val id: String, val name: String, val mac: String, val iface: String)

    data class AclState(val policy: Map<String, String>, val entries: List<AclEntry>)

    /**
     * Returns success plus a message. Login runs even in dry mode, which returns the encoded form
     * body without posting.
     */
    fun cutSites(c: Context, mac: String, urls: List<String>, dry: Boolean): Pair<Boolean, String> {
        val (s, err) = session(c)
        if (s == null) return false to "router login failed: $err"
        /**
         * Blank entries are dropped before the cap, so seven inputs that include two blanks keep
         * the first five non-blank URLs.
         */
        val list = urls.map { it.trim() }.filter { it.isNotEmpty() }.take(5)   // router keeps 5 slots
        if (list.isEmpty()) return false to "مفيش مواقع"
        /**
         * The rule name uses the normalized MAC, so "AA-BB-…" and "aa:bb:…" produce the same rule
         * name.
         */
        val normMac = mac.lowercase().replace("-", ":")
        val name = "$PREFIX$normMac-sites"
        /**
         * Octets come from the MAC as passed in, not the normalized one. Absent positions become
         * empty strings.
         */
        val octets = mac.split(":")
        val fields = linkedMapOf(                                              // URL filter = URLCnt + URL0..4
            "IF_ACTION" to "Apply", "_InstID" to "-1", "Enable" to "1", "Name" to name, "ChildId" to mac.uppercase(),
            "sub_ChildId0" to octets.getOrElse(0){""}, "sub_ChildId1" to octets.getOrElse(1){""},
            "sub_ChildId2" to octets.getOrElse(2){""}, "sub_ChildId3" to octets.getOrElse(3){""},
            "sub_ChildId4" to octets.getOrElse(4){""}, "sub_ChildId5" to octets.getOrElse(5){""},
            "Week" to "127", "StartHour" to "0", "StartMin" to "0", "EndHour" to "23", "EndMin" to "59",
            "FilterMode" to "BlackList", "URLCnt" to "${list.size}")
        /**
         * All five URL slots are always sent. With two sites, URL2 to URL4 go out empty while
         * URLCnt says 2.
         */
        for (i in 0..4) fields["URL$i"] = list.getOrElse(i) { "" }
        if (dry) return true to "DRY: " + bodyFor(PARENT_API, fields)
        return try {
            val (tok, url) = writeToken(s, PARENT_PAGE)
            if (tok.isEmpty()) return false to "الراوتر رفض التحقق (handshake)"
            // Counting name matches before and after the post means the reply text is ignored.
            // Success is judged by the reread list alone.
            val before = parentalRules(s).second.count { it.name.equals(name, ignoreCase = true) }
            post(s, PARENT_API, fields, "https://${s.host}$url", tok)
            val after = parentalRules(s).second.count { it.name.equals(name, ignoreCase = true) }
            if (after > 0) true to ("اتحفظت على الراوتر: " + list.joinToString(", ") +
                if (before > 0) "\n(القاعدة كانت موجودة قبل كده واتحدثت)" else "")
            else false to "الراوتر قال إنه نفّذ، ومفيش قاعدة للمواقع بعد القراءة"
        } catch (e: Exception) {
            // Any failure calls drop() and then returns the exception message, or a fallback text
            // when the message is null.
            drop()
            false to (e.message ?: "router write failed")
        }
    }

    /** fresh write-token for a parental page: prime the page, harvest tokens,
     *  run template_token_check activation. */
    private fun writeToken(s: Session, page: String): Pair<String, String> {
        val url = "/getpage.lua?pid=1002&nextpage=$page"
        // A failed page load yields empty HTML, so there is nothing for the loop to try and the
        // method returns an empty token.
        val html = try { raw(s, url, "https://${s.host}/", emptyMap()) } catch (_: Exception) { "" }
        for (tk in tokenCandidates(html)) {
            val r = try {
                raw(s, "/common_page/template_token_check.lua?sessToken=$tk", "https://${s.host}$url",
                    mapOf("Check" to sha256hex("")))
            } catch (_: Exception) { "" }
            // The first candidate that the check endpoint answers with SUCC is returned, and later
            // candidates are not tried.
            if (r.contains("<CHECK_RESULT>SUCC</CHECK_RESULT>")) return tk to url
        }
        // Callers treat an empty token as a refused handshake and stop before posting.
        return "" to url
    }

    fun parentalRules(s: Session): Pair<String, List<ParentRule>> {
        // Only the page URL is used here, as the referrer. The token is discarded because the read
        // passes no token to raw.
        val (_, url) = tokenOfPage(s, PARENT_PAGE)
        val body = raw(s, PARENT_API, "https://${s.host}$url", mapOf("Check" to sha256hex("")))
        val out = ArrayList<ParentRule>()
        // Non-greedy matching with DOT_MATCHES_ALL splits a multi-line reply into one match per
        // Instance block.
        for (m in Regex("<Instance>(.*?)</Instance>", RegexOption.DOT_MATCHES_ALL).findAll(body)) {
            val b = m.groupValues[1]
            out.add(ParentRule(paraValue(b,"_InstID"), paraValue(b,"Name"), paraValue(b,"ChildId"),
                paraValue(b,"Week"), paraValue(b,"Enable")))
        }
        // The raw reply is returned alongside the parsed rules.
        return body to out
    }
    /**
     * Returns the first ParaValue directly after the named ParaName, or an empty string when the
     * name is absent. The name is regex-escaped.
     */
    private fun paraValue(b: String, n: String) = Regex("<ParaName>${Regex.escape(n)}</ParaName>\\s*<ParaValue>([^<]*)</ParaValue>").find(b)?.groupValues?.get(1).orEmpty()

    /** Sets Enable of the DEV.PCUser1 instance on or off. */
    fun parentalSwitch(s: Session, on: Boolean): Pair<Boolean, String> {
        val (tok, url) = writeToken(s, PARENT_PAGE)
        if (tok.isEmpty()) return false to "handshake refused"
        val r = post(s, PARENT_API, linkedMapOf(
             "IF_ACTION" to "Apply", "Enable" to (if (on) "1" else "0"), "_InstID" to "DEV.PCUser1"),
            "https://${s.host}$url", tok)
        // Success needs no FAIL anywhere in the reply and an IF_ERRORID of 0. The reply is
        // returned either way.
        return (!r.contains("FAIL") && r.contains("<IF_ERRORID>0</IF_ERRORID>")) to r
    }

    /** create an all-week rule for the MAC with FilterMode NotAllowed and no URLs. */
    fun parentalAdd(s: Session, mac: String, name: String): Pair<Boolean, String> {
        val (tok, url) = writeToken(s, PARENT_PAGE)
        if (tok.isEmpty()) return false to "handshake refused"
        // Splits the MAC the same way as cutSites, with empty strings for missing octets.
        val octets = mac.split(":")
        val f = linkedMapOf(
             "IF_ACTION" to "Apply", "_InstID" to "-1", "Enable" to "1", "Name" to name,
             "ChildId" to mac.uppercase(), "sub_ChildId0" to octets.getOrElse(0){""},
             "sub_ChildId1" to octets.getOrElse(1){""}, "sub_ChildId2" to octets.getOrElse(2){""},
             "sub_ChildId3" to octets.getOrElse(3){""}, "sub_ChildId4" to octets.getOrElse(4){""},
             "sub_ChildId5" to octets.getOrElse(5){""}, "Week" to "127", "URLCnt" to "0",
             "URL0" to "", "URL1" to "", "URL2" to "", "URL3" to "", "URL4" to "",
             "StartHour" to "0", "StartMin" to "0", "EndHour" to "23", "EndMin" to "59",
             "FilterMode" to "NotAllowed")
        val r = post(s, PARENT_API, f, "https://${s.host}$url", tok)
        return (!r.contains("FAIL") && r.contains("<IF_ERRORID>0</IF_ERRORID>")) to r
    }

    /**
     * Deletes the instance with the given _InstID, such as an id read through parentalRules. It
     * uses the same success test as parentalSwitch.
     */
    fun parentalDelete(s: Session, instId: String): Pair<Boolean, String> {
        val (tok, url) = writeToken(s, PARENT_PAGE)
        if (tok.isEmpty()) return false to "handshake refused"
        val r = post(s, PARENT_API, linkedMapOf("IF_ACTION" to "Delete", "_InstID" to instId),
            "https://${s.host}$url", tok)
        return (!r.contains("FAIL") && r.contains("<IF_ERRORID>0</IF_ERRORID>")) to r
    }

    /*
     * Declares, inside a class that keeps an Android Context, value types for device reads, rules,
     * radios, probes, health and sessions; nothing here acts on them.
     */

    // Result of a device read. ok tells whether the list is safe to act on; it is
    // false unless set, so an empty or unparsed list is not taken at face value.
    data class DevRead(
        val list: List<ZDevice>,
        val bytes: Int,
        val note: String,
        val ok: Boolean = false
    )

    /**
     * All six fields are Strings, including enable and mode, so no conversion to flags happens
     * here.
     */
    data class Rule(
        val id: String,
        val name: String,
        val mac: String,
        val week: String,
        val enable: String,
        val mode: String
    )

    data class ParentRule(val instId: String, val name: String, val mac: String, val week: String, val enabled: String)
    data class Radio(val id: String, val band: String, val on: Boolean)
    /**
     * kind is derived from ok when not passed, e.g. ok=false gives "failed"; at defaults to 0.
     */
    data class Probe(val ok: Boolean, val host: String, val devices: Int, val radios: String, val text: String, val kind: String = if (ok) "ok" else "failed", val at: Long = 0L)
    data class Health(val reach: Reach, val note: String)
    /**
     * Being a data class, two sessions are equal only when host, cookie, token and at all match.
     */
    data class Session(val host: String, val cookie: String, val token: String, val at: Long)
    data class ZDevice(val mac: String, val name: String, val ip: String)

}
