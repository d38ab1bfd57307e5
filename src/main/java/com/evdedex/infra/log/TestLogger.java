/*
 * Logger that writes to the standard streams instead of the Android log. Each line is prefixed
 * with the level letter in brackets, and the tag argument is ignored. Verbose through warning go
 * to System.out, while error and wtf go to System.err. The overloads that take a Throwable print
 * the message, then the throwable's message on a new line, then the full stack trace on the same
 * stream.
 */
package com.evdedex.infra.log;

import android.support.annotation.NonNull;

public class TestLogger implements Logger {

    @Override
    public void v(@NonNull String tag, @NonNull String msg) {
        // The tag is not printed; LPMobileLog already puts the class tag into msg.
        System.out.println("[v]  " + msg);
    }

    @Override
    public void v(@NonNull String tag, @NonNull String msg, @NonNull Throwable t) {
        System.out.println("[v]  " + msg+"\n"+t.getMessage());
        // The trace goes to System.out, the same stream as the line above it, so the two stay
        // together.
        t.printStackTrace(System.out);
    }

    @Override
    public void d(@NonNull String tag, @NonNull String msg) {
        System.out.println("[d]  " + msg);
    }

    @Override
    public void d(@NonNull String tag, @NonNull String msg, @NonNull Throwable t) {
        System.out.println("[d]  " + msg+"\n"+t.getMessage());
        t.printStackTrace(System.out);
    }

    @Override
    public void i(@NonNull String tag, @NonNull String msg) {
        System.out.println("[i]  " + msg);
    }

    @Override
    public void i(@NonNull String tag, @NonNull String msg, @NonNull Throwable t) {
        System.out.println("[i]  " + msg+"\n"+t.getMessage());
        t.printStackTrace(System.out);
    }

    @Override
    public void w(@NonNull String tag, @NonNull String msg) {
        System.out.println("[w]  " + msg);
    }

    @Override
    public void w(@NonNull String tag, @NonNull String msg, @NonNull Throwable t) {
        System.out.println("[w]  " + msg+"\n"+t.getMessage());
        t.printStackTrace(System.out);
    }

    @Override
    public void e(@NonNull String tag, @NonNull String msg) {
        // Errors go to System.err, so on a shared console they can appear out of order with
        // System.out lines.
        System.err.println("[e]  " + msg);
    }

    @Override
    public void e(@NonNull String tag, @NonNull String msg, @NonNull Throwable t) {
        System.err.println("[e]  " + msg+"\n"+t.getMessage());
        t.printStackTrace(System.err);
    }

    @Override
    public void wtf(@NonNull String tag, @NonNull String msg) {
        // Same format as e, with a "[wtf]" prefix.
        System.err.println("[wtf]  " + msg);
    }

    @Override
    public void wtf(@NonNull String tag, @NonNull String msg, @NonNull Throwable t) {
        System.err.println("[wtf]  " + msg+"\n"+t.getMessage());
        t.printStackTrace(System.err);
    }
}
