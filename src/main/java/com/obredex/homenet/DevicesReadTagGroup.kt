/*
 * Returns the regex match's first capture group and throws if the pattern has none.
 */
package com.obredex.homenet

internal object DevicesReadTagGroup : (MatchResult) -> String {
  override fun invoke(match: MatchResult): String = match.groupValues[1]
}
