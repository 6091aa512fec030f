/*
 * Arabic formatting of numbers, byte counts, durations, times and dates for the screens.
 * Times arrive as Unix seconds.
 */
package com.obredex.homenet

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Fmt {
    val AR: Locale = Locale("ar", "EG")

    fun num(n: Number): String = NumberFormat.getIntegerInstance(AR).format(n.toLong())

    fun bytes(b: Long): String {
        val units = arrayOf("بايت", "KB", "MB", "GB", "TB")
        var v = b.toDouble(); var i = 0
        while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
        val s = if (i == 0 || v >= 100) num(Math.round(v)) else String.format(AR, "%.1f", v)
        return "$s ${units[i]}"
    }

    fun duration(sec: Long): String {
        val s = if (sec < 0) 0 else sec
        return when {
            s < 60 -> "${num(s)} ثانية"
            s < 3600 -> "${num(s / 60)} دقيقة"
            s < 86400 -> "${num(s / 3600)} ساعة" + if (s % 3600 >= 60) " و${num(s % 3600 / 60)} دقيقة" else ""
            else -> "${num(s / 86400)} يوم" + if (s % 86400 >= 3600) " و${num(s % 86400 / 3600)} ساعة" else ""
        }
    }

    /** Date and time of a Unix-seconds value, or "-" when there is none. */
    fun time(sec: Long): String =
        if (sec <= 0) "-" else SimpleDateFormat("d MMM h:mm a", AR).format(Date(sec * 1000))

    fun dayMonth(sec: Long): String = SimpleDateFormat("EEEE d MMMM", AR).format(Date(sec * 1000))

    /** Time left until a Unix-seconds moment; "انتهى" once it has passed. */
    fun left(until: Long): String {
        val s = until - System.currentTimeMillis() / 1000
        return if (s <= 0) "انتهى" else "بعد ${duration(s)}"
    }

    /** Arabic counted noun: one, two, 3–10 (plural), 11 and up. */
    fun count(n: Long, one: String, two: String, few: String, many: String): String = when {
        n == 1L -> one
        n == 2L -> two
        n in 3..10 -> "${num(n)} $few"
        else -> "${num(n)} $many"
    }

    fun times(n: Long): String = count(n, "مرة", "مرتين", "مرات", "مرة")

    /** Bytes per second as a rate. */
    fun rate(bps: Long): String = bytes(bps) + "/ث"
}
