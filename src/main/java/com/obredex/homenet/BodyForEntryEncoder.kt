/*
 * Builds key=value with only the value URL-encoded in UTF-8, so keys pass through unchanged.
 */
package com.obredex.homenet

import java.net.URLEncoder

internal object BodyForEntryEncoder : (Map.Entry<String, String>) -> CharSequence {
  override fun invoke(entry: Map.Entry<String, String>): CharSequence =
      entry.key + "=" + URLEncoder.encode(entry.value, "UTF-8")
}
