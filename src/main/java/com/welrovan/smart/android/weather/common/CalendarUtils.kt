/*
 * Turns Unix timestamps in seconds into display strings and answers whether a timestamp falls
 * today, tomorrow, yesterday, or in the current or previous hour. Methods taking timezoneOffset
 * (seconds east of UTC) format through a fixed-offset SimpleTimeZone, so the text follows that
 * clock. The rest, and every day and hour check, read the device default zone. No state is shared;
 * each call builds its own Calendar and formatter.
 */
package com.welrovan.smart.android.weather.common

import android.content.Context
import com.welrovan.smart.android.weather.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

object CalendarUtils {


    /**
     * Returns H:mm in the offset zone, with the hour unpadded and the minute padded by hand. For
     * example, seconds 0 with offset 19800 returns 5:30, and seconds 60 with offset 0 returns
     * 0:01.
     */
    fun getTime(seconds: Long, timezoneOffset: Int): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = seconds * 1000L
        calendar.timeZone = SimpleTimeZone(timezoneOffset * 1000, "UTC")
        val minute = calendar[Calendar.MINUTE]

        return calendar[Calendar.HOUR_OF_DAY].toString() + ":" + if (minute < 10) "0$minute" else minute.toString()
    }

    /**
     * The calendar only carries the instant; the formatter's zone decides the printed day and
     * 24-hour time, such as 5 Mar, 14:07.
     */
    fun getFullTime(sec: Long, timezoneOffset: Int): String {
        val locale = Locale.getDefault()
        val calendar = Calendar.getInstance(locale)
        calendar.timeInMillis = sec * 1000
        val format = SimpleDateFormat("d MMM, HH:mm", locale)
        format.timeZone = SimpleTimeZone(timezoneOffset * 1000, "UTC")
        return format.format(calendar.time)
    }

    /**
     * Formats the present moment, not a given timestamp, on the offset clock, and the pattern
     * leaves a trailing space in the output.
     */
    fun getFullTime(timezoneOffset: Int): String {
        val locale = Locale.getDefault()
        val calendar = Calendar.getInstance(locale)
        val format = SimpleDateFormat("hh:mm a, EEE d MMM ", locale)
        format.timeZone = SimpleTimeZone(timezoneOffset * 1000, "UTC")
        return format.format(calendar.time)
    }


    /**
     * True only when sec lies on today's date and its hour of day matches now, both read in the
     * device zone rather than any location offset.
     */
    fun isCurrentHr(sec: Long): Boolean {
        var isCurrentHr = false
        if (isToday(sec)) {
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.timeInMillis = sec * 1000L
            val c = Calendar.getInstance(Locale.getDefault())

            val hr1 = c[Calendar.HOUR_OF_DAY]
            val hr2 = calendar[Calendar.HOUR_OF_DAY]
            isCurrentHr = hr1 == hr2
        }
        return isCurrentHr
    }

    /**
     * Compares only the hour of day with now minus one hour, with no date check. At 00:15, any
     * timestamp whose device-zone hour is 23, on any day, returns true.
     */
    fun isPrevHour(sec: Long): Boolean {
        val calendar = Calendar.getInstance(Locale.getDefault())
        calendar.add(Calendar.HOUR, -1)
        val c = Calendar.getInstance(Locale.getDefault())
        c.timeInMillis = sec * 1000L
        val hr1 = c[Calendar.HOUR_OF_DAY]
        val hr2 = calendar[Calendar.HOUR_OF_DAY]
        return hr1 == hr2
    }

    /**
     * getOffset is in milliseconds and includes daylight saving at the current instant, so +5h30
     * gives 19800000 / 1000 = 19800 to compare with timezoneOffset.
     */
    fun isSameTimeZone(timezoneOffset: Int): Boolean {
        return timezoneOffset == TimeZone.getDefault()
            .getOffset(System.currentTimeMillis()) / 1000
    }

    fun getTimeHr(sec: Long, timezoneOffset: Int, locale: Locale = Locale.getDefault()): String {
        val calendar = Calendar.getInstance(locale)
        calendar.timeInMillis = sec * 1000

        val format = SimpleDateFormat("hh:mm a", locale)
        format.timeZone = SimpleTimeZone(timezoneOffset * 1000, "UTC")
        return format.format(calendar.time).uppercase(locale)

    }

    fun getFormattedDate(sec: Long, locale: Locale = Locale.getDefault()): String {
        val calendar = Calendar.getInstance(locale)
        calendar.timeInMillis = sec * 1000

        return SimpleDateFormat("EEEE, MMM d", locale).format(calendar.time)
    }

    fun getShortDate(sec: Long, timezoneOffset: Int, locale: Locale = Locale.getDefault()): String {
        var date: String
        // Today is tested before Tomorrow, both in the device zone, while the fallback date below
        // uses the offset zone, so the label and the printed date can follow different clocks.
        date = if (isToday(sec)) {
            "Today"
        } else if (isTomorrow(sec)) {
            "Tomorrow"
        } else {
            val calendar = Calendar.getInstance(locale)
            calendar.timeInMillis = sec * 1000

            val format = SimpleDateFormat("d MMM", locale)
            format.timeZone = SimpleTimeZone(timezoneOffset * 1000, "UTC")
            format.format(calendar.time)
        }
        return date
    }

    /**
     * Makes the same choice as the overload above, but the labels come from string resources
     * instead of fixed English text.
     */
    fun getShortDate(context: Context, sec: Long, timezoneOffset: Int, locale: Locale = Locale.getDefault()): String {
        var date: String
        date = if (isToday(sec)) {
            context.getString(R.string.today)
        } else if (isTomorrow(sec)) {
            context.getString(R.string.tomorrow)
        } else {
            val calendar = Calendar.getInstance(locale)
            calendar.timeInMillis = sec * 1000

            val format = SimpleDateFormat("d MMM", locale)
            format.timeZone = SimpleTimeZone(timezoneOffset * 1000, "UTC")
            format.format(calendar.time)
        }
        return date
    }
    fun getShortDayOfWeek(sec: Long, timezoneOffset: Int, locale: Locale = Locale.getDefault()): String {
        val calendar = Calendar.getInstance(locale)
        calendar.timeInMillis = sec * 1000

        val format = SimpleDateFormat("EEEE", locale)
        format.timeZone = SimpleTimeZone(timezoneOffset * 1000, "UTC")
        return format.format(calendar.time)
    }


    fun getNumericDate(sec: Long, locale: Locale = Locale.getDefault()): String {
        val calendar = Calendar.getInstance(locale)
        calendar.timeInMillis = sec * 1000

        // d/MM leaves the day unpadded and pads the month, so 5 March gives 5/03; no zone is set,
        // so the device zone applies.
        return SimpleDateFormat("d/MM", locale).format(calendar.time)
    }

    fun getFormattedHour(sec: Long, locale: Locale = Locale.getDefault()): String {
        val date = Date(sec * 1000)
        // Uses the locale's SHORT time style in the device zone, so the 12- or 24-hour form
        // follows the locale.
        return DateFormat.getTimeInstance(
            DateFormat.SHORT,
            locale
        ).format(date)
    }

    /**
     * Matching YEAR and DAY_OF_YEAR together stops the same day number in another year from
     * counting as today.
     */
    fun isToday(sec: Long, locale: Locale = Locale.getDefault()): Boolean {
        val c = Calendar.getInstance(locale)
        val calendar = Calendar.getInstance(locale)
        calendar.timeInMillis = sec * 1000

        val yr1 = c[Calendar.YEAR]
        val yr2 = calendar[Calendar.YEAR]
        val day1 = c[Calendar.DAY_OF_YEAR]
        val day2 = calendar[Calendar.DAY_OF_YEAR]
        return yr1 == yr2 && day1 == day2
    }

    fun isTomorrow(sec: Long, locale: Locale = Locale.getDefault()): Boolean {
        val c = Calendar.getInstance(locale)
        // add rolls the year over, so on 31 December the target becomes 1 January of the next year
        // and the YEAR check still matches.
        c.add(Calendar.DAY_OF_YEAR, 1)
        val calendar = Calendar.getInstance(locale)
        calendar.timeInMillis = sec * 1000

        val yr1 = c[Calendar.YEAR]
        val yr2 = calendar[Calendar.YEAR]
        val day1 = c[Calendar.DAY_OF_YEAR]
        val day2 = calendar[Calendar.DAY_OF_YEAR]
        return yr1 == yr2 && day1 == day2
    }

    fun isYesterday(sec: Long, locale: Locale = Locale.getDefault()): Boolean {
        val c = Calendar.getInstance(locale)
        c.add(Calendar.DAY_OF_YEAR, -1)
        val calendar = Calendar.getInstance(locale)
        calendar.timeInMillis = sec * 1000

        val yr1 = c[Calendar.YEAR]
        val yr2 = calendar[Calendar.YEAR]
        val day1 = c[Calendar.DAY_OF_YEAR]
        val day2 = calendar[Calendar.DAY_OF_YEAR]
        return yr1 == yr2 && day1 == day2
    }
}
