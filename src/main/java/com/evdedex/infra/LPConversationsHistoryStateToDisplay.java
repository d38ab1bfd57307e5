package com.evdedex.infra;

/**
 * Which conversations the conversation screen shows: the open one, the closed ones, or all.
 */
public enum LPConversationsHistoryStateToDisplay {
    OPEN, CLOSE, ALL
}
