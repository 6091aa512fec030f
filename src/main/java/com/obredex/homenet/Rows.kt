/*
 * Turns the server's activity JSON into display rows. There are two feeds: device events under
 * "events" and admin actions under "log". Each entry's code ("kind" or "action") is mapped to a
 * fixed Arabic label, and unknown codes are shown as the raw string. Both parsers ignore a missing
 * array and skip entries that are not objects, so partial or malformed payloads produce shorter
 * lists instead of exceptions.
 */
package com.obredex.homenet

import org.json.JSONArray
import org.json.JSONObject

/** JSON → (title, subtitle) parsers for the activity feeds. */
object Rows {

    /**
     * Builds rows with the event label as title and a combined device/detail subtitle. The fourth
     * Row argument is always empty here.
     */
    fun events(j: JSONObject): List<Row> {
        // A missing or non-array "events" key becomes an empty array, so the loop runs zero times
        // and an empty list is returned.
        val a = j.optJSONArray("events") ?: JSONArray()
        val out = mutableListOf<Row>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val kindLabel = when (o.optString("kind")) {
                "joined"          -> "دخل الشبكة"
                "left"            -> "خرج من الشبكة"
                "probe"           -> "محاولة دخول على لوحة الراوتر"
                "long_online"     -> "جهاز متصل من مدة طويلة"
                "threshold"       -> "تعدى حد الاستهلاك"
                "router_down"     -> "راوتر وقف"
                "router_up"       -> "راوتر رجع"
                "new_device"      -> "جهاز جديد"
                "report"          -> "تقرير الشهر"
                "quota_forecast"  -> "الباقة هتخلص قبل آخر الشهر"
                "net_down"        -> "الشبكة كلها واقفة"
                "spoof"           -> "انتحال ماك"
                "auto_ban"        -> "قفل تلقائي"
                "alert"           -> "تنبيه"
                "error"           -> "خطأ"
                else              -> o.optString("kind")
            }
            val name = jstr(o, "device_name")
            val detail = jstr(o, "detail")
            // When the detail already starts with the name, show the name alone.
            val sub = when {
                // Example: name "TV" and detail "TV went offline" gives "TV". Name "TV" and detail
                // "used 5 GB" gives "TV  •  used 5 GB". With only one of the two present, that one
                // is used, and both empty gives "".
                name.isNotEmpty() && detail.isNotEmpty() && detail.startsWith(name) -> name
                name.isNotEmpty() && detail.isNotEmpty() -> "$name  •  $detail"
                detail.isNotEmpty() -> detail
                else -> name
            }
            // org.json's optLong returns 0 when "ts" is absent or not numeric, so such rows carry
            // a zero timestamp.
            out.add(Row(o.optLong("ts"), kindLabel, sub, ""))
        }
        return out
    }

    /**
     * Same walk as events() but over "log" keyed by "action". "uncut" and "unblock" deliberately
     * share one label.
     */
    fun log(j: JSONObject): List<Row> {
        val a = j.optJSONArray("log") ?: JSONArray()
        val out = mutableListOf<Row>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val kindLabel = when (o.optString("action")) {
                "cut"            -> "قطع النت"
                "block"          -> "حجب دائم"
                "uncut"          -> "رجّع النت"
                "unblock"        -> "رجّع النت"
                "lockall"        -> "قفل الكل"
                "unlockall"      -> "رجّع الكل"
                "rename"         -> "تغيير الاسم"
                "login_fail"     -> "فشل تسجيل دخول"
                "viewer_create"  -> "كود مشاهدة جديد"
                "viewer_revoke"  -> "الغاء كود المشاهدة"
                "thresholds"     -> "حدود الاستهلاك"
                "zte_creds"      -> "تسليم بيانات الراوتر للتطبيق"
                "rule_add"       -> "إضافة قاعدة"
                "rule_del"       -> "حذف قاعدة"
                "restore"        -> "استرجاع نسخة"
                else             -> o.optString("action")
            }
            val name = jstr(o, "device_name")
            var detail = jstr(o, "detail")
            // Keep only the part after the arrow.
            if (detail.contains("->")) detail = detail.substringAfter("->").trim()
            // Unlike events(), the device name goes in the third slot and the trimmed detail in
            // the fourth, unmerged.
            out.add(Row(o.optLong("ts"), kindLabel, name, detail))
        }
        return out
    }

}
