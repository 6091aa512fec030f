/*
 * Builds the note shown after closing from one row per network. A row counts as current only when
 * its read is at most FRESH_SEC old. Current closed rows are skipped, and current open rows get a
 * warning plus timer text from leftText. Every other row is reported as unknown.
 */
package com.obredex.homenet

/**
 * ملاحظة بتتعرض بعد الإقفال عن الشبكات اللي لسه مفتوحة أو حالتها مش معروفة.
 */
object GuestCloseNote {

    data class Row(
        val name: String,
        /** "مفتوحة" أو "مقفولة" أو "مش معروفة" */
        val state: String,
        /** عمر آخر قراءة للحالة بالثواني */
        val readAgeSec: Long,
        /** الوقت الباقي على المؤقت المسجّل بالثواني — 0 لو مفيش */
        val timerLeftSec: Long,
    )

    /** أقصى عمر بالثواني لقراءة نعتبرها طازة. */
    const val FRESH_SEC = 120L

    /**
     * نص الملاحظة بعد الإقفال، أو فاضي لو مفيش حاجة تستاهل تتقال.
     */
    fun afterClose(rows: List<Row>): String {
        val parts = ArrayList<String>()
        for (r in rows) {
            // The range is inclusive, so 120 is fresh, while 121 or a negative age is not.
            val trusted = r.readAgeSec in 0..FRESH_SEC
            // الشبكة مقفولة بقراءة طازة — مفيش حاجة تتقال
            if (r.state == "مقفولة" && trusted) continue

            if (r.state == "مفتوحة" && trusted) {
                parts.add(
                    "شبكة ${r.name} لسه مفتوحة على الراوتر، وباسورد الكود القديم لسه بيشتغل عليها." +
                        (if (r.timerLeftSec > 0)
                            " وفيه مؤقت مسجّل بيفضل له ${leftText(r.timerLeftSec)} — الوركر بيحاول يقفلها لما يخلص."
                        else
                            " ومفيش مؤقت مسجّل عليها، فهي مش هتتقفل لوحدها.")
                )
            } else {
                // مش معروفة، أو آخر قراءة مش طازة
                parts.add(
                    "حالة شبكة ${r.name} مش معروفة دلوقتي — مش هأقول إنها مقفولة من غير قراءة."
                )
            }
        }
        // Each reported network gives one line; an empty list, or rows that are all current and
        // closed, gives an empty string.
        return parts.joinToString("\n")
    }

    /** فترة زي "30 دقيقة" أو "ساعتين و5 دقيقة" — لوصف المؤقت المسجّل. */
    fun leftText(sec: Long): String {
        if (sec <= 0) return ""
        if (sec < 60) return "أقل من دقيقة"
        if (sec < 3600) return "${sec / 60} دقيقة"
        val h = sec / 3600
        // Minutes left after the whole hours, with seconds dropped; for example, 7500 gives h 2
        // and m 5, so two hours and 5 minutes.
        val m = sec % 3600 / 60
        val hs = when (h) {
            1L -> "ساعة"
            2L -> "ساعتين"
            else -> "$h ساعات"
        }
        return if (m == 0L) hs else "$hs و$m دقيقة"
    }

    /**
     * These match the state literals that afterClose compares against.
     */
    const val OPEN = "مفتوحة"
    const val CLOSED = "مقفولة"
    const val UNKNOWN = "مش معروفة"
}
