/*
 * Sets the Telegram status text and color from the response's linked flag; when that flag is
 * absent the muted not-linked state is shown.
 */
package com.obredex.homenet

import android.widget.TextView

internal class TelegramStatusCallback(private val tgStatus: TextView) : (Net.Res) -> Unit {
    override fun invoke(res: Net.Res) {
        if (res.json().optBoolean("linked", false)) {
            tgStatus.text = "متوصل — التنبيهات المهمة بتوصلك على تليجرام"
            tgStatus.setTextColor(Ui.GREEN)
        } else {
            tgStatus.text = "مش متوصل"
            tgStatus.setTextColor(Ui.MUTED)
        }
    }
}
