/*
 * Result handler for a Net.Res callback; its body is empty.
 */
package com.obredex.homenet

/** Ignores the result of the timer request. */
internal class TimerCardResult : (Net.Res) -> Unit {
    override fun invoke(res: Net.Res) {}
}
