package com.evdedex.infra;

/**
 * Which push messages the device stops getting on logout: none, all, or the agents' only.
 */
public enum PushUnregisterType {
    NONE, ALL, AGENT
}
