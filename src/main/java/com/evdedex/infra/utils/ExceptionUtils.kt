/*
 * Turns a throwable's stack trace, as printStackTrace writes it with any causes, into one String.
 */
package com.evdedex.infra.utils

import java.io.PrintWriter
import java.io.StringWriter

object ExceptionUtils {
    @JvmStatic
    fun getStringStackTrace(throwable: Throwable): String {
        val result = StringWriter()
        throwable.printStackTrace(PrintWriter(result))
        return result.toString()
    }
}
