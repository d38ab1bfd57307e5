package com.evdedex.infra.preferences

import android.content.Context
import android.content.SharedPreferences
import com.evdedex.infra.log.LPLog

open class LogPreferences {
    /**
     * Stays null until initialize runs, and every operation is a no-op until then.
     */
    private var preferences: SharedPreferences? = null

    companion object {
        private const val TAG = "LogPreferences"
        const val LP_LOG_SHARED_PREF_FILENAME = "lp_log_shared_pref"
    }

    /**
     * Initializes the SharedPreferences instance for log storage using the provided application context.
     * If preferences are already initialized, this method will do nothing.
     *
     * @param applicationContext The context of the application, used to access SharedPreferences.
     */
    fun initialize(applicationContext: Context) {
        // Only the first context takes effect; later calls do nothing.
        if (preferences == null) {
            LPLog.i(TAG, "Initializing log preferences....")
            preferences = applicationContext.getSharedPreferences(
                LP_LOG_SHARED_PREF_FILENAME,
                Context.MODE_PRIVATE
            )
        }
    }

    /**
     * Stores the provided logs in the SharedPreferences under the specified key.
     *
     * @param key The key under which the logs will be stored.
     * @param logs A HashSet containing the logs to be saved.
     */
    fun storeLogsInPreferences(key: String, logs: HashSet<String>) {
        LPLog.d(TAG, "Storing logs in preferences")
        // apply writes to disk asynchronously, but later reads through this instance see the new
        // value.
        preferences?.edit()?.putStringSet(key, logs)?.apply()
    }

    /**
     * Returns logs saved in preferences path
     * @param key
     */
    fun getLogsFromPreferences(key: String): Set<String>? {
        LPLog.d(TAG, "Return logs from preferences")
        // Returns null, not an empty set, when nothing is stored under the key.
        return preferences?.getStringSet(key, null)
    }

    /**
     * Removes logs saved in preferences path
     * @param key
     */
    fun removeLogsFromPreferences(key: String) {
        LPLog.d(TAG, "Clear logs from preferences for a key: {$key}")
        preferences?.edit()?.remove(key)?.apply()
    }

    fun buildKey(brandId: String, logServiceType: String): String {
        // The type comes first even though brandId is the first parameter. ("42",
        // "log_service_type_event_manager") gives "log_service_type_event_manager::42".
        return "$logServiceType::$brandId"
    }

    /**
     * clear all data from  path
     */
    fun clearAll() {
        com.evdedex.infra.log.LPLog.d(TAG, "Clear all logs from preferences")
        // Removes logs of every brand and service type stored in this file.
        preferences?.edit()?.clear()?.apply()
    }
}
