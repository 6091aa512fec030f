/*
 * Joins a record's id, applied flag and end reason, separated by colons, into one key text.
 */
package com.obredex.homenet

/** Key text for one history record: id, applied state and end reason. */
internal class BindHistoryKey : (Guest.Rec) -> CharSequence {
    override fun invoke(rec: Guest.Rec): CharSequence = "${rec.id}:${rec.applied}:${rec.endReason}"
}
