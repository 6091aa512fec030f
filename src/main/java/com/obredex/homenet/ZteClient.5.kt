/*
 * Talks to the router through a `Session`: it reads the connected-device list, reads parental
 * rules, and adds or removes per-MAC block rules. `devicesRead` tries candidate paths in two timed
 * passes, first with Check and then without, and returns the first parsed device list or a summary
 * of every reply. `cut` and `restore` get a session from a `Context` and read the rules before and
 * after writing, so success is judged by the re-read list rather than the write reply. `devPath`
 * is shared across calls: `devicesReadHit` sets it and `devicesRead` tries it first.
 */
package com.obredex.homenet

import android.content.Context
import java.io.IOException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

object ZteClient {

    /** Last path that returned devices (to try first next time). */
    @Volatile private var devPath: String? = null
    /**
     * Candidate paths tried after `devPath`, in this order.
     */
    private val DEV_PATHS = emptyList<String>()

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
            // A SessionTimeout reply aborts at once and skips pass 2, with `sawSucc` false.
            if (body.contains("SessionTimeout", ignoreCase = true)) {
                return DevRead(emptyList(), body.length,
                    "الراوتر قال إن الجلسة خلصت قبل ما يقرا الأجهزة. " +
                        "اقفل صفحة إعدادات الراوتر في أي متصفح وجرّب تاني.", sawSucc = false)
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
        return DevRead(list, body.length, "", sawSucc = true)
    }

    @Throws(IOException::class)
    fun devices(s: Session): List<ZDevice> = devicesRead(s).list

    /** Read the current parental rules. */
    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun parentRules(s: Session): List<Rule> {
        val x = get(s, "/common_page/ParentCtrl_lua.lua")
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
        val name = "HomeNet-${m.replace("-", ":")}"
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
        val want = "HomeNet-${m.replace("-", ":")}"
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
}
