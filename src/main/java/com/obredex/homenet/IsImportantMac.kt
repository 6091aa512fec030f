/*
 * Predicate that is true when a MAC equals this device's MAC, ignoring letter case.
 */
package com.obredex.homenet

/** IsImportantMac — is this MAC subscribed? */
internal class IsImportantMac(private val screen: DeviceScreen) : (String) -> Boolean {
    override fun invoke(mac: String): Boolean = mac.equals(screen.dev.mac, true)
}
