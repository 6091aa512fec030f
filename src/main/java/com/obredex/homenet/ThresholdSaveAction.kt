/*
 * Reads the flap count and ban minutes from two inputs, posts them to /api/thresholds and hands
 * the response to ThresholdSaveCallback with the same values.
 */
package com.obredex.homenet

import android.widget.EditText
import org.json.JSONObject

internal class ThresholdSaveAction(
    private val abFlaps: EditText,
    private val abMins: EditText,
    private val screen: SettingsScreen
) : (Ui.Action) -> Unit {
    override fun invoke(a: Ui.Action) {
        a.busy("بينفّذ…")
        // Blank or non-numeric text becomes 0, so entering abc sends 0 and the callback reports
        // the rule as stopped.
        val f = abFlaps.text.toString().trim().toIntOrNull() ?: 0
        val m = abMins.text.toString().trim().toIntOrNull() ?: 0
        // The timeout argument keeps its default; the callback is the last parameter.
        Net.call(
            screen.act,
            "POST",
            "/api/thresholds",
            JSONObject().put("auto_ban_flaps", f).put("auto_ban_minutes", m).toString()
        ) { ThresholdSaveCallback(a, f, m).invoke(it) }
    }
}
