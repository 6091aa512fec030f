/*
 * No-argument action that calls netDo for one fixed target network with the action text "on" and
 * the output view.
 */
package com.obredex.homenet

import android.widget.TextView

/** Turns the target network on for the minutes read from the timer field. */
internal class NetCardAction(
    private val readTimer: () -> Int?,
    private val screen: GuestScreen,
    private val target: String,
    private val outOn: TextView,
) : () -> Unit {
    override fun invoke() {
        // Nothing happens when no minutes could be read.
        readTimer()?.let { screen.netDo(target, "on", outOn, null, false, it) }
    }
}
