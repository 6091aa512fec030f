/*
 * Reads an hours-per-day count and asks the screen to add a daily budget rule for this device.
 */
package com.obredex.homenet

import android.widget.EditText

import org.json.JSONObject

internal class BudgetRuleSave(private val hoursBox: EditText, private val screen: DeviceScreen) : () -> Unit {
    override fun invoke() {
        val h = hoursBox.text.toString().trim().toIntOrNull() ?: 0
        if (h <= 0) {
            Ui.toast(screen.act, "اكتب عدد ساعات صحيح"); return
        }
        // Hours are stored as seconds, so 2 becomes 7200; blank or non-numeric input has already
        // been stopped by the check above.
        screen.addRule(JSONObject()
            .put("source", screen.dev.source).put("mac", screen.dev.mac)
            .put("kind", "budget").put("budget_seconds", h * 3600)
            .put("label", "$h ساعات/يوم"))
    }
}
