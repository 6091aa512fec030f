/*
 * Stores the pending alternate-modem password as the secret "zte_pass", then drops the current
 * modem client and shows a green success line.
 */
package com.obredex.homenet

import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

/**
 * Saves the pending alternate-modem password as a secret and drops the current
 * modem client. An empty pending password leaves the stored one untouched.
 */
internal class AltSaveAction(
    private val pending: AtomicReference<String>,
    private val screen: SettingsScreen,
    private val altOut: TextView,
) : (Ui.Action) -> Unit {
    override fun invoke(a: Ui.Action) {
        // The busy message is set before the empty check, so it also appears when nothing gets
        // saved.
        a.busy("بينفّذ…")
        if (pending.get().isNotEmpty()) {
            Store.putSecret(screen.act, "zte_pass", pending.get())
            ZteClient.drop()
            altOut.text = "نجح: الباسورد اتحفظ على الموبايل مشفّر"
            altOut.setTextColor(Ui.GREEN)
        }
    }
}
