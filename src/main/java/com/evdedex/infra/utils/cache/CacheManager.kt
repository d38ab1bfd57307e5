/*
 * Stores JSON strings on disk, one file per key, in a single shared directory. Callers get the
 * process-wide instance from getInstance, then call put and get. put checks and compacts the JSON
 * and writes it together with its creation time. get reads that line back and compares its age
 * with the TTL the caller passes. A read-write lock lets reads run together while puts and
 * clearAllCache run alone.
 */
package com.evdedex.infra.utils.cache

import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CacheManager private constructor(cacheDirPath: String) : ICacheManager {

    companion object {
        private const val TAG = "CacheManager"

        @Volatile
        private var instance: CacheManager? = null

        /**
         * Double-checked locking on the volatile field creates a single instance; later calls
         * return it and ignore the path they pass.
         */
        fun getInstance(cacheDirPath: String): CacheManager {
            return instance ?: synchronized(this) {
                instance ?: CacheManager(cacheDirPath).also { instance = it }
            }
        }
    }

    private val cacheDir: File = File(cacheDirPath)
    private val lock = ReentrantReadWriteLock()

    /**
     * Creates the directory and any missing parents, so that later file writes have somewhere to
     * go.
     */
    init {
        if (!cacheDir.exists()) {
            synchronized(this) {
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }
            }
        }
    }

    override fun get(key: String, ttlMinutes: Long): String? {
        LPLog.d(TAG, "get - key = $key")

        lock.read {
            // Hashing gives a fixed-length hex name, so any key text becomes a valid filename and
            // equal keys always share one file.
            val filename = sha256(key)
            val cacheFile = File(cacheDir, filename)

            if (!cacheFile.exists()) {
                return null
            }

            try {
                BufferedReader(FileReader(cacheFile), 8 * 1024).use { reader ->
                    val cacheEntryString = reader.readLine() ?: run {
                        cacheFile.delete() // Delete corrupted or empty file
                        return null
                    }
                    // Only the first line is read. The TTL comes from this call rather than from
                    // the file, so the same entry can be fresh for one caller and stale for
                    // another.
                    val cacheEntry = CacheEntry.fromString(cacheEntryString, ttlMinutes)
                    return if (cacheEntry.isExpired()) {
                        LPLog.d(TAG, "Cache entry expired: $key")
                        cacheFile.delete()
                        null // Do NOT return expired cache
                    } else {
                        cacheEntry.value
                    }
                }
            } catch (e: Exception) {
                // Any failure, such as a timestamp that isn't a number, deletes the file, so later
                // gets return null.
                LPLog.e(TAG, ErrorCode.ERR_0000016M, "Error reading cache file: $key", e)
                cacheFile.delete() // Delete file on exception
                return null
            }
        }
    }

    override fun put(key: String, value: String) {
        LPLog.d(TAG, "put - key = $key")

        lock.write {
            val filename = sha256(key)
            val cacheFile = File(cacheDir, filename)

            try {
                // Validate and compact the JSON string
                val compactValue = try {
                    // Only text whose trimmed form starts with an object or array bracket is
                    // parsed, and re-serialising it drops extra whitespace. Anything else, or
                    // malformed JSON, returns without writing and leaves any earlier entry for the
                    // key in place.
                    if (value.trim().startsWith("{")) {
                        JSONObject(value).toString()
                    } else if (value.trim().startsWith("[")) {
                        JSONArray(value).toString()
                    } else {
                        // Do not cache the value if it is not a valid JSON string
                        LPLog.w(TAG, "String does not start with { or [")
                        return
                    }
                } catch (e: JSONException) {
                    // If the value is not a valid JSON, log the exception and return
                    LPLog.w(
                        TAG,
                        "Value for key '$key' is not a valid JSON. Caching raw value.",
                        e
                    )
                    return
                }

                // FileWriter truncates an existing file, so each put replaces the whole entry with
                // value, "|", then the time in milliseconds, for example "[1]|1000".
                BufferedWriter(FileWriter(cacheFile), 8 * 1024).use { writer ->
                    writer.write(CacheEntry(compactValue).toString())
                }
            } catch (e: Exception) {
                LPLog.e(
                    TAG,
                    ErrorCode.ERR_0000016N,
                    "Error writing to cache file: $key",
                    e
                )
            }
        }

    }

    /**
     * Clears all entries in the cache.
     */
    override fun clearAllCache() {
        LPLog.d(TAG, "clearAllCache")

        lock.write {
            // listFiles returns null when the directory is missing or unreadable, and then nothing
            // is deleted. A failed delete is only logged.
            cacheDir.listFiles()?.forEach {
                LPLog.d(TAG, "Deleting cache file: ${it.name} and path: ${it.path}")
                val cleared = it.delete()
                if (!cleared) {
                    LPLog.d(TAG, "Failed to delete cache file: ${it.name}")
                } else {
                    LPLog.d(TAG, "Deleted cache file: ${it.name}")
                }
            }
        }
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(input.toByteArray(Charsets.UTF_8))
        return hash.toHexString()
    }

    private fun ByteArray.toHexString(): String {
        // Each byte becomes two lowercase hex digits, so 0x0a gives "0a" and the 32-byte digest
        // gives a 64-character name.
        return joinToString("") { "%02x".format(it) }
    }

    private data class CacheEntry(
        val value: String,
        val ttlMinutes: Long = 0,
        val creationTime: Long = System.currentTimeMillis()
    ) {
        /**
         * An entry expires only when elapsed time is strictly greater than the TTL. With
         * ttlMinutes 5, an entry exactly 300000 ms old is still returned.
         */
        fun isExpired(): Boolean {
            val currentTime = System.currentTimeMillis()
            val elapsedTime = currentTime - creationTime
            return elapsedTime > TimeUnit.MINUTES.toMillis(ttlMinutes)
        }

        override fun toString(): String {
            return "$value|$creationTime"
        }

        companion object {
            /**
             * Splitting at the last "|" turns {"a":"x|y"}|1000 into value {"a":"x|y"} and time
             * 1000. With no "|", toLong gets the whole string and throws.
             */
            fun fromString(cacheEntryString: String, ttlMinutes: Long): CacheEntry {
                // The creation time follows the last separator; the value itself may contain "|"
                val value = cacheEntryString.substringBeforeLast("|")
                val creationTime = cacheEntryString.substringAfterLast("|").toLong()
                return CacheEntry(value, ttlMinutes, creationTime)
            }
        }
    }
}
