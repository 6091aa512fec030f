/*
 * An immutable record of a Long ts and three strings, with data-class equality.
 */
package com.obredex.homenet

data class Row(val ts: Long, val a: String, val b: String, val c: String)
