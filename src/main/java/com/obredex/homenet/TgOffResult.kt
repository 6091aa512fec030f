/*
 * A response callback that ignores the reply's content and only re-renders the settings screen.
 */
package com.obredex.homenet

/**
 * Re-renders the settings screen once the server has answered.
 */
internal class TgOffResult(private val screen: SettingsScreen) : (Net.Res) -> Unit {
    override fun invoke(res: Net.Res) {
        screen.render()
    }
}
