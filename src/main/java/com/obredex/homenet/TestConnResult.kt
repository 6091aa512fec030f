/*
 * Shows the connection-test verdict followed by the phone text, in the normal text color.
 */
package com.obredex.homenet

import android.widget.TextView

internal class TestConnResult(private val out: TextView, private val verdict: String, private val phone: String) : () -> Unit {
    override fun invoke() { out.text = verdict + phone; out.setTextColor(Ui.TEXT) }
}
