/*
 * Turns raw router-device rows into display text and groups them under a friendly router label,
 * leaving out rows that belong to the main router. group drops main-router rows and rows with no
 * key, then maps each key through label. It builds one Group per distinct label in sorted order,
 * and sorts the rows inside each group by lowercase name. label, line and onlineText supply the
 * strings shown for each group and each row.
 */
package com.obredex.homenet

/** نصوص ومنطق أجهزة راوتر الضيوف. */
object GuestDevices {
    const val UNKNOWN_ROUTER = "راوتر مش معروف اسمه"
    const val NOTE =
        "دي أجهزة الراوتر نفسه: مش كلهم ضيوف، لأن الراوتر مش بيقول الجهاز على أنهي شبكة."

    /**
     * Matching runs on trimmed lowercase text and the first branch that matches wins, so "Main-5G"
     * returns the 5G label before the main check is reached. Unmatched input comes back trimmed
     * but keeps its original case.
     */
    fun label(raw: String): String {
        val s = raw.trim().lowercase()
        if (s.isEmpty()) return UNKNOWN_ROUTER
        if (s.contains("negma") || s.contains("نجمة")) return "نيجما"
        if (s.contains("5g") || s.contains("five")) return "الـ5G"
        if (s.contains("zte") || s.contains("main")) return "وِى"
        if (s.contains("ruijie")) return "راوتر Ruijie"
        return raw.trim()
    }

    /**
     * A row counts as main if either its source or its routerName contains a marker, so group
     * never passes such rows to label's third branch.
     */
    private fun isMain(r: Row): Boolean {
        val source = r.source.trim().lowercase()
        val router = r.routerName.trim().lowercase()
        return source.contains("zte") || source.contains("main") ||
            router.contains("zte") || router.contains("main")
    }

    /**
     * routerName wins, and source is used only when routerName is blank. If both are whitespace
     * the key is empty and group drops the row.
     */
    fun key(r: Row): String = (r.routerName.ifBlank { r.source }).trim()

    fun line(r: Row): String {
        val name = r.name.ifBlank { "جهاز غير معروف" }
        return if (r.mac.isBlank()) name else "$name — ${r.mac}"
    }

    fun onlineText(r: Row): String = if (r.online) "متصل" else "مش متصل"

    fun group(rows: List<Row>): List<Group> {
        val shown = rows.filter { !isMain(it) && key(it).isNotEmpty() }
        return shown.map { label(key(it)) }.distinct().sorted().map { name ->
            Group(name, shown.filter { label(key(it)) == name }.sortedBy { it.name.lowercase() })
        }
    }

    data class Row(
        val source: String,
        val routerName: String,
        val mac: String,
        val name: String,
        val online: Boolean,
    )

    data class Group(val label: String, val rows: List<Row>)
}
