/*
 * Row action that blocks the device for its fixed number of minutes.
 */
package com.obredex.homenet

internal class CutRowAction(private val screen: DeviceScreen, private val minutes: Int) : (Ui.Action) -> Unit {
    override fun invoke(a: Ui.Action) { screen.block(minutes, a) }
}
