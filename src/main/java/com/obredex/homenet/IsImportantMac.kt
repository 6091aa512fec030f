/*
 * Predicate that is true when a MAC equals this device's MAC, ignoring letter case.
 */
package com.obredex.homenet

/** IsImportantMac — is this MAC subscribed? */
internal class IsImportantMac(private val screen: DeviceScreen) : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.equals(screen.dev.mac, true)
}
