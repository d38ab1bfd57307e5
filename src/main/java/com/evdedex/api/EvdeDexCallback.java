package com.evdedex.api;

import com.evdedex.messaging.LpError;

/**
 * What the SDK tells the host app about a brand's conversation.
 */
public interface EvdeDexCallback {

    void onAgentTyping(boolean isTyping);

    void onConnectionChanged(boolean isConnected);

    void onError(LpError error, String message);
}
