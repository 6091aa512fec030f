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
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

object ZteClient {

    const val PROBE_WAIT_SEC = 30
    private const val PROBE_BUDGET_MS = 30_000L
    private const val DEV_BUDGET_MS = 45_000L
    private const val RADIO_RESERVE_MS = 6_000L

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
    private fun sha256hex(b: ByteArray): String {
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
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

            // Only the leaf certificate is hashed, using its encoded form. The first handshake
            // with a host stores that hash. Later handshakes must match it exactly, or the
            // connection fails.
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                val leaf = chain?.firstOrNull() ?: throw CertificateException("empty certificate chain")
                // open sets this value on the calling thread. A handshake on a thread that never
                // called open is rejected.
                val host = hostForThread.get() ?: throw CertificateException("unknown host")
                val fp = sha256hex(leaf.encoded)
                val pin = pinOf(appContext, host)
                if (pin.isEmpty()) pinHost(appContext, host, fp)
                else if (pin != fp) throw CertificateException("certificate changed for $host")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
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
        return (list + listOf("10.10.0.1", "192.168.1.1")).distinct().filter { isLocalHost(it) }
    }

    fun hosts(c: Context): List<String> {
        val lan = Store.get(c, "zte_hosts", "10.10.0.1,192.168.1.1")
        val lanList = lan.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val home = (lanList + listOf("10.10.0.1", "192.168.1.1")).distinct()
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
        connectMs: Int = 8000,
        readMs: Int = 15000,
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
        conn.connectTimeout = connectMs
        conn.readTimeout = readMs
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
}
