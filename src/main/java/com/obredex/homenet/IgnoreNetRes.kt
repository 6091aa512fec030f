/*
 * Swallows a network result so a push can run without a real callback.
 */
package com.obredex.homenet

/** Ignore the result of a fire-and-forget push */
internal object IgnoreNetRes : (Net.Res) -> Unit {
    override fun invoke(_r: Net.Res) {}
}
