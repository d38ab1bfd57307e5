/*
 * Shows a date separator row in the message list, labeled by getFormattedTimestamp for the row's
 * timestamp and marked as an accessibility heading. A timestamp refresh reruns
 * updateContentDescription. shouldUpdateTimestamps allows refreshes only for today or yesterday
 * rows, when timestamps are enabled and not set to numeric-only.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder

import android.content.Context
import android.view.View
import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.messaging_ui.uicomponents.list.header.getFormattedTimestamp
import com.evdedex.infra.messaging_ui.utils.markAsAccessibilityHeading
import com.evdedex.infra.ui.view.adapter.viewholder.MiddleViewHolder
import com.evdedex.infra.utils.DateUtils
import java.util.concurrent.TimeUnit

class DateHeaderViewHolder(view: View): MiddleViewHolder(view) {

    override fun setContentDescription(message: String?) {
        itemView.contentDescription = message
        itemView.markAsAccessibilityHeading(true)
    }

    override fun applyColors() {
        // Do nothing
    }

    override fun getUpdateDelay(): Long {
        // Returns the time left until one day after the stored timestamp: a timestamp three hours
        // old gives twenty-one hours. A timestamp more than a day old gives a negative delay.
        return (DAY_IN_MILLIS + mTimeStamp) - System.currentTimeMillis()
    }

    override fun updateContentDescription() {
        val context: Context = itemView.context
        val formattedTimestamp = getFormattedTimestamp(context, mTimeStamp)
        // The shown label and the description get the same string, so the row's description
        // matches its visible text.
        messageTextView = formattedTimestamp
        contentDescription = formattedTimestamp
    }

    override fun onUpdateTimestampText() {
        updateContentDescription()
    }

    /**
     * Refresh only for today or yesterday labels, and never when numeric-only timestamps are
     * configured.
     */
    override fun shouldUpdateTimestamps(): Boolean {
        val isNumeric = Configuration.getBoolean(R.bool.message_status_numeric_timestamp_only)
        val supportedTimestampDate = DateUtils.isToday(mTimeStamp) || DateUtils.isYesterday(mTimeStamp)
        return isTimestampEnabled && !isNumeric && supportedTimestampDate
    }

    companion object {
        private val DAY_IN_MILLIS = TimeUnit.DAYS.toMillis(1)
    }
}
