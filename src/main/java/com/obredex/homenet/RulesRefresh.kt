/*
 * Keeps only this device's rules from a successful response, then renders either way.
 */
package com.obredex.homenet

/** RulesRefresh — refresh this device's rules only */
internal class RulesRefresh(private val screen: DeviceScreen) : (Net.Res) -> Unit {
    override fun invoke(r: Net.Res) {
        // A failed response leaves the previous rules untouched.
        if (r.ok) screen.rules =
            Rule.list(r.json()).filter { it.mac == screen.dev.mac }
        screen.render()
    }
}
