/*
 * A no-argument callable object whose invocation does nothing.
 */
package com.obredex.homenet

internal object FetchAction : () -> Unit {
    override fun invoke() {}
}
