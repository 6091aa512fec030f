/*
 * Talks to the home router on the local network: it checks whether the router is reachable and
 * readable, probes its device list, and turns named parental rules on, off or away. Each public
 * entry point first gets a session from session(c); when that returns null, the entry point
 * reports the login error instead of throwing. Read and write failures are caught, drop() is
 * called, and the exception message comes back as text. health and probeOnce run their session and
 * device read inside withRouterLock. That lock is shared object-wide state.
 */
package com.obredex.homenet

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.locks.ReentrantLock

object ZteClient {

    /**
     * Reentrant, so a block already holding it can call withRouterLock again without deadlocking.
     */
    private val routerLock = ReentrantLock()

    // مسار صفحة الرقابة الأبوية ومسار الـ API بتاعها؛ قيمهم بتتحدد في باقي الكلاس.
    private val PARENT_PAGE: String
    private val PARENT_API: String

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
        val want = "HomeNet-" + mac.lowercase().replace("-", ":")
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
        for (attempt in 0..1) for (port in intArrayOf(443, 80)) try {
            Socket().use { it.connect(InetSocketAddress(host, port), ms + attempt * 1500); return true }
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
        var read: DevRead? = null
        var loginErr = ""
        // read and loginErr are set inside the lambda and read after it, so the result is copied
        // to rd for smart casting.
        withRouterLock {
            read = try {
                val (s, lerr) = session(c)
                if (s == null) { loginErr = lerr; null } else devicesFrom(s)
            } catch (e: Exception) { loginErr = e.message ?: "router write failed"; drop(); null }
        }

        val rd = read
        // The order matters: a null read (login or read failure) is checked before an empty list.
        return when {
            rd == null -> Health(Reach.UNREADABLE,
                "الراوتر بيرد على $answered بس الدخول فشل: $loginErr")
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
        val deadline = System.currentTimeMillis() + 30_000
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
            val (s, err) = session(c)
            if (s == null) {
                // Login failures are classified by words in the error text; anything else is
                // reported as a timeout with kind "net".
                val auth = err.contains("password", true) ||
                        err.contains("credential", true) || err.contains("auth", true)
                return@withRouterLock Probe(false, "", 0, "",
                    if (auth) "الراوتر رفض كلمة السر"
                    else "الراوتر مردش في الوقت (مهلة)", if (auth) "auth" else "net")
            }
            // The session may have taken the remaining time, so the device read is skipped once
            // the deadline has passed.
            if (System.currentTimeMillis() > deadline)
                return@withRouterLock Probe(false, "", 0, "", "وقت الاختبار خلص", "net")
            val rd = devicesFrom(s)
            if (rd.list.isNotEmpty())
                return@withRouterLock Probe(true, s.host, rd.list.size, rd.list.joinToString("، ") { it.name }, rd.note)
            // A session with an empty device list is a failure of kind "net", so probe retries it.
            Probe(false, s.host, 0, "", rd.note.ifEmpty {
                "واصل بس مفيش أجهزة في الرد"
            }, "net")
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
}
