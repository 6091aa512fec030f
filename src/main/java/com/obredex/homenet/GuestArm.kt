/*
 * Decides from values the caller passes in whether a guest timer should be armed and on which
 * networks. minutes turns picker input into a limit or null, plan combines a limit, a session id
 * and the networks' before and after states into a Plan, and cancelTargets narrows closed SSIDs to
 * the fixed target list.
 */
package com.obredex.homenet

/**
 * Decides when a guest timer is armed and which networks it applies to.
 *
 * Everything in here is a pure function of values the caller already has.
 */
object GuestArm {

    /** The state text that counts as closed. */
    const val CLOSED = "مقفولة"

    /** The SSIDs the guest timer applies to. */
    val TARGETS = listOf("negma", "5g")

    /**
     * The given closed SSIDs that are targets, without duplicates.
     */
    fun cancelTargets(closed: List<String>): List<String> =
        closed.filter { it in TARGETS }.distinct()

    /**
     * Minutes for the picker: 0 for no limit, otherwise the preset or the
     * custom field if it lies within 5–720, or null when it does not or the
     * custom text is blank or non-numeric. null is not 0: 0 means no limit,
     * and a mistyped limit must never become 'stay open'.
     */
    fun minutes(preset: Int, custom: String): Int? =
        if (preset == 0) 0
        else if (preset > 0) preset.takeIf { it in GuestTimer.MIN_CUSTOM_MIN..GuestTimer.MAX_CUSTOM_MIN }
        else custom.trim().toIntOrNull()?.takeIf { it in GuestTimer.MIN_CUSTOM_MIN..GuestTimer.MAX_CUSTOM_MIN }

    /**
     * When arm is false, targets is always empty and why names the first check that failed.
     */
    data class Plan(val arm: Boolean, val targets: List<String>, val why: String)

    /** @param before the state of each SSID before the change.
     *  @param opened the nets open now. */
    fun plan(
        minutes: Int,
        sid: String,
        before: Map<String, String>,
        opened: List<String>,
    ): Plan {
        /**
         * The checks run in order: no limit, then no session id, then nothing newly opened.
         */
        if (minutes <= 0) return Plan(false, emptyList(), "no timer")
        if (sid.isEmpty()) return Plan(false, emptyList(), "no session id")

        // Only nets that were closed before count as newly opened.
        val new = opened.filter { before[it] == CLOSED }.distinct()
        /**
         * For example, before {negma: CLOSED} and opened [negma, 5g, negma] gives [negma]; 5g is
         * missing from before, so it does not count.
         */
        if (new.isEmpty()) return Plan(false, emptyList(), "nothing newly opened")
        return Plan(true, new, "arm")
    }

}
