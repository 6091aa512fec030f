/*
 * Takes the trimmed token from the box and POSTs it as {"token": ...} to /api/telegram. The reply
 * is handed to TgLinkResult.
 */
package com.obredex.homenet

import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject

/**
 * Sends the entered Telegram bot token to the server so it can link the bot.
 */
internal class TgLinkAction(
    private val tgBox: EditText,
    private val tgStatus: TextView,
    private val screen: SettingsScreen,
) : (Ui.Action) -> Unit {
    override fun invoke(a: Ui.Action) {
        a.busy("بينفّذ…")
        val t = tgBox.text.toString().trim()
        // A blank or whitespace-only entry ends here with a note, and no request is sent.
        if (t.isEmpty()) return a.note("الصق التوكن الأول")
        tgStatus.text = "بجرب التوكن…"
        Net.call(
            screen.act,
            "POST",
            "/api/telegram",
            JSONObject().put("token", t).toString(),
        ) { r -> TgLinkResult(tgStatus, tgBox, a)(r) }
    }
}
