/*
 * Holds one log entry with its creation time and renders it as a single formatted line, followed
 * by the exception's stack trace when there is one.
 */
package com.evdedex.infra.log

import com.evdedex.infra.utils.ExceptionUtils
import java.text.SimpleDateFormat
import java.util.Locale

data class LogLine(val level: LogLevel, val tag: String, val message: String, val exception: Throwable? = null) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it, and a copy gets a fresh time.
     */
    val time: Long = System.currentTimeMillis()

    companion object {
        private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"
    }

    override fun toString(): String {
        val exceptionString: String = if (null != exception) ExceptionUtils.getStringStackTrace(exception) else ""
        // java.text formatting: Android's DateFormat has no milliseconds (it would print "SSS").
        val format = SimpleDateFormat(DATE_FORMAT, Locale.US)
        return format.format(time) + " [" + level.abbreviation + "] [" + tag + "] " + message + exceptionString
    }
}
