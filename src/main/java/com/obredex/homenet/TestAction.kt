/*
 * A no-argument callable object whose invocation does nothing.
 */
package com.obredex.homenet

internal object TestAction : () -> Unit {
    override fun invoke() {}
}
