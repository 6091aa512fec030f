/*
 * Breaks epoch-second intervals into pieces per calendar day. split walks from the start, finds
 * each next local midnight with a Calendar in the given zone, and labels each piece with key's
 * date string.
 */
package com.obredex.homenet

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Splits an interval at midnight boundaries into per-day chunks. */
object DaySplit {

    /** "yyyy-MM-dd" for an epoch-second timestamp in the given timezone. */
    fun key(ts: Long, tz: TimeZone = TimeZone.getDefault()): String {
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        f.timeZone = tz
        // Timestamps are epoch seconds, so they are scaled to milliseconds for Date.
        return f.format(Date(ts * 1000L))
    }

    /** Split [from,to) into (day_key, seconds) chunks breaking at each midnight. */
    fun split(from: Long, to: Long, tz: TimeZone = TimeZone.getDefault()): List<Pair<String, Long>> {
        // An empty or reversed interval yields no chunks.
        if (to <= from) return emptyList()
        val out = ArrayList<Pair<String, Long>>()
        var cur = from
        while (cur < to) {
            val cal = Calendar.getInstance(tz)
            cal.timeInMillis = cur * 1000L
            // move to the start of the next day
            cal.add(Calendar.DAY_OF_YEAR, 1)
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val nextMidnight = cal.timeInMillis / 1000L
            // A chunk ends at the next midnight unless that midnight lies past to; e.g. 23:00 to
            // 01:00 the next day gives (day one, 3600) then (day two, 3600).
            val end = if (nextMidnight in (cur + 1)..to) nextMidnight else to
            out.add(key(cur, tz) to (end - cur))
            cur = end
        }
        return out
    }
}
