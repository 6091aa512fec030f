/*
 * Decides when a router read has waited too long and builds the notice shown then.
 */
package com.obredex.homenet

object ReadWatchdog {

    // Default number of seconds to wait for a router read before reporting no response.
    const val LIMIT_SEC = 12L

    /**
     * The check is inclusive, so exactly 12 elapsed seconds already counts as expired.
     */
    fun expired(elapsedSec: Long, limitSec: Long = LIMIT_SEC): Boolean = elapsedSec >= limitSec

    fun line(what: String, sec: Long = LIMIT_SEC): String =
        what + " ما ردّش على القراءة في " + sec + " ثانية. ده مش معناه إنه واقع — معناه إن الرد ما وصلش. اتأكد إنك على واي فاي البيت وجرّب تاني."
}
