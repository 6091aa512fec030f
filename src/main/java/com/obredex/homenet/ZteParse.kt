/*
 * Turns a router's device-list body into a list of (MAC, name, IPv4) records with no repeated MAC.
 * devices() splits the body into blocks and hands each one to row(). row() reads tag/value pairs,
 * then falls back to table cells and a loose IPv4 scan. JSON objects skip row() and use their own
 * key patterns. The first record for a MAC wins, and the list keeps document order.
 */
package com.obredex.homenet

/**
 * Extracts LAN devices (MAC, display name, IPv4) from a router's device-list response.
 *
 * Tries <Instance> blocks, then <Item> blocks, then HTML table rows. When none of
 * those are present it reads JSON objects, or, if there are none, treats the whole
 * body as one candidate block.
 */
object ZteParse {
    data class Dev(val mac: String, val name: String, val ip: String)

    /**
     * Only colon-separated MACs match; the word boundaries stop a match inside a longer hex run.
     */
    private val MAC = Regex("(?i)\\b(?:[0-9a-f]{2}:){5}[0-9a-f]{2}\\b")
    private val IP = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    // Words that are pure column headers / labels, never a real device name.
    private val LABEL_WORDS = setOf(
        "mac", "ip", "address", "gateway", "router", "wan", "lan", "dns", "mask", "subnet",
        "ssid", "device", "host", "hostname", "name", "port", "of", "the", "addr",
    )

    /**
     * True only if every whitespace-separated word is a label word: "MAC Address" gives true,
     * "Phone Address" gives false, and a blank string has no words, so false.
     */
    private fun isLabel(t: String): Boolean {
        val s = t.lowercase()
        val words = s.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return words.isNotEmpty() && words.all { it in LABEL_WORDS }
    }

    /**
     * Uppercasing makes duplicate checks in devices() case-insensitive.
     */
    private fun macIn(v: String): String? = MAC.find(v)?.value?.uppercase()

    /** Parses one block into a Dev, or null if it has no MAC, or has neither a name nor an IPv4. */
    private fun row(block: String): Dev? {
        // Insertion order means ParaName pairs are seen before leaf tags, and each field takes its
        // first qualifying value.
        val kv = LinkedHashMap<String, String>()
        Regex("<ParaName>([^<]+)</ParaName>\\s*<ParaValue>([^<]*)</ParaValue>", RegexOption.DOT_MATCHES_ALL)
            .findAll(block).forEach { kv[it.groupValues[1]] = it.groupValues[2] }
        // The \1 backreference only matches leaf elements closed by the same tag name, and keys
        // already set from ParaName are kept.
        Regex("<([A-Za-z_][A-Za-z0-9_]*)>([^<]*)</\\1>").findAll(block)
            .forEach { if (it.groupValues[1] !in kv) kv[it.groupValues[1]] = it.groupValues[2] }

        var mac = ""; var name = ""; var ip = ""
        for ((k, v) in kv) {
            val kl = k.lowercase(); val vv = v.trim()
            // A MAC is accepted from any value, whatever its key.
            if (mac.isEmpty()) macIn(vv)?.let { mac = it }
            if (ip.isEmpty() && kl.contains("ip") && IP.matches(vv)) ip = vv
            // Substring tests on the key, plus exact "name" or "alias"; a name may be empty or
            // blank here.
            if (name.isEmpty() && (kl.contains("hostname") || kl.contains("host_name") ||
                    kl == "name" || kl.contains("devicename") || kl.contains("device_name") ||
                    kl == "alias")) name = vv
        }
        // Scans the raw block, so a MAC inside an attribute or odd markup still counts; no MAC
        // anywhere rejects the block.
        if (mac.isEmpty()) mac = macIn(block) ?: return null
        // Last resort: if still no name, use the first table-cell value of at least
        // two characters that isn't a MAC, an IPv4 or a pure column-header label (e.g.
        // "MAC Address", "IP Address").
        if (name.isBlank()) {
            for (m in Regex("<td[^>]*>([^<]*)</td>", RegexOption.IGNORE_CASE).findAll(block)) {
                val t = m.groupValues[1].trim()
                if (t.length >= 2 && macIn(t) == null && !IP.matches(t) && !isLabel(t)) { name = t; break }
            }
        }
        // Last-resort IPv4 if none found above and there's no name to fall back on.
        if (ip.isEmpty() && name.isBlank()) {
            ip = Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b").find(block)?.value ?: return null
        }
        return Dev(mac, name.trim(), ip)
    }

    fun devices(body: String): List<Dev> {
        // An empty body returns an empty list without trying any strategy.
        if (body.isEmpty()) return emptyList()
        val out = ArrayList<Dev>()
        // Drops blocks that row() rejects and any device whose MAC is already in out.
        fun addUnique(block: String) {
            val d = row(block) ?: return
            if (out.none { it.mac == d.mac }) out += d
        }

        // Strategy 1: <Instance> blocks, else <Item> blocks, else table rows.
        var blocks = Regex("<Instance>(.*?)</Instance>", RegexOption.DOT_MATCHES_ALL)
            .findAll(body).map { it.groupValues[1] }.toList()
        if (blocks.isEmpty()) {
            blocks = Regex("<Item>(.*?)</Item>", RegexOption.DOT_MATCHES_ALL)
                .findAll(body).map { it.groupValues[1] }.toList()
        }
        if (blocks.isEmpty()) {
            blocks = Regex("<tr[^>]*>(.*?)</tr>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
                .findAll(body).map { it.groupValues[1] }.toList()
        }

        if (blocks.isNotEmpty()) {
            blocks.forEach(::addUnique)
        } else if (body.contains("{")) {
            // Strategy 2: JSON per-object blocks.
            for (obj in Regex("\\{[^{}]*\\}").findAll(body)) {
                // [^{}]* matches only innermost objects, so fields split across nested objects are
                // not joined.
                val t = obj.value
                val mac = macIn(t) ?: continue
                val name = Regex("(?i)\"(?:hostname|host|name|devicename|device_name)\"\\s*:\\s*\"([^\"]*)\"")
                    .find(t)?.groupValues?.get(1) ?: ""
                // Unlike row(), the value is not checked against the IPv4 pattern.
                val ip = Regex("(?i)\"(?:ip|ipaddress|ip_addr)\"\\s*:\\s*\"([^\"]*)\"")
                    .find(t)?.groupValues?.get(1) ?: ""
                // Same acceptance rule as row(): a MAC plus a non-blank name or IP.
                if (name.isNotBlank() || ip.isNotBlank())
                    if (out.none { it.mac == mac }) out += Dev(mac, name.trim(), ip.trim())
            }
        } else {
            // Strategy 3: whole doc as one candidate (row() will accept it only
            // if a MAC is present).
            addUnique(body)
        }
        return out
    }
}
