/*
 * Writes the outcome of a card read into the attempt and status TextViews and, on success, into
 * Store. The success flag and message arrive through atomic holders, so invoke uses whatever they
 * hold when it runs, not when the object was built.
 */
package com.obredex.homenet

import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// updates the attempt line and the status line after a read.
internal class WeCardReadUpdate(private val screen: ControlsScreen, private val n: Int, private val ok: AtomicBoolean, private val tryLine: TextView, private val st: TextView, private val msg: AtomicReference<String>, private val raw: String) : () -> Unit {
        override fun invoke() {
        // The text is kept on screen.weTryLine and then reused for tryLine, so both hold the same
        // string.
        screen.weTryLine = "محاولة $n خلصت ${Fmt.time(Guest.now())}: " +
            (if (ok.get()) "الراوتر رد" else "فشلت")
        tryLine.setTextColor(if (ok.get()) Ui.MUTED else Ui.AMBER)
        tryLine.text = screen.weTryLine
        st.setTextColor(if (ok.get()) Ui.TEXT else Ui.AMBER)

        // remember the last successful read and when it happened.
        if (ok.get()) {
            Store.put(screen.act, "we_last_ok", msg.get())
            // The time is stored as the string of Guest.now(), under a key separate from the
            // message.
            Store.put(screen.act, "we_last_ok_at", "${Guest.now()}")
        }
        st.text = if (ok.get()) "الحالة: ${msg.get()}"
            else "مقدرتش أقرا: ${ReadReason.arabic(raw)}\nالتفصيل: ${raw.take(140)}"
    }
}
