package com.obredex.homenet

import android.content.Context

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import org.json.JSONObject

/**
 * Talks to the home routers over their local addresses.
 *
 * Only login is wired. Every function that would actually change something (set
 * the guest password, add a client to the allow-list) refuses with a message
 * instead of doing it, and canWrite() stays false.
 */
object RuijieLocal {

    private const val NOT_YET =
        "الدخول المحلي للراوتر ده لسه ما اتأكدش، فمفيش أي كتابة عليه من التطبيق."

    /** One of the two routers. */
    data class Router(val key: String, val label: String, val host: String)

    // Hosts come from Store, with the usual LAN addresses as defaults.
    fun routers(c: Context): List<Router> = listOf(
        Router("negma", "router negma", Store.get(c, "rj_host_negma", "10.10.0.2")),
        Router("5g",    "راوتر 5G",      Store.get(c, "rj_host_5g",    "10.10.0.3"))
    )

    /** Always false: no local write path is confirmed. */
    fun canWrite(): Boolean = false

    /** Outcome of one attempt. */
    data class Out(val ok: Boolean, val known: Boolean, val detail: String)

    private data class Resp(val code: Int, val body: String, val cookies: List<String>)

    /** The logged-in state for one router, cached by host. */
    data class Sess(val host: String, val cookie: String, val token: String, val at: Long)

    private val cache = HashMap<String, Sess>()

    @Volatile private var app: Context? = null

    fun drop() { cache.clear() }

    fun session(c: Context, r: Router): Sess? = cache[r.host]

    // ── Pinned TLS ─────────────────────────────────────────────────────────────
    // The router answers over HTTPS with a self-signed certificate, so the stock
    // trust manager rejects it. Rather than trust anything, we pin the certificate
    // fingerprint we see on the FIRST contact, like an SSH host key -- so a later
    // change is rejected instead of silently trusted.

    private val hostForThread = ThreadLocal<String>()

    private fun sha256hex(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun trustRouter(): SSLContext {
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                throw CertificateException("client certificates are not accepted")
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                val leaf = chain?.firstOrNull() ?: throw CertificateException("the router sent no certificate")
                val host = hostForThread.get()
                    ?: throw CertificateException("cannot tell which router this certificate is for")
                val fp = sha256hex(leaf.encoded)
                val key = "rj_pin_$host"
                val pinned = app?.let { Store.get(it, key, "") } ?: ""
                if (pinned.isEmpty()) {
                    // first contact: remember it
                    app?.let { Store.put(it, key, fp) }
                } else if (!pinned.equals(fp, ignoreCase = true)) {
                    throw CertificateException("router certificate changed")
                }
            }
        }
        return SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(tm), SecureRandom())
        }
    }

    // ── HTTP ───────────────────────────────────────────────────────────────────

    private fun request(host: String, url: String, method: String, cookie: String, body: String?): Resp {
        hostForThread.set(host)
        val con = URL(url).openConnection() as HttpURLConnection
        if (con is HttpsURLConnection) {
            con.sslSocketFactory = trustRouter().socketFactory
            con.hostnameVerifier = HostnameVerifier { _, _ -> true } // pinned above
        }
        con.connectTimeout = 8000
        con.readTimeout = 15000
        con.requestMethod = method
        con.instanceFollowRedirects = false
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13)")
        if (cookie.isNotEmpty()) con.setRequestProperty("Cookie", cookie)
        if (body != null) {
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            con.outputStream.write(body.toByteArray())
        }
        val code = con.responseCode
        val stream = if (code in 200..399) con.inputStream else con.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        val cookies = con.headerFields.entries
            .filter { it.key != null && it.key.equals("Set-Cookie", true) }
            .flatMap { it.value }
            .mapNotNull { it.split(";").firstOrNull()?.trim() }
            .filter { it.isNotEmpty() }
        return Resp(code, text, cookies)
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Pull an auth token out of a login response: first the usual JSON keys, then a
     * regex over the raw text.
     */
    private fun tokenOf(body: String): String {
        try {
            val j = JSONObject(body)
            for (k in arrayOf("stok", "token", "sid")) {
                val v = j.optString(k, "")
                if (v.isNotEmpty()) return v
            }
        } catch (e: Exception) { /* not JSON */ }
        Regex("\"(?:stok|token)\"\\s*:\\s*\"([^\"]+)\"").find(body)?.let { return it.groupValues[1] }
        return ""
    }

    // ── The one safe operation: log in ──────────────────────────────────────────

    /**
     * Log in to one router locally.
     *
     * Probes the router over HTTPS (falling back to HTTP), then posts the
     * credentials to each candidate login endpoint in turn until one returns a
     * token. The returned detail lists what each attempt saw.
     */
    fun login(c: Context, r: Router, user: String, pass: String): Out {
        app = c.applicationContext

        val log = mutableListOf<String>()

        // Prefer HTTPS; fall back to plain HTTP only if HTTPS cannot be reached at all.
        // A router that answered over HTTPS before (its certificate is pinned), or one
        // whose certificate is rejected now, is never retried over plain HTTP.
        var scheme = "https"
        var probe: Resp? = null
        var tlsRejected = false
        try { probe = request(r.host, "https://${r.host}/", "GET", "", null) }
        catch (e: SSLException) { tlsRejected = true }
        catch (e: Exception) { }
        if (probe == null && !tlsRejected && Store.get(c, "rj_pin_${r.host}", "").isEmpty()) {
            scheme = "http"
            probe = try { request(r.host, "http://${r.host}/", "GET", "", null) }
                    catch (e: Exception) { null }
        }
        if (probe == null) {
            return Out(false, false, "مش قادر أوصل لـ${r.host}. لازم تكون على واي فاي البيت.")
        }
        var cookie = probe.cookies.joinToString("; ")
        log.add("اتصلنا على $scheme://${r.host} — رد ${probe.code} · ${probe.body.length} حرف")

        // Candidate login endpoints, tried in order.
        val candidates = linkedMapOf<String, String>()
        // 1) whatever the home page's <form> posts to, when that is this router on this scheme.
        val action = Regex("<form[^>]*action=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
            .find(probe.body)?.groupValues?.get(1).orEmpty()
        if (action.isNotEmpty() && (!action.startsWith("http") || action.startsWith("$scheme://${r.host}/"))) {
            candidates["form"] = if (action.startsWith("http")) action
                                 else "$scheme://${r.host}${if (action.startsWith("/")) action else "/$action"}"
        }
        // 2) the LuCI-style login endpoint.
        candidates["luci"] = "$scheme://${r.host}/cgi-bin/luci/api/xqsystem/login"
        // 3) a generic login endpoint.
        candidates["api"]  = "$scheme://${r.host}/api/login"

        // Credentials go out as a form post.
        val form = "username=${enc(user)}&password=${enc(pass)}&lang=ar&loginType=1"

        for ((label, url) in candidates) {
            try {
                val a = request(r.host, url, "POST", cookie, form)
                if (a.cookies.isNotEmpty()) cookie = "$cookie; ${a.cookies.joinToString("; ")}".trim().trim(';', ' ')
                val tok = tokenOf(a.body)
                log.add("محاولة دخول ($label): رد ${a.code}${if (tok.isNotEmpty()) " — رجع توكن" else ""}")
                if (tok.isNotEmpty()) {
                    cache[r.host] = Sess(r.host, cookie, tok, Guest.now())
                    return Out(true, true, log.joinToString("\n"))
                }
            } catch (e: Exception) {
                log.add("محاولة دخول ($label) فشلت: ${e.message ?: "مفيش رد"}")
            }
        }

        log.add("مفيش توكن رجع من التلاتة اللي بنعرفهم، يعني الراوتر ده بيدخل بشكل تاني.")
        return Out(false, true, log.joinToString("\n"))
    }

    // ── Writes: not confirmed yet. Unreachable on purpose. ──────────────────────

    /** Would set the guest Wi-Fi password. Refuses: no confirmed local write path. */
    fun setGuestPassword(c: Context, r: Router, code: String): Out =
        Out(false, false, "$NOT_YET باسورد شبكة الضيوف على ${r.label} لسه بيتحط من تطبيق Ruijie.")

    /** Would read guest-Wi-Fi on/off. Refuses for the same reason. */
    fun guestState(c: Context, r: Router): Out =
        Out(false, false, "$NOT_YET حالة شبكة الضيوف على ${r.label} لسه بتتقرا من Ruijie Cloud بس.")

    /** Would add a LAN MAC to the guest allow-list. Refuses for the same reason. */
    fun allowAdd(c: Context, r: Router, mac: String): Out =
        Out(false, false, "$NOT_YET إضافة $mac لقايمة ${r.label} لسه موقوفة على نفس الدخول.")

    /** Would remove a LAN MAC from the guest allow-list. Refuses for the same reason. */
    fun allowRemove(c: Context, r: Router, mac: String): Out =
        Out(false, false, "$NOT_YET شيل $mac من قايمة ${r.label} لسه موقوف على نفس الدخول.")
}
