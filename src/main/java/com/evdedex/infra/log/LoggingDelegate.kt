/*
 * Output target for log calls, with one method per severity taking a tag, message and optional
 * exception; LPLog forwards to whichever delegate is set.
 */
package com.evdedex.infra.log

interface LoggingDelegate {
    fun v(tag: String, message: String, exception: Throwable?)
    fun d(tag: String, message: String, exception: Throwable?)
    fun i(tag: String, message: String, exception: Throwable?)
    fun w(tag: String, message: String, exception: Throwable?)
    fun e(tag: String, message: String, exception: Throwable?)
    fun wtf(tag: String, message: String, exception: Throwable?)
}
