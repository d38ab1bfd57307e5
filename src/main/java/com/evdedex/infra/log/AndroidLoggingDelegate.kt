/*
 * Forwards each LoggingDelegate level to the android.util.Log method of the same name, passing the
 * optional exception through unchanged.
 */
package com.evdedex.infra.log

import android.util.Log

/**
 * LPLog's default output: android.util.Log.
 */
class AndroidLoggingDelegate : LoggingDelegate {
    override fun v(tag: String, message: String, exception: Throwable?) {
        // Log accepts a null exception, and in that case it writes the message with an empty stack
        // trace.
        Log.v(tag, message, exception)
    }

    override fun d(tag: String, message: String, exception: Throwable?) {
        Log.d(tag, message, exception)
    }

    override fun i(tag: String, message: String, exception: Throwable?) {
        Log.i(tag, message, exception)
    }

    override fun w(tag: String, message: String, exception: Throwable?) {
        Log.w(tag, message, exception)
    }

    override fun e(tag: String, message: String, exception: Throwable?) {
        Log.e(tag, message, exception)
    }

    override fun wtf(tag: String, message: String, exception: Throwable?) {
        Log.wtf(tag, message, exception)
    }
}
