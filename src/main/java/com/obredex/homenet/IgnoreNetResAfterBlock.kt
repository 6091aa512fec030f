/*
 * Discards the response of the state post sent after a successful router block.
 */
package com.obredex.homenet

/** Ignore the result of a fire-and-forget state push */
internal object IgnoreNetResAfterBlock : (Net.Res) -> Unit {
    override fun invoke(_r: Net.Res) {}
}
