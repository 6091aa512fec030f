/*
 * Reads the server's JSON reply and sets the Telegram status text and colour from its "ok", "bot"
 * and "error" fields. On success it also clears the token box and posts a note through the action.
 */
package com.obredex.homenet

import android.widget.EditText
import android.widget.TextView

/**
 * Handles the server's answer to a Telegram link request: shows the linked bot on
 * success, or the server's error (or a default message) on failure.
 */
internal class TgLinkResult(
    private val tgStatus: TextView,
    private val tgBox: EditText,
    private val a: Ui.Action,
) : (Net.Res) -> Unit {
    override fun invoke(r: Net.Res) {
        val j = r.json()
        if (j.optBoolean("ok", false)) {
            // With bot "x" the status reads "متوصل بالبوت @x". With an empty bot it is just
            // "متوصل".
            tgStatus.text = "متوصل" + (if (jstr(j, "bot").isNotEmpty()) " بالبوت @" + jstr(j, "bot") else "")
            tgStatus.setTextColor(Ui.GREEN)
            // Only success clears the box, so a rejected token stays there for editing.
            tgBox.setText("")
            a.note("تم الربط، هتلاقي رسالة تجربة على تليجرام")
        } else {
            tgStatus.text = jstr(j, "error").ifEmpty { "مش قادر أربط" }
            tgStatus.setTextColor(Ui.RED)
        }
    }
}
