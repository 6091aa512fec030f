/*
 * Tallies replies to a batch of requests in counters shared by all of the batch's callbacks, and
 * reports once, when the last reply arrives.
 */
package com.obredex.homenet

import kotlin.jvm.internal.Ref

class AllDevicesCallback(
    private val done: Ref.IntRef,
    private val bad: Ref.IntRef,
    private val total: Int,
    private val action: Ui.Action,
    private val cut: Boolean,
    private val screen: ControlsScreen
) : (Net.Res) -> Unit {
    override fun invoke(r: Net.Res) {
      done.element++
      if (!r.ok) bad.element++
      if (done.element == total) {
        if (bad.element == 0) action.ok(if (cut) "نجح: اتقطع النت عن " + Fmt.num(total) + " جهاز" else "نجح: رجع النت لـ " + Fmt.num(total) + " جهاز") else action.fail("فشل في " + Fmt.num(bad.element) + " من " + Fmt.num(total) + " — الباقي اتنفّذ")
        screen.refresh()
      }
    }
  }
