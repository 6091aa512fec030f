/*
 * Reads the active network's transports and, on Wi-Fi only, the DHCP gateway and SSID into an
 * Info. Any failure yields empty strings and false flags instead of an exception. routerName turns
 * a gateway string from Info into a display label by address prefix.
 */
package com.obredex.homenet

import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager

/** Best-effort read of the current network (Wi-Fi vs mobile), SSID and gateway. */
object NetNow {
    data class Info(val onWifi: Boolean, val ssid: String, val gateway: String, val mobile: Boolean)

    fun read(c: Context): Info {
        return try {
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork
            val caps = if (net != null) cm.getNetworkCapabilities(net) else null
            // The "== true" comparison turns a missing network or missing capabilities into false.
            val wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            val mob  = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
            var ssid = ""; var gw = ""
            if (wifi) {
                try {
                    val wm = c.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    @Suppress("DEPRECATION")
                    val d: DhcpInfo? = wm.dhcpInfo
                    if (d != null && d.gateway != 0) {
                        val g = d.gateway
                        // The int holds the first octet in its lowest byte: 0x0101A8C0 becomes
                        // 192.168.1.1.
                        gw = "${g and 0xff}.${g shr 8 and 0xff}.${g shr 16 and 0xff}.${g shr 24 and 0xff}"
                    }
                    @Suppress("DEPRECATION")
                    val raw = wm.connectionInfo?.ssid ?: ""
                    ssid = raw.trim().trim('"')
                    // The platform's unknown-SSID placeholder and the "0x" value are both reported
                    // as an empty SSID.
                    if (ssid == WifiManager.UNKNOWN_SSID || ssid == "0x") ssid = ""
                } catch (_: Exception) {}
            }
            Info(wifi, ssid, gw, mob)
        } catch (_: Exception) { Info(false, "", "", false) }
    }

    /** A display name for the router behind the gateway. */
    fun routerName(gateway: String): String = when {
        // Prefixes are checked in order. A blank gateway gives an empty name, and any other
        // gateway gives a generic label containing the address.
        gateway.startsWith("10.10.0.") -> "الراوتر الرئيسي (WE/ZTE)"
        gateway.startsWith("192.168.110.") -> "راوتر Ruijie"
        gateway.isBlank() -> ""
        else -> "راوتر ($gateway)"
    }
}
