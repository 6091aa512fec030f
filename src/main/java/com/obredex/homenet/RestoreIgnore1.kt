/*
 * A response callback with an empty body, so any server answer is discarded.
 */
package com.obredex.homenet

/**
 * Ignores the server's answer.
 */
internal object RestoreIgnore1 : (Net.Res) -> Unit {
    override fun invoke(res: Net.Res) {
    }
}
