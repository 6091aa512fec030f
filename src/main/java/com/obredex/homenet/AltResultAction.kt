/*
 * Applies a password trial result: success shows green text and reveals the save row, while
 * failure shows red text and hides it.
 */
package com.obredex.homenet

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

internal class AltResultAction(
    private val okP: Boolean,
    private val pending: AtomicReference<String>,
    private val typed: String,
    private val altOut: TextView,
    private val msgP: String,
    private val altSave: LinearLayout
) : () -> Unit {
    override fun invoke() {
        if (okP) {
            // The tried password goes into the shared pending holder only on success, so a later
            // failure keeps the earlier value.
            pending.set(typed)
            altOut.text = "نجح: " + msgP + ". دوس احفظه تحت."
            altOut.setTextColor(Ui.GREEN)
            altSave.visibility = View.VISIBLE
        } else {
            altOut.text = "فشل: " + msgP
            altOut.setTextColor(Ui.RED)
            altSave.visibility = View.GONE
        }
    }
}
