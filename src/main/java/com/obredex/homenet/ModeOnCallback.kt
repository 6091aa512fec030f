/*
 * Toasts success or the error of turning the mode on, without refreshing.
 */
package com.obredex.homenet

class ModeOnCallback(private val screen: ControlsScreen) : (Net.Res) -> Unit {
    override fun invoke(r: Net.Res) {
      if (r.ok) Ui.toast(screen.act, "الوضع شغال") else Ui.toast(screen.act, "فشل: " + r.err())
    }
  }
