/*
 * Formats the notice shown when off home Wi-Fi, giving the last saved home reading and how old it
 * is.
 */
package com.obredex.homenet

// نصوص بتوضّح إن القراءة مش حيّة من برّه واي فاي البيت، وعمر آخر قراءة.
object WeStale {
    const val OLD_SEC = 6L * 3600         // ست ساعات أو أكتر: القراءة قديمة
    const val OUTSIDE_PRESS =
        "مش هقرا من برّه البيت: المسار العام مقفول بالتصميم. اللي فوق هو آخر قراءة من البيت."

    /**
     * Units round down, so 7,199 seconds gives 1 hour. Negative input falls into the seconds
     * branch.
     */
    fun ago(sec: Long): String = when {
        sec < 60 -> "من ثواني"
        sec < 3600 -> "من ${sec / 60} دقيقة"
        sec < 86400 -> "من ${sec / 3600} ساعة"
        else -> "من ${sec / 86400} يوم"
    }

    // السطر اللي بيوضّح آخر قراءة من البيت وعمرها لما تكون برّه واي فاي البيت؛
    // فاضي لو انت على الواي فاي.
    fun line(onWifi: Boolean, lastAt: Long, lastState: String, now: Long): String {
        if (onWifi) return ""
        return if (lastAt > 0 && lastState.isNotBlank()) {
            // A clock behind lastAt would give a negative age, so it is clamped to zero. An age of
            // six hours or more adds the stale tag.
            val age = (now - lastAt).coerceAtLeast(0)
            val old = if (age >= OLD_SEC) " — وقديمة" else ""
            "آخر قراءة من البيت: $lastState\n${ago(age)}$old — مش حيّة. القراءة الحيّة بتحصل وانت على واي فاي البيت."
        } else {
            "من برّه البيت مفيش قراءة محفوظة من الشبكة. القراءة الحيّة بتحصل وانت على واي فاي البيت."
        }
    }
}
