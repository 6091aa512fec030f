/*
 * Parses device control rules from a JSON response into Rule values. The list function takes the
 * "rules" array and passes each element to from, which maps snake_case keys onto fields. Missing
 * keys fall back to org.json's opt defaults (empty string or zero) instead of throwing.
 */
package com.obredex.homenet

import org.json.JSONObject

/**
 * قاعدة تحكّم لجهاز، تُقرأ من استجابة JSON.
 */
data class Rule(
    val id: String,
    val source: String,
    val mac: String,
    val kind: String,          // cut_until | block | schedule | budget
    val until: Long,
    val days: String,
    val startMin: Int,
    val endMin: Int,
    val budgetSeconds: Long,
    val enabled: Boolean,
    val applied: String,
    val label: String
) {
    /**
     * Arabic display label for kind; any value outside the four known kinds is shown as its raw
     * string.
     */
    val kindAr: String
        get() = when (kind) {
            "cut_until" -> "قطع مؤقت"
            "block" -> "حجب دائم"
            "schedule" -> "جدول أسبوعي"
            "budget" -> "مدة يومية"
            else -> kind
        }

    companion object {
        /**
         * enabled is true only when "enabled" reads as the integer 1, so any other number,
         * including 2, gives false.
         */
        fun from(j: JSONObject): Rule = Rule(
            id = j.optString("id"),
            source = j.optString("source"),
            mac = j.optString("mac"),
            kind = j.optString("kind"),
            until = j.optLong("until_ts"),
            days = j.optString("days"),
            startMin = j.optInt("start_min"),
            endMin = j.optInt("end_min"),
            budgetSeconds = j.optLong("budget_seconds"),
            enabled = j.optInt("enabled") == 1,
            applied = j.optString("applied_state"),
            label = j.optString("label")
        )

        fun list(j: JSONObject): List<Rule> {
            // A missing or non-array "rules" key yields an empty list rather than an error.
            val arr = j.optJSONArray("rules") ?: return emptyList()
            // العنصر غير الصالح يُقرأ ككائن فارغ
            return (0 until arr.length()).map { from(arr.optJSONObject(it) ?: JSONObject()) }
        }
    }
}
