/*
 * Gives each network name a display label, comparing it with the one fixed target before any
 * netKind lookup.
 */
package com.obredex.homenet

/** Describes a network for the attempt message: the target is closed, others show their known kind. */
internal class NetStateWord(
    private val target: String,
    private val screen: GuestScreen,
) : (String) -> String {
    override fun invoke(t: String): String =
        if (t == target) "مقفولة"
        else when (screen.netKind[t]) { "open" -> "مفتوحة"; "closed" -> "مقفولة"; else -> "مش معروفة" }
}
