package com.evdedex.infra.eventmanager

/**
 * The SDK events reported to the Event Manager; eventName is the record's eventType.
 */
enum class Event(val eventName: String) {
    CONVERSATION("conversation")
}
