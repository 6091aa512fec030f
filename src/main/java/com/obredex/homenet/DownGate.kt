/*
 * Decides a router's up/down mode from raw readings: decide() turns one check's readings into a
 * verdict, step() changes a stored mode only after `need` differing verdicts in a row, and
 * sameSubnet() tells whether two IPv4 addresses share a /24.
 */
package com.obredex.homenet

object DownGate {

    /** Any UP wins; DOWN only when every reading is DOWN; else UNREADABLE if seen, else UNKNOWN. */
    fun decide(looks: List<String>): String = when {
        looks.any { it == "up" } -> "up"
        looks.isNotEmpty() && looks.all { it == "down" } -> "down"
        looks.any { it == "unreadable" } -> "unreadable"
        else -> "unknown"
    }

    /** Returns the mode to keep and the new streak of readings that differ from it. */
    fun step(prev: String, streak: Int, reading: String, need: Int): Pair<String, Int> {
        if (reading == prev || reading == "unknown") return prev to 0
        val n = streak + 1
        return if (n >= need) reading to 0 else prev to n
    }

    fun sameSubnet(a: String, b: String): Boolean {
        val x = a.trim().split("."); val y = b.trim().split(".")
        return x.size == 4 && y.size == 4 && x.take(3) == y.take(3)
    }
}
