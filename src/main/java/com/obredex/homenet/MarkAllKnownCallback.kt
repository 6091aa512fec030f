/*
 * Counts batch replies in a shared counter, failures included, and on the last one toasts once and
 * refreshes the screen.
 */
package com.obredex.homenet

import kotlin.jvm.internal.Ref

class MarkAllKnownCallback(
        private val done: Ref.IntRef,
        private val total: Int,
        private val screen: ControlsScreen
) : (Net.Res) -> Unit {
    override fun invoke(r: Net.Res) {
        done.element++
        if (done.element == total) {
            Ui.toast(screen.act, "اتعتمدوا")
            screen.refresh()
        }
    }
}
