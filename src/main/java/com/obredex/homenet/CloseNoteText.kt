/*
 * Builds the after-close message for GuestCloseNote from one row per GuestArm target. Each row's
 * state and age come from the supplied lookups.
 */
package com.obredex.homenet

// يجمّع رسالة "بعد التقفيل" لكل الشبكات: اللي اتقفلت حالتها "مقفولة" وعمرها 0،
// والباقي حالته وعمره من state و ageSec، والمؤقت من timerLeftSec.
object CloseNoteText {
    fun build(closed: List<String>,
              state: (String) -> String, ageSec: (String) -> Long, timerLeftSec: (String) -> Long): String {
        val rows = GuestArm.TARGETS.map { t ->
            val justClosed = t in closed
            GuestCloseNote.Row(
                if (t == "5g") "الـ5G" else "نيجما",
                if (justClosed) "مقفولة" else state(t),
                if (justClosed) 0L else ageSec(t),
                timerLeftSec(t))
        }
        return GuestCloseNote.afterClose(rows)
    }
}
