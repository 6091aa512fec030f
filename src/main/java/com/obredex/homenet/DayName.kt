/*
 * Maps a day index to its name, or an empty string when the index is out of range.
 */
package com.obredex.homenet

internal class DayName(private val names: Array<String>) : (Int) -> CharSequence {
    override fun invoke(d: Int): CharSequence = if (d in names.indices) names[d] else ""
}

/** Index 0 is Sunday, as the schedule rules' day numbers. */
internal val DAY_NAMES = DayName(arrayOf("الأحد", "الاتنين", "التلات", "الأربع", "الخميس", "الجمعة", "السبت"))
