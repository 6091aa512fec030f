/*
 * The app's local settings on SharedPreferences: plain values, flags, and secrets (the server
 * token, router credentials) kept in a private file of their own.
 */
package com.obredex.homenet

import android.content.Context

object Store {
    private fun prefs(c: Context) = c.getSharedPreferences("homenet", Context.MODE_PRIVATE)
    private fun secrets(c: Context) = c.getSharedPreferences("homenet_secret", Context.MODE_PRIVATE)

    fun get(c: Context, key: String, def: String = ""): String = prefs(c).getString(key, def) ?: def
    fun put(c: Context, key: String, value: String) { prefs(c).edit().putString(key, value).apply() }
    fun getBool(c: Context, key: String, def: Boolean = false): Boolean = prefs(c).getBoolean(key, def)
    fun putBool(c: Context, key: String, value: Boolean) { prefs(c).edit().putBoolean(key, value).apply() }
    fun getSecret(c: Context, key: String, def: String = ""): String = secrets(c).getString(key, def) ?: def
    fun putSecret(c: Context, key: String, value: String) { secrets(c).edit().putString(key, value).apply() }

    /** Server address without a trailing slash; Net appends /api/... to it. */
    fun server(c: Context): String = get(c, "server").trimEnd('/')
    fun token(c: Context): String = getSecret(c, "token")
    fun configured(c: Context): Boolean = server(c).isNotEmpty() && token(c).isNotEmpty()
}
