/*
 * Dismisses a posted notification in response to a broadcast. Id 0 stands for "no id", so a null
 * intent or a missing extra cancels nothing.
 */
package com.obredex.homenet

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Cancels the system notification whose id is passed in the intent's "id" extra. */
class NoticeClearReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent?) {
        val id = i?.getIntExtra("id", 0) ?: 0
        try {
            // Lookup and cancel failures are swallowed, so the receiver never crashes.
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
            if (id != 0) nm.cancel(id)
        } catch (_: Exception) {}
    }
}
