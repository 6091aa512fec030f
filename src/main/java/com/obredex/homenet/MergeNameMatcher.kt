/*
 * Matches name=value entries by their text before the first =, and compares an entry with no = as
 * a whole.
 */
package com.obredex.homenet

internal class MergeNameMatcher(private val name: String) : (String) -> Boolean {
  override fun invoke(entry: String): Boolean = entry.substringBefore("=") == name
}
