/*
 * Toasts success or the error of turning the mode off, without refreshing.
 */
package com.obredex.homenet

class ModeOffCallback(private val screen: ControlsScreen) : (Net.Res) -> Unit {
    override fun invoke(r: Net.Res) {
      if (r.ok) Ui.toast(screen.act, "الوضع وقف") else Ui.toast(screen.act, "فشل: " + r.err())
    }
  }
