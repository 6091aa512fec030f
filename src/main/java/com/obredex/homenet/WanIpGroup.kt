/*
 * Returns the first capture group of a regex match, throwing if the pattern has none.
 */
package com.obredex.homenet

internal object WanIpGroup : (MatchResult) -> String { override fun invoke(match: MatchResult): String = match.groupValues[1] }
