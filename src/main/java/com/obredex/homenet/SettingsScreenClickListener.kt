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
    private val firstInput: EditText,
    private val secondInput: EditText,
    private val thirdInput: EditText,
    private val fourthInput: EditText
) : View.OnClickListener {
    override fun onClick(view: View?) {
        SettingsScreen.saveClick(action, screen, firstInput, secondInput, thirdInput, fourthInput, view)
    }
}
