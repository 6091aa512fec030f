/*
 * Forwards a click to SettingsScreen.saveClick with the action, screen and four inputs captured at
 * construction, so one listener carries the whole save state.
 */
package com.obredex.homenet

import android.view.View
import android.widget.EditText

internal class SettingsScreenClickListener(
    private val action: Ui.Action,
    private val screen: SettingsScreen,
    private val lanHosts: EditText,
    private val pubHosts: EditText,
    private val zuser: EditText,
    private val zpass: EditText
) : View.OnClickListener {
    override fun onClick(view: View?) {
        SettingsScreen.saveClick(action, screen, lanHosts, pubHosts, zuser, zpass, view)
    }
}
