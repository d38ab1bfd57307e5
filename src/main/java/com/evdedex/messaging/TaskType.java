package com.evdedex.messaging;

/**
 * The step of the connection flow that failed.
 */
public enum TaskType {
    CSDS, VERSION, INVALID_CERTIFICATE, IDP, OPEN_SOCKET
}
