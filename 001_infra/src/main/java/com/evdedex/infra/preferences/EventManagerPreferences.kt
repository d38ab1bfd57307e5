package com.evdedex.infra.preferences

import android.content.Context

/**
 * `logs` is one in-memory set shared by all brands.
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
        // Storage is read only when the in-memory set is empty. Otherwise the current set,
        // whatever brand it came from, is written under this brand's key.
        if (logs.isEmpty()) {
            val logsFromPref = getLogsFromPreferences(
                buildKey(
                    brandId,
                    KEY_LOG_SERVICE_TYPE_EVENT_MANAGER
                )
            )
            if (!logsFromPref.isNullOrEmpty()) {
                logs = HashSet(logsFromPref)
            }
        }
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
     * Clears the in-memory logs and removes the stored event manager logs for the given brand.
     */
    open fun clearLogsFromPreferences(brandId: String) {
        // Empties the in-memory set for all brands, not only this one.
        logs.clear()
        removeLogsFromPreferences(
            buildKey(
                brandId,
                KEY_LOG_SERVICE_TYPE_EVENT_MANAGER
            )
        )
    }
}
