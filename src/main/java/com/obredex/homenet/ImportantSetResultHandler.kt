/*
 * Network callback that passes the set or unset result to the main thread for display.
 */
package com.obredex.homenet

import android.widget.TextView

/** ImportantSetResultHandler — pass the set/unset result to the main thread */
internal class ImportantSetResultHandler(
    private val screen: DeviceScreen,
    private val had: Boolean,
    private val line: TextView,
    private val btn: TextView
) : (Net.Res) -> Unit {
    /**
     * The view work happens in ImportantSetResult, so it is posted to the main thread instead of
     * run here.
     */
    override fun invoke(res: Net.Res) { Net.onMain(ImportantSetResult(res, screen, had, line, btn)) }
}
