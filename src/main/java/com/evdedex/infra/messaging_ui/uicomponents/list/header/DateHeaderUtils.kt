/*
 * Picks a day label for a millisecond timestamp: the today or yesterday string resource, otherwise
 * a date built by getFormattedDate from the lp_date_format pattern and DateFormat.SHORT.
 */
package com.evdedex.infra.messaging_ui.uicomponents.list.header

import android.content.Context
import android.text.format.DateUtils

import com.evdedex.infra.messaging_ui.R

import java.text.DateFormat

internal fun Context.getFormattedTimestamp(timestamp: Long): String {
    val context = this
    // Today is checked before yesterday, and only then the date format.
    val formattedDate = when {
        DateUtils.isToday(timestamp) -> context.resources.getString(R.string.lp_today)
        com.evdedex.infra.utils.DateUtils.isYesterday(timestamp) -> context.resources.getString(R.string.lp_yesterday)
        else -> {
            val format = context.resources.getString(R.string.lp_date_format)
            com.evdedex.infra.utils.DateUtils.getFormattedDate(format, DateFormat.SHORT, timestamp)
        }
    }
    return formattedDate
}
