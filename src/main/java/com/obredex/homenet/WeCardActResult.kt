/*
 * Writes a card action's outcome with the state before and after, each as one of three words, then
 * starts a new read of the card.
 */
package com.obredex.homenet

import android.widget.TextView

// shows the result with the state before and after, then reads the card again.
internal class WeCardActResult(private val before: Boolean?, private val after: Boolean?, private val res: TextView, private val ok: Boolean, private val msg: String, private val screen: ControlsScreen, private val st: TextView, private val tryLine: TextView) : () -> Unit {
    override fun invoke() {
        // Null gets its own third word, so an unknown state is never shown as open or closed.
        val b = if (before == true) "مفتوحة" else if (before == false) "مقفولة" else "مش معروفة"
        val a = if (after == true) "مفتوحة" else if (after == false) "مقفولة" else "مش معروفة"
        // Color and prefix follow only ok, so a success whose state did not change is still shown
        // green.
        res.setTextColor(if (ok) Ui.GREEN else Ui.RED)
        res.text = (if (ok) "نجح: " else "فشل: ") + msg + "\nقبل: $b — بعد: $a"
        // The new read starts only after the result text is written.
        weCardRead(screen, st, tryLine)
    }
}
