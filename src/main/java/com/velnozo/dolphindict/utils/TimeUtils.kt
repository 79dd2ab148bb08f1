/*
 * Date and time helpers that turn milliseconds into whole minutes, turn a timestamp into a
 * relative day label or a date string, and list each day between two dates.
 */
package com.velnozo.dolphindict.utils

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class TimeUtils {
    companion object {
        /**
         * Whole minutes: 150000 ms gives 150 s and returns "2".
         * Under a minute returns "1", and under a second returns "0".
         */
        fun formatMinutes(millis: Long): String {
            val seconds = millis / 1000
            val minutes = seconds / 60
            val restSeconds = seconds % 60
            // The result is truncated, not rounded: 119999 ms gives 119 s and returns "1".
            if (minutes < 1) {
                if (restSeconds < 1) {
                    return 0.toString()
                }
                return 1.toString()
            }
            return minutes.toString()
        }

        /**
         * Formats the timestamp as yyyy-MM-dd in the default time zone and compares that string
         * with the ones DateUtils returns for the last three days. Any other day returns the plain
         * date string.
         */
        fun formatDate(l: Long): String {
            val df = SimpleDateFormat("yyyy-MM-dd")
            if (DateUtils.getToday() == df.format(l)) {
                return "今天"
            }
            if (DateUtils.getYesterday() == df.format(l)) {
                return "昨天"
            }
            if (DateUtils.getDayBeforeYesterday() == df.format(l)) {
                return "前天"
            }
            return df.format(l)
        }

        /**
         * Mutates both arguments: dBegin is set to 00:00:00 and dEnd to 23:59:59, so both end days
         * are included. For example, Jan 1 10:00 to Jan 3 08:00 yields Jan 1, 2 and 3 at midnight.
         * If dBegin is after dEnd, the list is empty.
         */
        fun listDatesBetween(dBegin: Date, dEnd: Date): List<Date> {
            dBegin.hours = 0
            dBegin.minutes = 0
            dBegin.seconds = 0
            dEnd.hours = 23
            dEnd.minutes = 59
            dEnd.seconds = 59
            val lDate: MutableList<Date> = ArrayList()
            val calBegin = Calendar.getInstance()
            // 使用给定的 Date 设置此 Calendar 的时间
            calBegin.time = dBegin
            val calEnd = Calendar.getInstance()
            // 使用给定的 Date 设置此 Calendar 的时间
            calEnd.time = dEnd
            // 测试此日期是否在指定日期之后
            while (dEnd.after(calBegin.time)) {
                // Calendar.getTime returns a new Date on each call, so the list entries stay
                // distinct as calBegin advances.
                lDate.add(calBegin.time)
                // 根据日历的规则，为给定的日历字段添加或减去指定的时间量
                calBegin.add(Calendar.DAY_OF_MONTH, 1)
            }
            return lDate
        }
    }
}
