/*
 * Formats a map entry as key=value form data, URL-encoding both key and value in UTF-8.
 */
package com.obredex.homenet

import java.net.URLEncoder

internal object AclWriteEntryEncoder : (Map.Entry<String, String>) -> CharSequence {
  override fun invoke(entry: Map.Entry<String, String>): CharSequence =
      URLEncoder.encode(entry.key, "UTF-8") + "=" +
          URLEncoder.encode(entry.value, "UTF-8")
}
