/*
 * Tries a typed alternate password against the router on a background thread, then posts
 * AltResultAction through Net.onMain, which updates the output and the shared pending value.
 */
package com.obredex.homenet

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

internal class AltPasswordAction(
    private val altPass: EditText,
    private val altOut: TextView,
    private val screen: SettingsScreen,
    private val pending: AtomicReference<String>,
    private val altSave: LinearLayout
) : (Ui.Action) -> Unit {
    override fun invoke(a: Ui.Action) {
        a.busy("بينفّذ…")
        val typed = altPass.text.toString()
        // An empty entry stops here with a note, and no thread is started.
        if (typed.isEmpty()) { a.note("اكتب باسورد الأول"); return }
        altOut.text = "بجرب الباسورد..."
        altOut.setTextColor(Ui.MUTED)
        Thread {
            val u0 = Store.getSecret(screen.act, "zte_user")
            // When no user is stored, admin is tried.
            val u = if (u0.isEmpty()) "admin" else u0
            val (okP, msgP) = ZteClient.tryPassword(screen.act, u, typed)
            val show = AltResultAction(okP, pending, typed, altOut, msgP, altSave)
            // The button is freed once the answer shows, so another password can be tried.
            Net.onMain { show(); a.note("") }
        }.start()
    }
}
