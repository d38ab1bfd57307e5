package com.evdedex.infra.preferences

import android.content.Context

/**
 * `logs` is one in-memory set: the events last stored, of whichever brand that was.
 */
open class EventManagerPreferences : LogPreferences() {
    var logs: HashSet<String> = HashSet()

    companion object {
        private const val TAG = "EventManagerPreferences"
        private const val KEY_LOG_SERVICE_TYPE_EVENT_MANAGER = "log_service_type_event_manager"
    }

    /**
     * Must run before the other calls. Until then reads return null and writes are dropped.
     */
    fun init(applicationContext: Context) {
        this@EventManagerPreferences.initialize(applicationContext)
    }

    /**
     * Adds an event to the logs stored in EventManagerPreferences.
     * If the logs collection is empty, it will attempt to fetch the logs from SharedPreferences.
     * The event is then added to the logs collection and persisted back to SharedPreferences.
     *
     * @param event The event string that needs to be added to the logs collection.
     * @param brandId The brand ID associated with the events.
     */
    fun addEventToLogPreferences(event: String, brandId: String) {
        // Storage is read for this brand on every call, so events that another brand left in
        // memory are never written under this brand's key.
        val logsFromPref = getLogsFromPreferences(
            buildKey(
                brandId,
                KEY_LOG_SERVICE_TYPE_EVENT_MANAGER
            )
        )
        logs = if (logsFromPref.isNullOrEmpty()) HashSet() else HashSet(logsFromPref)
        logs.add(event)
        storeLogsInPreferences(
            buildKey(
                brandId,
                KEY_LOG_SERVICE_TYPE_EVENT_MANAGER
            ), logs
        )
    }

    /**
     * Returns the event manager logs stored for the given brand.
     */
    open fun fetchLogsFromPreferences(brandId: String): Set<String>? {
        return getLogsFromPreferences(
            buildKey(
                brandId,
                KEY_LOG_SERVICE_TYPE_EVENT_MANAGER
            )
        )
    }

    /**
     * Clears the in-memory logs and removes the sent logs from those stored for the given brand;
     * logs stored after the sent ones were read stay.
     */
    open fun clearLogsFromPreferences(brandId: String, sentLogs: Set<String>) {
        // Empties the in-memory set for all brands, not only this one.
        logs.clear()
        val key = buildKey(
            brandId,
            KEY_LOG_SERVICE_TYPE_EVENT_MANAGER
        )
        val left = getLogsFromPreferences(key).orEmpty() - sentLogs
        if (left.isEmpty()) removeLogsFromPreferences(key) else storeLogsInPreferences(key, HashSet(left))
    }
}
