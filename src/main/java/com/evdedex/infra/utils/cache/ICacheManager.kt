/*
 * Declares the cache contract: values are stored and read by string key, each read passes its own
 * time-to-live for freshness, and one call empties every entry.
 */
package com.evdedex.infra.utils.cache

interface ICacheManager {
    /**
     * Retrieves a value from the cache for the given key.
     *
     * @param key The key to retrieve the value for.
     * @param ttlMinutes The time-to-live for the cache entry in minutes.
     * @return The cached value or null if not found or expired.
     */
    fun get(key: String, ttlMinutes: Long): String?

    /**
     * Puts a value into the cache for the given key.
     *
     * @param key The key to store the value under.
     * @param value The value to store.
     */
    fun put(key: String, value: String)

    /**
     * Clears all entries in the cache.
     */
    fun clearAllCache()


}
