/*
 * Toasts the outcome of a pause request, naming the hours on success, then refreshes the screen.
 */
package com.obredex.homenet

class PauseResultCallback(private val screen: ControlsScreen, private val h: Int) : (Net.Res) -> Unit {
    override fun invoke(r: Net.Res) {
      if (r.ok) Ui.toast(screen.act, "اتفتح " + h + " ساعة") else Ui.toast(screen.act, "فشل: " + r.err())
      screen.refresh()
    }
  }
