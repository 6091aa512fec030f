/*
 * Reports the result of switching one target on or off, then reloads that target's state and
 * rebinds the screen.
 */
package com.obredex.homenet

class OneCallback(
        private val uiAction: Ui.Action,
        private val name: String,
        private val actionName: String,
        private val screen: ControlsScreen,
        private val target: String
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        if (ok) {
            uiAction.ok(
                    "نجح — " +
                            name +
                            if (actionName == "on") {
                                " مفتوحة"
                            } else {
                                " مقفولة"
                            } +
                            "، والقراءة أكدت"
            )
        } else {
            uiAction.fail("$name: $msg")
        }
        // Only a successful "off" passes the target to endCode; an "on" or a failure skips it.
        if (ok && actionName == "off") {
            screen.endCode(listOf(target))
        }
        // Reload and rebind run on success and failure alike.
        screen.loadState(target)
        screen.bind()
    }
}
