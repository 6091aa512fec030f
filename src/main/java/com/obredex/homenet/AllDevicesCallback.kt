/*
 * Tallies replies to a batch of requests in counters shared by all of the batch's callbacks, and
 * reports once, when the last reply arrives.
 */
package com.obredex.homenet

import java.util.concurrent.atomic.AtomicInteger

class AllDevicesCallback(
    private val done: AtomicInteger,
    private val bad: AtomicInteger,
    private val total: Int,
    private val action: Ui.Action,
    private val cut: Boolean,
    private val screen: ControlsScreen
) : (Net.Res) -> Unit {
    override fun invoke(r: Net.Res) {
      done.incrementAndGet()
      if (!r.ok) bad.incrementAndGet()
      if (done.get() == total) {
        if (bad.get() == 0) action.ok(if (cut) "نجح: اتقطع النت عن " + Fmt.num(total) + " جهاز" else "نجح: رجع النت لـ " + Fmt.num(total) + " جهاز") else action.fail("فشل في " + Fmt.num(bad.get()) + " من " + Fmt.num(total) + " — الباقي اتنفّذ")
        screen.refresh()
      }
    }
  }
