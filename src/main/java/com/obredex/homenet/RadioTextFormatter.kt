/*
 * Shows a radio as its band followed by an on or off label.
 */
package com.obredex.homenet

internal object RadioTextFormatter : (ZteClient.Radio) -> CharSequence {
  override fun invoke(radio: ZteClient.Radio): CharSequence = radio.band +
      " " + (if (radio.on) "شغال" else "مقفول")
}
