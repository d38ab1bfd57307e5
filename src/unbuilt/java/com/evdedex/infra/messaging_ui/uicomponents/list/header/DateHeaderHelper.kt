package com.evdedex.infra.messaging_ui.uicomponents.list.header

import android.content.Context

import com.evdedex.infra.utils.DateUtils
import com.evdedex.messaging.model.FullMessageRow
import com.evdedex.messaging.model.MessagingChatMessage

import java.lang.ref.WeakReference

/**
 * Tracks day headers in a list that grows at the top, so stored positions are shifted by each
 * growth in size.
 */
internal class DateHeaderHelper constructor(context: Context) {

    /**
     * Held weakly so the helper does not keep the Context alive; once it is gone, no new headers
     * are created.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)

    /**
     * Day timestamp of each header mapped to its last known position in the list.
     */
    private val _headersPositionsMap: HashMap<Long, Int> = HashMap()
    val headers: Map<Long, Int> get() = _headersPositionsMap

    /**
     * List size after the last pass, including any headers that pass added.
     */
    private var _knownListSize: Int = 0

    /**
     * Makes sure that each relevant message is preceded by a day header.
     *
     * The actual header addition/move goes through the provided callback - listener.
     */
    fun observeHeaderChanging(rows: List<FullMessageRow>, onDateHeaderChangedListener: OnDateHeaderChangedListener) {
        // Rows added since the last pass, e.g. 20 known and 25 now gives 5; stored positions are
        // shifted by this. A shrink gives a negative count.
        var deltaAdded = rows.size - _knownListSize

        // handle adding a new header if needed
        rows.firstOrNull()
            ?.takeIf { !it.isDateHeader() && it.messagingChatMessage.messageType != MessagingChatMessage.MessageType.LOADING && it.messagingChatMessage.messageType != MessagingChatMessage.MessageType.UNREAD_INDICATOR }
            ?.run {

                // A first row that is a real message needs its day header at position 0, above it.
                val currentTimeStamp = getAsDayTimestamp(getTimestamp())
                _headersPositionsMap[currentTimeStamp]?.let { position ->
                    if (position != 0) {
                        // the header moved from the middle to the top
                        onDateHeaderChangedListener.onDateHeaderMoved(
                            oldPosition = position + deltaAdded,
                            newPosition = 0
                        )
                        _headersPositionsMap[currentTimeStamp] = 0
                    }
                } ?: run {
                    // Without a Context no header can be built, so the pass ends here and
                    // _knownListSize stays unchanged.
                    val contextOrNull = contextRef.get()
                    headerOfTimeStamp(contextOrNull ?: return@observeHeaderChanging, currentTimeStamp)
                        ?.let { headerMessage ->
                            onDateHeaderChangedListener.onDateHeaderAdded(
                                position = 0,
                                messageRow = headerMessage
                            )

                            _headersPositionsMap[currentTimeStamp] = 0
                            // if we don't increase the delta, it will cause for some cases to think we need
                            // to re-order the items, when in fact only the p.o.v is different.
                            deltaAdded++
                        } ?: return@observeHeaderChanging
                }
            }
        // handle date moving if needed
        val totalAddedDatesHeaders = applyListChanges(deltaAdded, rows, onDateHeaderChangedListener)
        // update to keep track
        _knownListSize = rows.size + totalAddedDatesHeaders
    }

    /**
     * Only positions are forgotten; the next pass adds a fresh header for every day boundary it
     * sees.
     */
    fun clearDateHeaders() {
        _headersPositionsMap.clear()
    }

    private fun headerOfTimeStamp(context: Context, timeStamp: Long): FullMessageRow {
        return FullMessageRow.createDateHeader(timeStamp, context.getFormattedTimestamp(timeStamp))
    }

    private fun applyListChanges(
        deltaAdded: Int,
        rows: List<FullMessageRow>,
        onDateHeaderChangedListener: OnDateHeaderChangedListener
    ): Int {
        // Walking from the bottom up means an insertion at i only shifts rows that were already
        // visited.
        var totalAddedDatesHeaders = 0

        // index 0 is handled separately by observeHeaderChanging
        for (i in rows.lastIndex downTo 1) {
            val firstEntry = rows[i]
            val secondEntry = rows[i - 1]
            // A header belongs before row i only when its day differs from the day of the row
            // above it.
            if (firstEntry.isDateHeader() || firstEntry.isSentInTheSameDayAs(secondEntry)) {
                continue
            }
            val firstTimeStamp = getAsDayTimestamp(firstEntry.getTimestamp())
            // The expected spot is the stored position plus the rows added since, minus the
            // headers inserted earlier in this pass.
            _headersPositionsMap[firstTimeStamp]
                ?.also { position ->
                    if ((deltaAdded + position) - totalAddedDatesHeaders != i) { // this is when we need to re-order the messaging list
                        // we did not find the date-header at the point where we expect to see it.
                        onDateHeaderChangedListener.onDateHeaderMoved(
                            oldPosition = (deltaAdded + position),
                            newPosition = (i - totalAddedDatesHeaders)
                        )
                        _headersPositionsMap[firstTimeStamp] = i
                    }
                }
                ?: run {
                    // this is when we need to add a date-header to the list
                    contextRef.get()?.let { context ->
                        headerOfTimeStamp(context, firstTimeStamp)?.also { headerMessage ->
                            onDateHeaderChangedListener.onDateHeaderAdded(
                                position = i,
                                messageRow = headerMessage
                            )
                            _headersPositionsMap[firstTimeStamp] = i
                            // Counted so the caller includes these headers in _knownListSize and
                            // the next delta is not inflated by them.
                            totalAddedDatesHeaders++
                        }
                    }
                }
        }
        return totalAddedDatesHeaders
    }

    private fun FullMessageRow.isSentInTheSameDayAs(other: FullMessageRow): Boolean {
        val firstTimeStamp = getAsDayTimestamp(getTimestamp())
        val secondTimeStamp = getAsDayTimestamp(other.getTimestamp())
        return firstTimeStamp == secondTimeStamp
    }

    /**
     * Headers are keyed by this value, so two rows share a header exactly when it matches.
     */
    private fun getAsDayTimestamp(timeStamp: Long): Long {
        return DateUtils.getBeginningOfDayTime(timeStamp)
    }

    private fun FullMessageRow.getTimestamp(): Long {
        return messagingChatMessage.timeStamp
    }

    private fun FullMessageRow.isDateHeader(): Boolean {
        return this.messagingChatMessage.messageType == MessagingChatMessage.MessageType.DATE_HEADER
    }

    internal interface OnDateHeaderChangedListener {
        fun onDateHeaderRemoved(position: Int)
        fun onDateHeaderAdded(position: Int, messageRow: FullMessageRow)
        fun onDateHeaderMoved(oldPosition: Int, newPosition: Int)
    }
}
