/*
 * Opens the detail screen for a MAC and picks the Device it shows in a fixed order. A match from
 * the stored device cache comes first. Failing that, the fields are read from a JSON row. With no
 * row, a stub is used that carries only the id, MAC and name. A blank MAC opens nothing.
 */
package com.obredex.homenet

import org.json.JSONObject

/**
 * فتح صفحة جهاز واحد: من الكاش لو موجود، وإلا من بيانات السطر.
 */
object DeviceOpen {

    fun open(act: MainActivity, mac: String, name: String = "", row: JSONObject? = null) {
        if (mac.isBlank()) return
        // A cache hit wins over the row, so the passed name is ignored in that case.
        val dev = cached(act, mac) ?: fromRow(mac, name, row)
        act.push(DeviceScreen(act, dev))
    }

    private fun fromRow(mac: String, name: String, row: JSONObject?): Device {
        if (row == null) return stub(mac, name)
        // optString yields the text "null" for JSON null and an empty string for a missing key,
        // and this reads both as empty.
        val s = { k: String -> row.optString(k).let { if (it == "null") "" else it } }
        // Treats a JSON true, or the strings "1" or "true", as true.
        val b = { k: String -> row.optBoolean(k) || s(k) == "1" || s(k) == "true" }
        // The id falls back to "mac:<mac>", and a non-empty name argument overrides the row's
        // name. scheduled and stale are always false and 0, and missing numbers read as 0.
        return Device(
            id = s("id").ifEmpty { "mac:$mac" },
            source = s("source"),
            mac = mac,
            name = name.ifEmpty { s("name") },
            icon = "📶",
            ip = s("ip"),
            vendor = s("vendor"),
            model = s("model"),
            os = s("os"),
            ssid = s("ssid_or_port"),
            online = b("online"),
            blocked = b("blocked"),
            cutUntil = row.optLong("cut_until"),
            permanent = b("permanent"),
            scheduled = false,
            trafficUp = row.optLong("traffic_up"),
            trafficDown = row.optLong("traffic_down"),
            onlineSeconds = row.optLong("online_seconds"),
            lastSeen = row.optLong("last_seen"),
            known = b("known"),
            stale = 0L,
            routerName = s("router_name"),
            rssi = row.optInt("rssi")
        )
    }

    fun cached(act: MainActivity, mac: String): Device? {
        // An empty cache string, or JSON that fails to parse, gives null, so open falls through to
        // the row or the stub.
        val raw = Store.get(act, "cache_devices", "")
        if (raw.isEmpty()) return null
        return try {
            // Case-insensitive, unlike the exact MAC lookup in the history screen. It returns the
            // first match.
            Device.list(JSONObject(raw)).find { it.mac.equals(mac, ignoreCase = true) }
        } catch (_: Exception) { null }
    }

    private fun stub(mac: String, name: String) = Device(
        id = "mac:$mac",
        source = "",
        mac = mac,
        name = name,
        icon = "📶",
        ip = "",
        vendor = "",
        model = "",
        os = "",
        ssid = "",
        online = false,
        blocked = false,
        cutUntil = 0L,
        permanent = false,
        scheduled = false,
        trafficUp = 0L,
        trafficDown = 0L,
        onlineSeconds = 0L,
        lastSeen = 0L,
        known = false,
        stale = 0L
    )
}
