package com.evdedex.infra.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.auth.LPAuthenticationType
import com.evdedex.infra.controller.DBEncryptionHelper
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.model.Consumer
import com.evdedex.infra.utils.EncryptionVersion

/**
 * A wrapping class to keep authentication parameters
 */
class AuthPreferences private constructor(applicationContext: Context) {

    private var preferences: SharedPreferences?

    companion object {
        private const val TAG = "AuthPreferences"
        private const val LP_AUTH_SHARED_PREF_FILENAME = "lp_auth_shared_pref"
        private const val KEY_IDP_DOMAIN = "idp_domain"
        private const val OLD_KEY_IDP_DOMAIN = "idp"
        private const val KEY_ACCOUNT_UN_AUTH_TOKEN = "account_un_auth_token"
        private const val KEY_CONSUMER_ID = "consumer_id"
        private const val KEY_ORIGINAL_CONSUMER_ID = "original_consumer_id"
        private const val KEY_LP_TOKEN = "lp_token"
        private const val KEY_AUTH_TYPE = "auth_type"
        private const val KEY_CURRENT_AUTH_TYPE = "current_auth_type"
        private const val KEY_AUTH_KEY = "auth_key"
        private const val KEY_HOST_APP_JWT = "host_app_jwt"
        private const val KEY_HOST_APP_REDIRECT_URI = "host_app_redirect_uri"
        private const val KEY_PINNING_KEYS = "pinning_keys"
        private var instance: AuthPreferences? = null

        fun getInstance(context: Context): AuthPreferences {
            if (instance == null) {
                instance = AuthPreferences(context)
            }
            return instance!!
        }
    }

    init {
        preferences = applicationContext.getSharedPreferences(
            LP_AUTH_SHARED_PREF_FILENAME,
            Context.MODE_PRIVATE
        )
    }

    @VisibleForTesting
    fun setPreferenceDelegate(prefs: SharedPreferences?) {
        preferences = prefs
    }

    /**
     * Stores the Account Unauthenticated Token in the SharedPreferences for a given Brand ID.
     *
     * @param brandId A String identifier representing the Brand ID for which the token is being stored.
     * @param value A String representing the un-authenticated token to be stored. Can be null if no token is to be stored.
     */
    fun setUnAuthToken(brandId: String?, value: String?) {
        preferences?.edit()?.putString(buildKey(KEY_ACCOUNT_UN_AUTH_TOKEN, brandId), DBEncryptionHelper.encrypt(EncryptionVersion.VERSION_1, value))?.apply()
    }

    /**
     * Retrieves the un-authenticated token for a specific brand from shared preferences.
     *
     * @param brandId The unique identifier for the brand, used to construct the preferences key.
     *
     * @param defaultValue The default value to return if the token is not found.
     *
     * @return The un-authenticated token for the specified brand, or the default value if not found.
     */
    fun getUnAuthToken(brandId: String?, defaultValue: String?): String? {
        return DBEncryptionHelper.decrypt(
            EncryptionVersion.VERSION_1,
            preferences?.getString(
                buildKey(KEY_ACCOUNT_UN_AUTH_TOKEN, brandId),
                defaultValue
            )
        )
    }

    /**
     * Stores the authentication token for a given brand ID in a secure shared preference.
     *
     * @param brandId A unique identifier for the brand associated with the authentication token.
     * @param value The authentication token to be stored. This value can be null.
     */
    fun setAuthToken(brandId: String?, value: String?) {
        preferences?.edit()?.putString(buildKey(KEY_LP_TOKEN, brandId), DBEncryptionHelper.encrypt(EncryptionVersion.VERSION_1, value))?.apply()
    }

    /**
     * Retrieves the authentication token for a given brand ID.
     *
     * @param brandId A unique identifier for the brand associated with the authentication token.
     * @param defaultValue The default value to return if the token is not found.
     * @return The authentication token, or the default value if the token is not found.
     */
    fun getAuthToken(brandId: String?, defaultValue: String?): String? {
        return DBEncryptionHelper.decrypt(
            EncryptionVersion.VERSION_1,
            preferences?.getString(buildKey(KEY_LP_TOKEN, brandId), defaultValue)
        )
    }

    /**
     * Retrieves the current LPAuthenticationType for a given brand ID.
     *
     * @param brandId The unique identifier for the brand, used to retrieve the corresponding type.
     * @return The current LPAuthenticationType for the specified brand, or SIGN_UP if none is set.
     */
    fun getCurrentAuthType(brandId: String?): LPAuthenticationType?{
        return LPAuthenticationType.fromStorageVal(
            preferences?.getInt(
                buildKey(KEY_CURRENT_AUTH_TYPE, brandId),
                LPAuthenticationType.SIGN_UP.storageVal
            ) ?: LPAuthenticationType.SIGN_UP.storageVal
        )
    }

    /**
     * Stores or clears the cached consumer data for a given brand ID in shared preferences.
     *
     * @param brandId The unique identifier for the brand.
     * @param consumer The Consumer object to be cached, or null to clear existing data.
     *
     * If a non-null `consumer` is provided, its details, including authentication parameters,
     * are stored in shared preferences. If `consumer` is null, all related data for the
     * specified `brandId` is removed from preferences.
     */

    fun setCachedConsumer(brandId: String, consumer: Consumer?) {
        preferences?.edit().run {
            if (consumer == null) {
                this?.remove(buildKey(KEY_CONSUMER_ID, brandId))
                    ?.remove(buildKey(KEY_ORIGINAL_CONSUMER_ID, brandId))
                    ?.remove(buildKey(KEY_LP_TOKEN, brandId))
                    ?.remove(buildKey(KEY_AUTH_TYPE, brandId))
                    ?.remove(buildKey(KEY_AUTH_KEY, brandId))
                    ?.remove(buildKey(KEY_HOST_APP_JWT, brandId))
                    ?.remove(buildKey(KEY_HOST_APP_REDIRECT_URI, brandId))
                    ?.remove(buildKey(KEY_PINNING_KEYS, brandId))
            } else {
                this?.putString(buildKey(KEY_CONSUMER_ID, brandId), DBEncryptionHelper.encrypt(EncryptionVersion.VERSION_1, consumer.consumerId))
                    ?.putString(buildKey(KEY_ORIGINAL_CONSUMER_ID, brandId), DBEncryptionHelper.encrypt(EncryptionVersion.VERSION_1, consumer.originalConsumerId))
                    ?.putString(buildKey(KEY_LP_TOKEN, brandId), DBEncryptionHelper.encrypt(EncryptionVersion.VERSION_1, consumer.lpToken))
                consumer.lpAuthenticationParams?.also {
                    this?.putInt(buildKey(KEY_AUTH_TYPE, brandId), it.authType.storageVal)
                        ?.putInt(buildKey(KEY_CURRENT_AUTH_TYPE, brandId), it.authType.storageVal)
                        ?.putString(buildKey(KEY_AUTH_KEY, brandId), DBEncryptionHelper.encrypt(EncryptionVersion.VERSION_1, it.authKey))
                        ?.putString(buildKey(KEY_HOST_APP_JWT, brandId), DBEncryptionHelper.encrypt(EncryptionVersion.VERSION_1, it.hostAppJWT))
                        ?.putString(buildKey(KEY_HOST_APP_REDIRECT_URI, brandId), DBEncryptionHelper.encrypt(EncryptionVersion.VERSION_1, it.hostAppRedirectUri))
                    val stringSet = HashSet<String>()
                    it.certificatePinningKeys.forEach { value ->
                        stringSet.add(DBEncryptionHelper.encrypt(EncryptionVersion.VERSION_1, value))
                    }
                    this?.putStringSet(buildKey(KEY_PINNING_KEYS, brandId), stringSet)
                }
            }
            this
        }?.apply()
    }

    /**
     * Retrieves the cached consumer details for a given brand ID from shared preferences.
     *
     * @param brandId The unique identifier for the brand associated with the consumer.
     * @return The cached consumer details, or null if there are no cached details or if the brand ID is invalid.
     */
    fun getCachedConsumer(brandId: String?): Consumer? {
        if (brandId.isNullOrBlank()) {
            return null
        }

        val lpAuthenticationParams: LPAuthenticationParams? =
            if (preferences?.contains(buildKey(KEY_AUTH_TYPE, brandId)) == true) {
                LPAuthenticationParams(
                    LPAuthenticationType.fromStorageVal(
                        preferences?.getInt(
                            buildKey(KEY_AUTH_TYPE, brandId),
                            LPAuthenticationType.SIGN_UP.storageVal
                        ) ?: LPAuthenticationType.SIGN_UP.storageVal
                    )
                ).also {
                    it.authKey = DBEncryptionHelper.decrypt(
                        EncryptionVersion.VERSION_1,
                        preferences?.getString(
                            buildKey(KEY_AUTH_KEY, brandId),
                            ""
                        )
                    )
                    it.hostAppJWT = DBEncryptionHelper.decrypt(
                        EncryptionVersion.VERSION_1,
                        preferences?.getString(
                            buildKey(KEY_HOST_APP_JWT, brandId),
                            ""
                        )
                    )
                    it.hostAppRedirectUri = DBEncryptionHelper.decrypt(
                        EncryptionVersion.VERSION_1,
                        preferences?.getString(
                            buildKey(KEY_HOST_APP_REDIRECT_URI, brandId),
                            ""
                        )
                    )
                    val certificatePinningKeys =
                        preferences?.getStringSet(buildKey(KEY_PINNING_KEYS, brandId), emptySet())
                            ?: emptySet()
                    // Each stored entry is "key;value"
                    certificatePinningKeys.forEach { encryptedValue ->
                        DBEncryptionHelper.decrypt(EncryptionVersion.VERSION_1, encryptedValue)?.split(
                            ";"
                        )?.let { parts ->
                            if (parts.size == 2) {
                                parts.first().also { key ->
                                    parts.last().also { value ->
                                        it.addCertificatePinningKey(
                                            key,
                                            value
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                null
            }

        val consumerId = DBEncryptionHelper.decrypt(
            EncryptionVersion.VERSION_1,
            preferences?.getString(buildKey(KEY_CONSUMER_ID, brandId), "")
        ) ?: ""
        val originalConsumerId = DBEncryptionHelper.decrypt(
            EncryptionVersion.VERSION_1,
            preferences?.getString(buildKey(KEY_ORIGINAL_CONSUMER_ID, brandId), "")
        ) ?: ""
        val lpToken = DBEncryptionHelper.decrypt(
            EncryptionVersion.VERSION_1,
            preferences?.getString(buildKey(KEY_LP_TOKEN, brandId), "")
        ) ?: ""

        return if (consumerId.isNotEmpty() && lpToken.isNotEmpty()) {
            Consumer(
                lpAuthenticationParams,
                brandId,
                consumerId,
                originalConsumerId,
                lpToken
            )
        } else {
            // Only this brand's incomplete consumer data is removed; other brands keep theirs.
            setCachedConsumer(brandId, null)
            null
        }
    }

    /**
     * builds the key string according to the key and brand id
     */
    private fun buildKey(key: String, brandId: String?): String {
        return "$key$$$brandId"
    }

    /**
     * clear all data of Auth preferences
     */
    fun clearAll() {
        LPLog.d(TAG, "clearAll: Clearing all data of Auth preferences")
        preferences?.edit()?.clear()?.apply()
    }
}
