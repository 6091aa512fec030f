/*
 * Reads a minute count and asks the screen to add an expect rule for this device.
 */
package com.obredex.homenet

import android.widget.EditText

import org.json.JSONObject

internal class ExpectRuleSave(private val expBox: EditText, private val screen: DeviceScreen) : () -> Unit {
    override fun invoke() {
        // Blank or non-numeric input becomes 0 and is rejected below; "15" gives start_min 15 and
        // a label naming 15 minutes.
        val mins = expBox.text.toString().trim().toIntOrNull() ?: 0
        if (mins <= 0) {
            Ui.toast(screen.act, "اكتب عدد دقايق صحيح"); return
        }
        screen.addRule(JSONObject()
            .put("source", screen.dev.source).put("mac", screen.dev.mac)
            .put("kind", "expect").put("start_min", mins)
            .put("label", "يرجع خلال $mins دقيقة"))
    }
}
