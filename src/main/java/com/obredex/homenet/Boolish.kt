/*
 * Turns loosely typed values, such as JSON fields, into booleans or strings, and falls back to the
 * caller's default for anything it does not recognise.
 */
package com.obredex.homenet

// أداة موحّدة لقراءة القيم المنطقية بأشكالها المختلفة (bool أو رقم 0/1 أو نص).
object Boolish {
    // يحوّل أي قيمة (bool/number/string) لبوليان. يرجع default لو القيمة غايبة أو مش مفهومة.
    fun of(v: Any?, def: Boolean = false): Boolean {
        if (v == null) return def
        return when (v) {
            is Boolean -> v
            is String -> when (v.trim().lowercase()) {
                "1", "true", "yes", "on" -> true
                "0", "false", "no", "off", "" -> false
                else -> def
            }
            is Number -> v.toInt() != 0
            else -> def
        }
    }

    // يرجّع القيمة كنص، أو def لو القيمة غايبة.
    fun text(v: Any?, def: String = ""): String = v?.toString() ?: def
}
