/*
 * Checked exception for a rejected argument, with or without a message.
 */
package com.evdedex.infra;

public class BadArgumentException extends Exception {
    public BadArgumentException() {
    }

    public BadArgumentException(String message) {
        super(message);
    }
}
