/*
 * Hands each SDK event to the host's callback, and drops it while none is set. The field is
 * volatile, and each method copies it to a local before the null check, so a concurrent
 * setCallback(null) between check and call can't cause a NullPointerException.
 */
package com.evdedex.messaging;

import com.evdedex.api.EvdeDexCallback;

/**
 * Hands the SDK's events on to the host app's callback, when it set one.
 */
public class EventsProxy implements EvdeDexCallback {

    private volatile EvdeDexCallback mCallback;

    public void setCallback(EvdeDexCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onAgentTyping(boolean isTyping) {
        EvdeDexCallback callback = mCallback;
        if (callback != null) {
            callback.onAgentTyping(isTyping);
        }
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        EvdeDexCallback callback = mCallback;
        if (callback != null) {
            callback.onConnectionChanged(isConnected);
        }
    }

    @Override
    public void onError(LpError error, String message) {
        EvdeDexCallback callback = mCallback;
        if (callback != null) {
            callback.onError(error, message);
        }
    }
}
