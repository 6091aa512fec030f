/*
 * Button callback that asks the screen to undo one router rule by its instance id.
 */
package com.obredex.homenet

internal class UndoRuleAction(private val screen: DeviceScreen, private val rule: ZteClient.ParentRule) : () -> Unit {
    override fun invoke() { screen.undoRule(rule.instId) }
}
