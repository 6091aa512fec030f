/*
 * Sorts a sync message by its prefix into success, a neutral router reply, or failure with the
 * failure prefix stripped; an empty message becomes a note.
 */
package com.obredex.homenet

internal class SyncMessageCallback(private val syncA: Ui.Action) : (String) -> Unit {
    override fun invoke(msg: String) {
        if (msg.length > 0) {
            if (msg.startsWith("نجح")) syncA.ok(msg)
            else if (msg.startsWith("الراوتر رد بنجاح")) syncA.note(msg)
            else syncA.fail(msg.removePrefix("فشل: "))
        } else {
            syncA.note("خلصت من غير رسالة")
        }
    }
}
