/*
 * Manages a router's URL-filter (parental control) rules through its web interface, using a
 * Session from session(). Every write first runs writeToken to get a page token confirmed by
 * template_token_check, then posts a form to url_filter_instmgr.lua with the filter page as
 * referrer. Reads go through parentalRules, which parses Instance blocks from the same endpoint.
 * Most writes count as successful when the reply has an error id of 0 and no FAIL, but cutSites
 * rereads the rules and looks for its generated rule name.
 */
package com.obredex.homenet

import android.content.Context

class ZteClient {
    companion object {
        private val PARENT_PAGE = "firewall_urlfilter"
        private val PARENT_API = "url_filter_instmgr.lua"
    }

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
        val index = mac.lowercase().replace("-", ":")
        val name = "HomeNet-$index-sites"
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

}
