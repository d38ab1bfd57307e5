package com.evdedex.messaging;

/**
 * Why a brand's connection failed.
 */
public enum LpError {
    CSDS, INVALID_SDK_VERSION, INVALID_CERTIFICATE, IDP, SOCKET
}
