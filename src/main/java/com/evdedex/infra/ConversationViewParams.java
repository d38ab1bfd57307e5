/*
 * Carries the host's choice of conversations to show (open, closed or all) into the SDK; the value
 * is fixed at construction and may be null.
 */
package com.evdedex.infra;

/**
 * How the host wants the conversation shown.
 */
public class ConversationViewParams {

    private final LPConversationsHistoryStateToDisplay mHistoryConversationsStateToDisplay;

    public ConversationViewParams(LPConversationsHistoryStateToDisplay historyConversationsStateToDisplay) {
        mHistoryConversationsStateToDisplay = historyConversationsStateToDisplay;
    }

    public LPConversationsHistoryStateToDisplay getHistoryConversationsStateToDisplay() {
        return mHistoryConversationsStateToDisplay;
    }
}
