/*
 * Logs in to a router's web admin page and keeps one shared session. For each host, from hosts(c)
 * or the caller's list, and each scheme LoginBudget gives for it, login makes four requests: it
 * reads a session token from the root page, fetches a numeric salt, posts the hashed password, and
 * reloads the root page to check whether the login form came back. Cookies are merged across those
 * requests. The first success is cached and reused for four minutes, and a failure ends as a
 * sentence from friendlyLoginError.
 */
package com.obredex.homenet

import android.content.Context
import java.net.URLEncoder

object ZteClient {

    /**
     * Four minutes, which is 240000 ms.
     */
    private const val TTL_MS = 4 * 60 * 1000L

    @Volatile internal var appContext: Context? = null
    /**
     * Shared by all callers. login reads and replaces it, so a session at is reused until it is
     * TTL_MS old.
     */
    @Volatile private var cached: Session? = null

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
                var h = host
                try {
                    val page = open(h, "/", null, "GET", null, connectTimeout = 3000, readTimeout = 6000, scheme = scheme)
                    val body = read(page)
                    val cookie = merge("", setCookies(page))
                    val token = tokenOf(body)
                    // continue moves on to the host's next scheme and keeps this error in case
                    // nothing succeeds.
                    if (token.isEmpty()) { lastErr = "no session token"; continue }
                    val saltPage = open(h, "/function_module/login_module/logintoken_lua.lua", cookie, "GET", null, connectTimeout = 3000, readTimeout = 6000, scheme = scheme)
                    // Only the digits of the reply are kept as the salt.
                    val salt = read(saltPage).filter { it.isDigit() }
                    if (salt.isEmpty()) { lastErr = "no salt"; continue }
                    // The user name is URL-encoded, and the password is sent as the hex hash of
                    // pass followed by salt, so pass "abc" with salt "123" hashes "abc123".
                    val post = "Username=" + URLEncoder.encode(user, "UTF-8") +
                        "&Password=" + sha256hex(pass + salt) +
                        "&action=login&_sessionTOKEN=" + token
                    val referer = "$scheme://$h/"
                    val r1 = open(h, "/", cookie, "POST", post, referer, connectTimeout = 3000, readTimeout = 6000, scheme = scheme)
                    val postCode = r1.responseCode
                    read(r1)
                    val cookie2 = merge(cookie, setCookies(r1))
                    val r2 = open(h, "/", cookie2, "GET", null, connectTimeout = 3000, readTimeout = 6000, scheme = scheme)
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
                        val s = Session(h, cookie3, tk, System.currentTimeMillis())
                        cached = s
                        return Pair(s, "ok")
                    }
                    // No landing page: describe the failure from the actual HTTP replies.
                    lastErr = if (formBack) "login refused at $scheme://$h: the router sent the login form back (POST HTTP $postCode, page HTTP $pageCode, start: $pageHead)" else "empty answer at $scheme://$h: nothing came back after the login (POST HTTP $postCode, page HTTP $pageCode)"
                } catch (e: Exception) { lastErr = (e.message ?: "connection failed") + " at $scheme://$h" }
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

}
