/*
 * Counts replies in a passed-in counter and shows one toast when the count reaches total, whatever
 * each reply contains.
 */
package com.obredex.homenet

import java.util.concurrent.atomic.AtomicInteger

// counts the replies; once every device has answered, tells the user how many were switched to sleep mode.
internal class SleepModeListener(private val done: AtomicInteger, private val total: Int, private val screen: ControlsScreen) : (Net.Res) -> Unit {
override fun invoke(r: Net.Res) {
                    // The check is equality, so replies arriving after the count passes total show
                    // no further toast.
                    done.incrementAndGet()
                    if (done.get() == total) Ui.toast(screen.act, "وضع النوم اتفعّل على $total جهاز")
                }
            }
