/*
 * Handles the result of opening one target for a set number of minutes. On success it asks
 * GuestArmFlow to arm a timer for that target and reports whether arming took. Either way, it then
 * reloads the target and rebinds the screen.
 */
package com.obredex.homenet

class OneTimedCallback(
        private val uiAction: Ui.Action,
        private val name: String,
        private val screen: ControlsScreen,
        private val target: String,
        private val minutes: Int,
        private val before: String
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        // A failure skips arming entirely.
        if (!ok) {
            uiAction.fail("$name: $msg")
            screen.loadState(target)
            screen.bind()
            return
        }
        // The before value goes in keyed by target.
        val armed =
                GuestArmFlow
                        .arm(
                                screen.act,
                                minutes,
                                mapOf(target to before),
                                listOf(target)
                        )
                        .arm
        uiAction.ok(
                "نجح — " +
                        name +
                        " مفتوحة" +
                        if (armed) {
                            " والمؤقت اتسلّح (" + minutes + " دقيقة)"
                        } else {
                            ""
                        }
        )
        screen.loadState(target)
        screen.bind()
    }
}
