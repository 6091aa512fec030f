/*
 * Holds the guest-network no-timer notice and its settings key as constants.
 */
package com.obredex.homenet

// نص بيوضّح إن شبكة الضيف مالهاش مؤقت.
object WeGuest {
    const val NO_TIMER =
        "مفيش مؤقت هنا: الشبكة بتتقفل بضغطة منك، مش لوحدها."
    // مفتاح إعداد الضيف.
    const val OPT = "we_guest_opt"
}
