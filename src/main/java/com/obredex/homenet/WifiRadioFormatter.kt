/*
 * Writes id RadioStatus=1 or =0 for each radio, taken from the constructor flag rather than
 * radio.on.
 */
package com.obredex.homenet

internal class WifiRadioFormatter(private val on: Boolean) : (ZteClient.Radio) -> CharSequence {
  override fun invoke(radio: ZteClient.Radio): CharSequence = radio.id + " RadioStatus=" + (if (on) 1 else 0)
}
