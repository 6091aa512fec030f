/*
 * Starts WatchService after the device boots, but only when Store reports the app as configured.
 */
package com.obredex.homenet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent?) {
        if ((i?.action == Intent.ACTION_BOOT_COMPLETED ||
                i?.action == "android.intent.action.QUICKBOOT_POWERON") && Store.configured(c))
            WatchService.start(c)
    }
}
