/*
 * Turns a JSON array of alert objects into notification text. `fresh` keeps entries newer than a
 * stored id, labels known kinds, and appends the time from `stamp` and the alert's text. It also
 * reports the highest id seen, which the caller passes back as the next `lastId`. `message` then
 * folds the resulting lines into one notification body.
 */
package com.obredex.homenet

import org.json.JSONArray
import org.json.JSONObject

/*
 * Pure alert-formatting logic, kept free of the Android runtime: which alerts
 * surface as notification lines and what those lines say.
 */
object AlertLogic {
    /**
     * `lines` keeps array order. `maxId` is the largest id seen, including skipped entries.
     * `quiet` counts new alerts whose kind has no label.
     */
    data class Fresh(val lines: List<String>, val maxId: Long, val quiet: Int)

    /* kind → human label. Kinds without a label are not shown; they are only
       counted in Fresh.quiet. */
    private val LABELS = linkedMapOf(
        "net_down" to "الشبكة واقفة",
        "net_up" to "الشبكة رجعت",
        "new_device" to "جهاز جديد",
        "spoof" to "انتحال ماك",
        "not_back" to "جهاز لسه مجاش",
        "long_online" to "جهاز متصل من مدة طويلة",
        "anomaly" to "استهلاك غريب",
        "quota" to "الباقة هتخلص قبل آخر الشهر",
        "threshold" to "تعدى حد الاستهلاك",
        "wan_changed" to "عنوان الراوتر من بره اتغير",
        "important_left" to "جهاز مهم غاب عن الشبكة",
        "important_back" to "جهاز مهم رجع للشبكة",
        "flapping" to "جهاز بيدخل ويخرج باستمرار",
        "digest" to "الملخص الأسبوعي",
        "error" to "خطأ",
        "alert" to "تنبيه"
    )

    /* Arabic month names, indexed by Calendar.MONTH. */
    private val MONTHS = arrayOf("يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
        "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر")

    /* Unix seconds → "17 يونيو 2026 — 5:00 م": 12-hour clock with Arabic
       month name and meridiem. Empty for ts <= 0. */
    fun stamp(ts: Long): String {
        if (ts <= 0) return ""
        val c = java.util.Calendar.getInstance()
        /**
         * Seconds become milliseconds. Fields are read in the default time zone.
         */
        c.timeInMillis = ts * 1000L
        val h24 = c.get(java.util.Calendar.HOUR_OF_DAY)
        /**
         * Example: hour 0 becomes 12 (ص), hour 12 stays 12 (م), and hour 13 becomes 1 (م).
         */
        val h = when { h24 == 0 -> 12; h24 > 12 -> h24 - 12; else -> h24 }
        val m = c.get(java.util.Calendar.MINUTE)
        return "${c.get(java.util.Calendar.DAY_OF_MONTH)} ${MONTHS[c.get(java.util.Calendar.MONTH)]} " +
            "${c.get(java.util.Calendar.YEAR)} — $h:${if (m < 10) "0" else ""}$m ${if (h24 < 12) "ص" else "م"}"
    }

    /* optString, with a JSON null ("null") read as empty. */
    private fun str(a: JSONObject, k: String): String {
        val s = a.optString(k)
        return if (s == "null") "" else s
    }

    /* alerts → only the ones newer than lastId, as display lines.
       Warmup (lastId <= 0) notifies nothing and just establishes the baseline.
       null/non-object elements are skipped; unlabeled kinds are counted as quiet. */
    fun fresh(arr: JSONArray?, lastId: Long): Fresh {
        // Starting from `lastId` means `maxId` never drops below it, even for an empty or all-old
        // array.
        var maxId = lastId
        val lines = mutableListOf<String>()
        var quiet = 0
        if (arr == null) return Fresh(lines, maxId, quiet)
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            // A missing id reads as 0, which is never above a positive `lastId`, so such an entry
            // is never shown.
            val id = a.optLong("id")
            // This runs before the skip checks, so warmup and old entries still move the baseline.
            // For example, `lastId` 0 with ids 5 and 7 gives no lines and `maxId` 7.
            if (id > maxId) maxId = id
            if (lastId <= 0 || id <= lastId) continue
            val kind = str(a, "kind")
            val lab = LABELS[kind]
            // Only new alerts reach this point, so old unlabeled kinds are not counted.
            if (lab == null) { quiet++; continue }
            val dev = str(a, "device")
            // Label ⟨— device⟩, then the stamp, then the alert's own text.
            val txt = str(a, "text")
            var t = if (dev.isNotEmpty()) "$lab — $dev" else lab
            val d = stamp(a.optLong("ts"))
            if (d.isNotEmpty()) t += "\n$d"
            if (txt.isNotEmpty()) t += "\n$txt"
            lines.add(t)
        }
        return Fresh(lines, maxId, quiet)
    }

    /* one line → that line; several → count + the first line. Empty → null. */
    fun message(lines: List<String>): String? = when {
        // Only the first line's text is kept. For example, three lines give a count of 3 followed
        // by `lines[0]`.
        lines.isEmpty() -> null
        lines.size == 1 -> lines[0]
        else -> "${lines.size} تنبيهات جديدة على الشبكة\n${lines[0]}"
    }
}
