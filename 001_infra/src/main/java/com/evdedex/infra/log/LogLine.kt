package com.evdedex.infra.log

import android.text.format.DateFormat
import com.evdedex.infra.utils.ExceptionUtils
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * time is declared in the body, so equals, hashCode and copy ignore it.
 */
data class LogLine(val level: LogLevel, val tag: String, val message: String, val exception: Throwable? = null) {
    /**
     * Taken at construction, so it is the time the event was logged, not the time it is formatted.
     */
    val time: Long = System.currentTimeMillis()

    companion object {
        private const val DATE_FORMAT = "yyyy-MM-dd kk:mm:ss.SSS"
    }

    override fun toString(): String {
        // The stack trace is appended directly after the message, with no separator added here.
        val exceptionString: String = if (null != exception) ExceptionUtils.getStringStackTrace(exception) else ""
        val timeString: CharSequence
        try {
            timeString = DateFormat.format(DATE_FORMAT, time)
        } catch (e: NoClassDefFoundError) {
            // Falls back to java.text formatting when the Android class is not available
            val format = SimpleDateFormat(DATE_FORMAT, Locale.US)
            // Locale.US keeps the digits and format fixed regardless of the device locale.
            return format.format(time) + " [" + level.abbreviation + "] [" + tag + "] " + message + exceptionString
        }
        return "$timeString [${level.abbreviation}] [$tag] $message$exceptionString"
    }
}
