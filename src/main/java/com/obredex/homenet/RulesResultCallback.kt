/*
 * Toasts the success message or the rules request's error, then refreshes the screen.
 */
package com.obredex.homenet

class RulesResultCallback(private val screen: ControlsScreen) : (Net.Res) -> Unit {
    override fun invoke(r: Net.Res) {
      if (r.ok) Ui.toast(screen.act, "رجعنا القواعد") else Ui.toast(screen.act, "فشل: " + r.err())
      screen.refresh()
    }
  }
