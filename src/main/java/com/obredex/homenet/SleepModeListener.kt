/*
 * Counts replies in a passed-in IntRef and shows one toast when the count reaches total, whatever
 * each reply contains.
 */
package com.obredex.homenet

import android.content.Context
import kotlin.jvm.internal.Ref

// counts the replies; once every device has answered, tells the user how many were switched to sleep mode.
internal class SleepModeListener(private val done: Ref.IntRef, private val total: Int, private val screen: ControlsScreen) : (Net.Res) -> Unit {
override fun invoke(r: Net.Res) {
                    // The check is equality, so replies arriving after the count passes total show
                    // no further toast.
                    done.element++
                    if (done.element == total) Ui.toast(screen.act, "وضع النوم اتفعّل على $total جهاز")
                }
            }
