/*
 * Formats local dates for display: day strings counted back from today, today's midnight, short
 * axis labels and relative-day labels. All of them use the device's default locale and time zone
 * through Calendar and SimpleDateFormat.
 */
package com.velnozo.dolphindict.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object DateUtils {
    private const val DAY = 24 * 60 * 60 * 1000L

    private fun dayText(daysAgo: Int): String {
        val calendar = Calendar.getInstance()
        // Calendar.add rolls across month and year ends, so one day before the 1st is the previous
        // month's last day.
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo)
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.time)
    }

    fun getToday(): String = dayText(0)

    fun getYesterday(): String = dayText(1)

    fun getDayBeforeYesterday(): String = dayText(2)

    /** Today's local midnight in epoch milliseconds. */
    fun getTodayStartMillis(): Long {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /** "MM-dd", a chart axis label. */
    fun formatShortDate(time: Long): String = SimpleDateFormat("MM-dd", Locale.getDefault()).format(time)

    /** 今天 / 昨天 / 前天 / n天前 for the last month, else yyyy-MM-dd. */
    fun formatRelativeTime(time: Long): String {
        // Rounds up the whole days from time to today's midnight. A time later than midnight today
        // gives 0 or less; one hour before midnight gives (1h + DAY - 1) / DAY = 1.
        val days = ((getTodayStartMillis() - time + DAY - 1) / DAY).toInt()
        return when {
            days <= 0 -> "今天"
            days == 1 -> "昨天"
            days == 2 -> "前天"
            days < 30 -> "${days}天前"
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(time)
        }
    }
}
