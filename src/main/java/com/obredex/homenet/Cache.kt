/*
 * Caches response bodies in Store under a "c_" prefix, with a companion "_at" key that holds the
 * save time in epoch seconds.
 */
package com.obredex.homenet

import android.content.Context

// كاش للردود محفوظ في Store لكل مفتاح، مع وقت الحفظ بالثواني.
object Cache {
    /**
     * A stored empty body reads as a cache miss.
     */
    fun get(c: Context, k: String): String? = Store.get(c, "c_" + k, "").ifEmpty { null }
    fun put(c: Context, k: String, body: String) {
        Store.put(c, "c_" + k, body)
        Store.put(c, "c_" + k + "_at", (System.currentTimeMillis() / 1000).toString())
    }

    fun age(c: Context, k: String): Long {
        val at = Store.get(c, "c_" + k + "_at", "0").toLongOrNull() ?: 0L
        // Returns -1 when the key was never stored, and otherwise the age in seconds.
        return if (at == 0L) -1L else System.currentTimeMillis() / 1000 - at
    }
}
