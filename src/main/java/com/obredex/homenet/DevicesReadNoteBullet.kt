/*
 * Puts a bullet and a space in front of a note for display.
 */
package com.obredex.homenet

internal object DevicesReadNoteBullet : (String) -> CharSequence {
  override fun invoke(note: String): CharSequence = "• $note"
}
