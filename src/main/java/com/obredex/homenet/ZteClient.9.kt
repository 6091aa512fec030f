/*
 * Declares, inside a class that keeps an Android Context, value types for device reads, rules,
 * radios, probes, health and sessions; nothing here acts on them.
 */
package com.obredex.homenet

import android.content.Context

class ZteClient(private val appContext: Context) {

    // Result of a device read. ok tells whether the list is safe to act on; it is
    // false unless set, so an empty or unparsed list is not taken at face value.
    data class DevRead(
        val list: List<ZDevice>,
        val bytes: Int,
        val note: String,
        val ok: Boolean = false
    )

    /**
     * All six fields are Strings, including enable and mode, so no conversion to flags happens
     * here.
     */
    data class Rule(
        val id: String,
        val name: String,
        val mac: String,
        val week: String,
        val enable: String,
        val mode: String
    )

    data class ParentRule(val instId: String, val name: String, val mac: String, val week: String, val enabled: String)
    data class Radio(val id: String, val band: String, val on: Boolean)
    /**
     * kind is derived from ok when not passed, e.g. ok=false gives "failed"; at defaults to 0.
     */
    data class Probe(val ok: Boolean, val host: String, val devices: Int, val radios: String, val text: String, val kind: String = if (ok) "ok" else "failed", val at: Long = 0L)
    enum class Reach { UP, UNREADABLE, DOWN, UNKNOWN }
    data class Health(val reach: Reach, val note: String)
    /**
     * Being a data class, two sessions are equal only when host, cookie, token and at all match.
     */
    data class Session(val host: String, val cookie: String, val token: String, val at: Long)
    data class ZDevice(val mac: String, val name: String, val ip: String)

    companion object {
        private const val TAG = "ZteClient"
    }
}
