/*
 * Models one device record parsed from JSON. list pulls the devices array and maps each element
 * through from, which builds a Device field by field. Numeric fields use optLong or optInt, so a
 * missing key gives 0. The online, blocked and known flags go through bool, which tolerates loose
 * encodings, while permanent and scheduled use optBoolean. title and sourceLabel derive display
 * text from the parsed fields.
 */
package com.obredex.homenet

import org.json.JSONObject

/** One entry of the "devices" array. */
data class Device(
    val id: String,
    val source: String,
    val mac: String,
    val name: String,
    val icon: String,
    val ip: String,
    val vendor: String,
    val model: String,
    val os: String,
    val ssid: String,
    val online: Boolean,
    val blocked: Boolean,
    val cutUntil: Long,
    val permanent: Boolean,
    val scheduled: Boolean,
    val trafficUp: Long,
    val trafficDown: Long,
    val onlineSeconds: Long,
    val lastSeen: Long,
    val known: Boolean,
    val stale: Long,
    val rateDown: Long = 0,
    val rateUp: Long = 0,
    val rateTs: Long = 0,
    val routerName: String = "",
    val rssi: Int = 0,
) {
    /** Best display label. */
    val title: String get() = when {
        // The name wins over the vendor, and a blank name with a blank vendor falls back to a
        // fixed label.
        name.isNotBlank() -> name
        vendor.isNotBlank() -> vendor
        else -> "جهاز غير معروف"
    }

    /**
     * Only the exact source "zte" counts, and any other value, including empty, gets the second
     * label.
     */
    val isZte: Boolean get() = source == "zte"
    val sourceLabel: String get() = if (isZte) "الراوتر الرئيسي" else "الواي فاي"

    companion object {
        // Accepts a JSON boolean, a number (non-zero = true) or the strings "true"/"1".
        private fun bool(j: JSONObject, k: String): Boolean {
            // opt gives null for a missing key, which falls to the else branch and yields false.
            val v = j.opt(k)
            // A number is truncated by toInt before the test, so 1 or "1" gives true, but 0.5
            // gives false.
            return when (v) {
                is Boolean -> v
                is Number -> v.toInt() != 0
                is String -> v == "true" || v == "1"
                else -> false
            }
        }

        /**
         * ssid is read from the ssid_or_port key, and rssi defaults to 0 when it is absent or not
         * numeric.
         */
        fun from(j: JSONObject) = Device(
            id = jstr(j, "id"),
            source = jstr(j, "source"),
            mac = jstr(j, "mac"),
            name = jstr(j, "name"),
            icon = jstr(j, "icon"),
            ip = jstr(j, "ip"),
            vendor = jstr(j, "vendor"),
            model = jstr(j, "model"),
            os = jstr(j, "os"),
            ssid = jstr(j, "ssid_or_port"),
            online = bool(j, "online"),
            blocked = bool(j, "blocked"),
            cutUntil = j.optLong("cut_until"),
            permanent = j.optBoolean("permanent"),
            scheduled = j.optBoolean("scheduled"),
            trafficUp = j.optLong("traffic_up"),
            trafficDown = j.optLong("traffic_down"),
            onlineSeconds = j.optLong("online_seconds"),
            lastSeen = j.optLong("last_seen"),
            known = bool(j, "known"),
            stale = j.optLong("stale"),
            rateDown = j.optLong("rate_down"),
            rateUp = j.optLong("rate_up"),
            rateTs = j.optLong("rate_ts"),
            routerName = jstr(j, "router_name"),
            rssi = j.optInt("rssi", 0),
        )

        fun list(j: JSONObject): List<Device> {
            // A missing or non-array devices value gives an empty list.
            val arr = j.optJSONArray("devices") ?: return emptyList()
            // A non-object element becomes an empty JSONObject, so the result keeps one Device per
            // array index.
            return (0 until arr.length()).map { from(arr.optJSONObject(it) ?: JSONObject()) }
        }
    }
}
