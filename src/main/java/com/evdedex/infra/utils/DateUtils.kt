/*
 * Calendar helpers using the default time zone and locale: one tells whether a timestamp falls on
 * yesterday's calendar day, the other formats a timestamp by pattern or by date style.
 */
package com.evdedex.infra.utils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {

    @JvmStatic
    fun isYesterday(timestamp: Long): Boolean {
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        val date = Calendar.getInstance().apply { timeInMillis = timestamp }
        // Year is compared as well as day of year, so that on 1 January yesterday is taken as the
        // last day of the previous year.
        return yesterday.get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
                yesterday.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * The date in the pattern format, or in the locale's date style when the pattern is empty.
     */
    @JvmStatic
    fun getFormattedDate(format: String?, dateStyle: Int, timestamp: Long): String {
        val dateFormat = if (format.isNullOrEmpty()) DateFormat.getDateInstance(dateStyle)
        else SimpleDateFormat(format, Locale.getDefault())
        return dateFormat.format(Date(timestamp))
    }
}
