/*
 * Counts batch replies in a shared counter, failures included, and on the last one toasts once and
 * refreshes the screen.
 */
package com.obredex.homenet

import java.util.concurrent.atomic.AtomicInteger

class MarkAllKnownCallback(
        private val done: AtomicInteger,
        private val total: Int,
        private val screen: ControlsScreen
) : (Net.Res) -> Unit {
    override fun invoke(r: Net.Res) {
        done.incrementAndGet()
        if (done.get() == total) {
            Ui.toast(screen.act, "اتعتمدوا")
            screen.refresh()
        }
    }
}
