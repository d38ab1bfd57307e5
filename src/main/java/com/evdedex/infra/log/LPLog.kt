package com.evdedex.infra.log

import com.evdedex.infra.errors.ErrorCode

/**
 * Every call is recorded in the history whatever loggingLevel is; only forwarding to the delegate
 * is gated by the level.
 */
object LPLog {
    private const val TAG = "EvdeDex"
    /**
     * The history keeps the newest 100 lines, and the start marker takes one of those slots.
     */
    private const val MAX_LOG_HISTORY = 100
    private const val START_OF_LOGS = "== Start of EvdeDex Logs =="

    /**
     * Replaced through setLoggingDelegate; the history is kept whichever delegate is set.
     */
    private var loggingDelegate: LoggingDelegate = AndroidLoggingDelegate()
    private val history: LoggingQueue = LoggingQueue(MAX_LOG_HISTORY)

    /**
     * A line is forwarded when its level is at or below this one in LogLevel order. INFO forwards
     * ERROR, WARNING and INFO lines, and NONE forwards nothing.
     */
    var loggingLevel: LogLevel = LogLevel.INFO
    /**
     * Only affects mask(); log messages are never masked automatically.
     */
    var dataMaskingEnabled = true

    // Add the seed value as an indication to the reader where the logs start
    init {
        // The marker is evicted like any other line: after it plus 99 more lines the queue is
        // full, and the next line pushes it out.
        history.add(LogLine(LogLevel.INFO, TAG, START_OF_LOGS))
    }

    /**
     * You can create your own delegate to output as needed for your environment
     * @see LoggingDelegate
     */
    fun setLoggingDelegate(loggingDelegate: LoggingDelegate) {
        // Only later calls use the new delegate; lines already sent to the old one are not
        // replayed.
        this.loggingDelegate = loggingDelegate
    }

    /**
     * Verbose log method.
     * @param tag String, typically an Activity or Adapter name
     * @param message String, the description of the event
     */
    fun v(tag: String, message: String) {
        v(tag, message, null)
    }

    /**
     * Verbose log method.
     * @param tag String, typically an Activity or Adapter name
     * @param flowTag FlowTags, the flow involved in this event
     * @param message String, the description of the event
     */
    fun v(tag: String, flowTag: FlowTags, message: String) {
        // The flow tag is folded into the tag, so tag "A" with a flow whose apiName is "b" is
        // recorded as "A::b".
        v("$tag::${flowTag.apiName}", message, null)
    }

    /**
     * Verbose log method.
     * @param tag String, typically an Activity or Adapter name
     * @param flowTag FlowTags, the flow involved in this event
     * @param message String, the description of the event
     * @param exception Throwable, log the exception in addition to the message
     */
    fun v(tag: String, flowTag: FlowTags, message: String, exception: Throwable?) {
        v("$tag::${flowTag.apiName}", message, exception)
    }

    /**
     * Verbose log method.
     * @param tag String, typically an Activity or Adapter name
     * @param message String, the description of the event
     * @param exception Throwable, log the exception in addition to the message
     */
    fun v(tag: String, message: String, exception: Throwable?) {
        // The line is recorded before the level check, so snapshots can contain lines the delegate
        // never received. The delegate always gets the fixed TAG, with the caller's tag wrapped as
        // "[[tag]]  " (two spaces) in front of the message.
        history.add(LogLine(LogLevel.VERBOSE, tag, message, exception))
        if (LogLevel.VERBOSE <= loggingLevel) {
            loggingDelegate.v(TAG, "[[$tag]]  $message", exception)
        }
    }

    /**
     * Debug log method.
     * @param tag String, typically an Activity or Adapter name
     * @param message String, the description of the event
     */
    fun d(tag: String, message: String) {
        d(tag, message, null)
    }

    /**
     * Debug log method.
     * @param tag String, typically an Activity or Adapter name
     * @param flowTag FlowTags, the flow involved in this event
     * @param message String, the description of the event
     */
    fun d(tag: String, flowTag: FlowTags, message: String) {
        d("$tag::${flowTag.apiName}", message, null)
    }

    /**
     * Debug log method.
     * @param tag String, typically an Activity or Adapter name
     * @param flowTag FlowTags, the flow involved in this event
     * @param message String, the description of the event
     * @param exception Throwable, log the exception in addition to the message
     */
    fun d(tag: String, flowTag: FlowTags, message: String, exception: Throwable) {
        d("$tag::${flowTag.apiName}", message, exception)
    }

    /**
     * Debug log method.
     * @param tag String, typically an Activity or Adapter name
     * @param message String, the description of the event
     * @param exception Throwable, log the exception in addition to the message
     */
    fun d(tag: String, message: String, exception: Throwable?) {
        history.add(LogLine(LogLevel.DEBUG, tag, message, exception))
        if (LogLevel.DEBUG <= loggingLevel) {
            loggingDelegate.d(TAG, "[[$tag]]  $message", exception)
        }
    }

    /**
     * Info log method.
     * @param tag String, typically an Activity or Adapter name
     * @param message String, the description of the event
     */
    fun i(tag: String, message: String) {
        i(tag, message, null)
    }

    /**
     * Info log method.
     * @param tag String, typically an Activity or Adapter name
     * @param flowTag FlowTags, the flow involved in this event
     * @param message String, the description of the event
     */
    fun i(tag: String, flowTag: FlowTags, message: String) {
        i("$tag::${flowTag.apiName}", message, null)
    }

    /**
     * Info log method.
     * @param tag String, typically an Activity or Adapter name
     * @param flowTag FlowTags, the flow involved in this event
     * @param message String, the description of the event
     * @param exception Throwable, log the exception in addition to the message
     */
    fun i(tag: String, flowTag: FlowTags, message: String, exception: Throwable) {
        i("$tag::${flowTag.apiName}", message, exception)
    }

    /**
     * Info log method.
     * @param tag String, typically an Activity or Adapter name
     * @param message String, the description of the event
     * @param exception Throwable, log the exception in addition to the message
     */
    fun i(tag: String, message: String, exception: Throwable?) {
        history.add(LogLine(LogLevel.INFO, tag, message, exception))
        if (LogLevel.INFO <= loggingLevel) {
            loggingDelegate.i(TAG, "[[$tag]]  $message", exception)
        }
    }

    /**
     * Warning log method.
     * @param tag String, typically an Activity or Adapter name
     * @param message String, the description of the event
     */
    fun w(tag: String, message: String) {
        w(tag, message, null)
    }

    /**
     * Warning log method.
     * @param tag String, typically an Activity or Adapter name
     * @param flowTag FlowTags, the flow involved in this event
     * @param message String, the description of the event
     */
    fun w(tag: String, flowTag: FlowTags, message: String) {
        w("$tag::${flowTag.apiName}", message, null)
    }

    /**
     * Warning log method.
     * @param tag String, typically an Activity or Adapter name
     * @param flowTag FlowTags, the flow involved in this event
     * @param message String, the description of the event
     * @param exception Throwable, log the exception in addition to the message
     */
    fun w(tag: String, flowTag: FlowTags, message: String, exception: Throwable) {
        w("$tag::${flowTag.apiName}", message, exception)
    }

    /**
     * Warning log method.
     * @param tag String, typically an Activity or Adapter name
     * @param message String, the description of the event
     * @param exception Throwable, log the exception in addition to the message
     */
    fun w(tag: String, message: String, exception: Throwable?) {
        history.add(LogLine(LogLevel.WARNING, tag, message, exception))
        if (LogLevel.WARNING <= loggingLevel) {
            loggingDelegate.w(TAG, "[[$tag]]  $message", exception)
        }
    }

    /**
     * Error log method.
     * @param tag String, typically an Activity or Adapter name
     * @param errCode ErrorCode, the error as stated in the ErrorCode enum
     * @param message String, the description of the event
     */
    fun e(tag: String, errCode: ErrorCode, message: String) {
        e(tag, errCode, message, null)
    }

    /**
     * Error log method.
     * @param tag String, typically an Activity or Adapter name
     * @param flowTag FlowTags, the flow involved in this event
     * @param errCode ErrorCode, the error as stated in the ErrorCode enum
     * @param message String, the description of the event
     */
    fun e(tag: String, flowTag: FlowTags, errCode: ErrorCode, message: String) {
        e("$tag::${flowTag.apiName}", errCode, message, null)
    }

    /**
     * Error log method.
     * @param tag String, typically an Activity or Adapter name
     * @param flowTag FlowTags, the flow involved in this event
     * @param errCode ErrorCode, the error as stated in the ErrorCode enum
     * @param message String, the description of the event
     * @param exception Throwable, log the exception in addition to the message
     */
    fun e(tag: String, flowTag: FlowTags, errCode: ErrorCode, message: String, exception: Throwable) {
        e("$tag::${flowTag.apiName}", errCode, message, exception)
    }

    /**
     * Error log method.
     * @param tag String, typically an Activity or Adapter name
     * @param errCode ErrorCode, the error as stated in the ErrorCode enum
     * @param message String, the description of the event
     * @param exception Throwable, log the exception in addition to the message
     */
    fun e(tag: String, errCode: ErrorCode, message: String, exception: Throwable?) {
        // The error code's enum name is put in square brackets before the message, both in the
        // history and in the forwarded text.
        history.add(LogLine(LogLevel.ERROR, tag, "[${errCode.name}] $message", exception))
        if (LogLevel.ERROR <= loggingLevel) {
            loggingDelegate.e(TAG, "[[$tag]]  [${errCode.name}] $message", exception)
        }
    }

    /**
     * Personal data masking for strings. If {@link LPLog#dataMaskingEnabled} is set to true,
     * masks the string passed with asterisks.
     * @param pii Any, String to mask
     */
    fun mask(pii: Any?): String? {
        // Null stays null and "" stays "", so it is still visible whether a value was present. Any
        // other value becomes exactly eight asterisks, so its length is not revealed. With masking
        // off, the value's toString() is returned.
        return if (dataMaskingEnabled) {
            val inputString = pii?.toString()
            when {
                null == inputString -> null
                "" == inputString -> ""
                else -> "********"
            }
        } else pii?.toString()
    }

    /**
     * Returns lines at or below the given level. VERBOSE returns every line; NONE returns none,
     * and that includes the INFO start marker.
     */
    fun getLogSnapshot(level: LogLevel): List<LogLine> {
        return history.getLogSnapshot(level)
    }

    fun getLogSnapshotStrings(level: LogLevel): List<String> {
        return history.getLogSnapshotStrings(level)
    }

    fun getLogSnapshotStringBlock(level: LogLevel): String {
        return history.getLogSnapshotStringBlock(level)
    }

    fun clearHistory() {
        // Reseeding right after clearing leaves the marker as the only line, so a cleared history
        // is never empty.
        history.clear()
        // Add the seed value as an indication to the reader that the queue has been cleared
        history.add(LogLine(LogLevel.INFO, TAG, START_OF_LOGS))
    }
}
