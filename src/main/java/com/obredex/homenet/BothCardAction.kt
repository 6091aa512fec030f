/*
 * No-argument action that calls the screen's netBoth with the action text "on", the output view
 * and the minutes read from the joint field.
 */
package com.obredex.homenet

import android.widget.TextView

/** Turns both networks on for the minutes read from the joint field. */
internal class BothCardAction(
    private val readJoint: () -> Int?,
    private val screen: GuestScreen,
    private val out: TextView,
) : () -> Unit {
    override fun invoke() {
        // Nothing happens when no minutes could be read.
        readJoint()?.let { screen.netBoth("on", out, it) }
    }
}
