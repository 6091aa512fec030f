/*
 * Turns a thresholds save result into a note; on success the rule counts as active only when both
 * values are positive, so 3 and 0 reads as stopped.
 */
package com.obredex.homenet

internal class ThresholdSaveCallback(
    private val a: Ui.Action,
    private val f: Int,
    private val m: Int
) : (Net.Res) -> Unit {
    override fun invoke(res: Net.Res) {
        if (res.ok) {
            a.note(if (f > 0 && m > 0) "القاعدة شغالة" else "القاعدة متوقفة")
        } else {
            a.note("مش قادر أحفظ: " + res.err())
        }
    }
}
