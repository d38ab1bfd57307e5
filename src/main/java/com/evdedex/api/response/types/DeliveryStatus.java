package com.evdedex.api.response.types;

/**
 * How far a message got; stored as the ordinal in the messages table.
 */
public enum DeliveryStatus {
    SENT, ACCEPT, READ, ACTION
}
