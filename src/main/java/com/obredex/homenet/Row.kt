/*
 * An immutable record of a Long ts and three strings, with data-class equality.
 */
package com.obredex.homenet

data class Row(val ts: Long, val title: String, val sub: String, val detail: String)
