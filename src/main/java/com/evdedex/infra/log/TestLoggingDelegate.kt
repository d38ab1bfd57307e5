/*
 * Implements the delegate by printing each message after a bracketed level prefix: v, d, i and w
 * write to standard output, while e and wtf write to standard error. The tag argument is never
 * printed, so the tag is seen only if the message carries it, as LPLog's [[tag]] prefix does.
 */
package com.evdedex.infra.log

// Prints log lines to standard output and standard error
class TestLoggingDelegate : LoggingDelegate {

    override fun v(tag: String, message: String, exception: Throwable?) {
        if (null != exception) {
            // The exception's message goes on its own line, and the word null is printed if it has
            // none; the stack trace then follows on the same stream.
            println("[v]  $message\n${exception.message}")
            exception.printStackTrace(System.out)
        } else {
            println("[v]  $message")
        }
    }

    override fun d(tag: String, message: String, exception: Throwable?) {
        if (null != exception) {
            println("[d]  $message\n${exception.message}")
            exception.printStackTrace(System.out)
        } else {
            println("[d]  $message")
        }
    }

    override fun i(tag: String, message: String, exception: Throwable?) {
        if (null != exception) {
            println("[i]  $message\n${exception.message}")
            exception.printStackTrace(System.out)
        } else {
            println("[i]  $message")
        }
    }

    override fun w(tag: String, message: String, exception: Throwable?) {
        if (null != exception) {
            println("[w]  $message\n${exception.message}")
            exception.printStackTrace(System.out)
        } else {
            println("[w]  $message")
        }
    }

    override fun e(tag: String, message: String, exception: Throwable?) {
        if (null != exception) {
            // Both the message and the stack trace go to System.err, so they stay together on one
            // stream.
            System.err.println("[e]  $message\n${exception.message}")
            exception.printStackTrace(System.err)
        } else {
            System.err.println("[e]  $message")
        }
    }

    override fun wtf(tag: String, message: String, exception: Throwable?) {
        if (null != exception) {
            System.err.println("[wtf]  $message\n${exception.message}")
            exception.printStackTrace(System.err)
        } else {
            System.err.println("[wtf]  $message")
        }
    }
}
