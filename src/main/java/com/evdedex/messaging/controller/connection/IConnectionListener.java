/*
 * Callbacks that report connection progress: connecting, connected, disconnecting, disconnected,
 * token and user expiry, and errors for a conversation, with or without a task type.
 */
package com.evdedex.messaging.controller.connection;

import com.evdedex.messaging.LpError;
import com.evdedex.messaging.TaskType;

public interface IConnectionListener {

    void notifyError(TaskType taskType, LpError error, String conversationId);

    void notifyError(LpError error, String conversationId);

    void notifyStartConnecting();

    void notifyStartDisconnecting();

    void notifyDisconnected();

    void notifyConnected();

    void notifyTokenExpired();

    void notifyUserExpired();
}
