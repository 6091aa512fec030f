/*
 * Marks where this install's events begin. On a new version code, ensure moves the saved notices
 * into a read-only history and sets since to now, so older events are neither listed nor alerted.
 */
package com.obredex.homenet

import android.content.Context

object Fresh {
    fun versionCode(c: Context): Long = try {
        c.packageManager.getPackageInfo(c.packageName, 0).longVersionCode
    } catch (_: Exception) { 0L }

    fun ensure(c: Context) {
        val v = versionCode(c).toString()
        if (Store.get(c, "fresh_ver") == v) return
        val old = Store.get(c, "notices", "[]")
        if (Notices.parse(old).isNotEmpty()) Store.put(c, "fresh_hist", old)
        Notices.clear(c)
        Store.put(c, "fresh_since", (System.currentTimeMillis() / 1000).toString())
        Store.put(c, "fresh_ver", v)
    }

    fun since(c: Context): Long = Store.get(c, "fresh_since", "0").toLongOrNull() ?: 0L

    fun history(c: Context): List<Notices.Notice> = Notices.parse(Store.get(c, "fresh_hist", "[]"))

    fun clearHistory(c: Context) { Store.put(c, "fresh_hist", "[]") }
}
