/*
 * Reports the outcome of adding the device to, or removing it from, the important list. On success
 * it reloads the status line and button.
 */
package com.obredex.homenet

import android.widget.TextView

/** ImportantSetResult — report result (UI) */
internal class ImportantSetResult(
    private val res: Net.Res,
    private val screen: DeviceScreen,
    private val had: Boolean,
    private val line: TextView,
    private val btn: TextView
) : () -> Unit {
    override fun invoke() {
        if (!res.ok) { Ui.toast(screen.act, "فشل: ${res.err()}"); return }
        // had holds the state before the change, so false means the device was just added.
        Ui.toast(screen.act, if (!had)
            "اتسجل: هبلغك لو غاب أو رجع" else "اتشال من المهم")
        screen.loadImportant(line, btn)
    }
}
