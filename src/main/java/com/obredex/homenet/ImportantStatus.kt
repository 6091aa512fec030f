/*
 * Sets a status line and a toggle button from the loaded important-device list, based on whether
 * this device's MAC is in it.
 */
package com.obredex.homenet

import android.widget.TextView

/** ImportantStatus — render subscription state from loaded data */
internal class ImportantStatus(
    private val screen: DeviceScreen,
    private val res: Net.Res,
    private val line: TextView,
    private val btn: TextView
) : () -> Unit {
    override fun invoke() {
        // MACs match regardless of letter case, so upper- and lower-case hex count the same.
        val has = screen.importantList(res)
            .any { it.equals(screen.dev.mac, true) }
        line.text =
            if (has) "مفعّل: هيوصلك إشعار أول ما يغيب وأول ما يرجع."
            else "مش مفعّل."
        line.setTextColor(if (has) Ui.PRIMARY else Ui.MUTED)
        btn.text =
            if (has) "شيله من الأجهزة المهمة"
            else "بلّغني لو الجهاز ده غاب أو رجع"
    }
}
