/*
 * Result handler for the cancel-all timers request: a failed reply puts back the saved deadlines,
 * since the server's timers still run, and says so.
 */
package com.obredex.homenet

import android.content.Context

/** Puts the saved deadlines back when the timer request failed. */
internal class TimerCardResult(private val c: Context, private val old: Map<String, String>) : (Net.Res) -> Unit {
    override fun invoke(res: Net.Res) {
        if (res.ok) return
        for ((k, v) in old) Store.put(c, k, v)
        Ui.toast(c, "فشل: ${res.err()}")
    }
}
