/*
 * Decides whether to close the networks by checking, in order, that a timer is set, that it has
 * expired and that the phone is on home Wi-Fi. The first check that fails returns no closing,
 * together with its reason text.
 */
package com.obredex.homenet

/**
 * Pure timer decision: once the guest timer has run out and the phone is on home Wi-Fi,
 * whether ZTE and Ruijie should be closed.
 */
object GuestTimer {
    data class In(
        val nowSec: Long,
        val untilSec: Long,
        val onHomeWifi: Boolean,
        /** Whether closing Ruijie is available as well. */
        val ruijieCloseAvailable: Boolean = false,
    )
    data class Out(val zte: Boolean, val ruijie: Boolean, val why: String)

    /**
     * Example: untilSec 100, nowSec 120, on home Wi-Fi and Ruijie unavailable gives zte true and
     * ruijie false.
     */
    fun decide(i: In): Out {
        /**
         * An untilSec of zero or below means no timer is set.
         */
        if (i.untilSec <= 0) return Out(false, false, "مفيش مؤقت")
        if (i.nowSec < i.untilSec) return Out(false, false, "لسه فيه وقت")
        if (!i.onHomeWifi) return Out(false, false, "الموبايل مش على واي فاي البيت — القفل مؤجل")
        return Out(true, i.ruijieCloseAvailable, "الوقت خلص")
    }

    /** Custom timer bounds (minutes). */
    const val MIN_CUSTOM_MIN = 5
    const val MAX_CUSTOM_MIN = 720   // 12h
}
