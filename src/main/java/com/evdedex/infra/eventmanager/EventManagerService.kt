/*
 * Records SDK events as JSON strings in per-brand preference storage and uploads the cached batch
 * to an event manager endpoint once a token and a domain are known. logEvent builds and stores
 * each record. An upload is triggered from three places: a conversation event when a token is
 * already held, a domain change, and an authenticated consumer arriving through the auth-state
 * subscription. The token and pinning keys are only set by that subscription, so uploads do
 * nothing until it has fired. A batch's logs are cleared only when its request reports success, so
 * a failed batch is sent again with the next trigger.
 */
package com.evdedex.infra.eventmanager

import android.content.Context

import com.evdedex.infra.ICallback
import com.evdedex.infra.callbacks.AuthStateSubscription
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.managers.ConsumerManager
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.infra.model.Consumer
import com.evdedex.infra.network.http.requests.EventManagerRequest
import com.evdedex.infra.preferences.EventManagerPreferences

import org.json.JSONException
import org.json.JSONObject

internal open class EventManagerService {
    /**
     * Only init sets this. Until init runs, every logEvent call initializes the preferences again
     * with the context it was given.
     */
    private var isInitialized = false
    /**
     * Starts empty, so the first setDomain call always stores its argument. sendLogsToEventManager
     * may also fill it from preferences.
     */
    private var domain: String? = ""
    private var certificatePinningKeys: List<String>? = null
    /**
     * Assigned only from an authenticated consumer. While it is empty, every upload attempt stops
     * early.
     */
    private var lpToken = ""
    /**
     * Added only to CONVERSATION events. It holds whatever setConversationId last set, which may
     * be null.
     */
    private var conversationId: String? = ""
    private var eventManagerPreferences = EventManagerPreferences()
    private var brandId = ""
    /**
     * Empty until init runs. logEvent then falls back to a per-brand preference.
     */
    private var appId = ""

    fun init(applicationContext: Context, brandId: String, appId: String) {
        this.brandId = brandId
        this.appId = appId
        eventManagerPreferences.init(applicationContext)
        isInitialized = true
    }

    open fun logEvent(
        brandId: String,
        transactionId: String?,
        isSuccess: Boolean,
        event: Event,
        errorCode: String?,
        errorMessage: String?,
        context: Context
    ) {
        try {
            if (!isInitialized) {
                eventManagerPreferences.init(context)
            }
            // Events without a transaction id are dropped before anything is stored or sent.
            if (transactionId.isNullOrEmpty()) {
                LPLog.d(TAG, "No transactionId found. Ignore event")
                return
            }
            val eventJsonObject = JSONObject()
            eventJsonObject.put(KEY_EVENT_TYPE, event.eventName)
            eventJsonObject.put(KEY_TIMESTAMP, System.currentTimeMillis())
            eventJsonObject.put(KEY_ACCOUNT_ID, brandId)
            eventJsonObject.put(KEY_TRANSACTION_ID, transactionId)
            eventJsonObject.put(KEY_CHANNEL, CHANNEL)
            eventJsonObject.put(KEY_VERSION, VERSION)
            eventJsonObject.put(KEY_REPORTER, REPORTER)
            // The value field carries only the success flag of the event.
            eventJsonObject.put(KEY_VALUE, isSuccess)

            // fetch appId from memory or shared preferences
            var currentAppId = appId.takeIf { it.isNotEmpty() }
            if (currentAppId == null) {
                LPLog.d(
                    TAG,
                    "logEvent: Missing appId, trying to get it from shared preference."
                )
                // Reads APP_ID_PREFERENCE_KEY under brandId with an empty default. A miss
                // therefore yields an empty string, and outboundNumber is left out of the record.
                currentAppId = PreferenceManager.getInstance().getStringValue(
                    "APP_ID_PREFERENCE_KEY",
                    brandId,
                    ""
                )
            }
            if (!currentAppId.isNullOrEmpty()) {
                eventJsonObject.put(KEY_OUTBOUND_NUMBER, currentAppId)
            } else {
                LPLog.d(
                    TAG,
                    "logEvent: appId is still missing after attempting to retrieve from shared preferences."
                )
            }
            if (event == Event.CONVERSATION) {
                if (!conversationId.isNullOrEmpty()) {
                    eventJsonObject.put(KEY_CONVERSATION_ID, conversationId)
                }
            }
            if (!errorCode.isNullOrEmpty()) {
                eventJsonObject.put(KEY_ERROR_CODE, errorCode)
            }
            if (!errorMessage.isNullOrEmpty()) {
                eventJsonObject.put(KEY_ERROR_MESSAGE, errorMessage)
            }
            LPLog.d(
                TAG,
                "Logging event '${event.eventName}' with transactionId: ${transactionId}"
            )
            // The event is stored before any upload attempt, so the record just built is part of
            // the batch sent below.
            eventManagerPreferences.addEventToLogPreferences(
                eventJsonObject.toString(),
                brandId
            )

            // Only conversation events trigger an immediate upload. Other events wait in the cache
            // for a later trigger.
            if (event == Event.CONVERSATION) {
                if (lpToken.isNotEmpty()) {
                    sendCachedLogsToEventManager(
                        brandId,
                        lpToken,
                        certificatePinningKeys
                    )
                }
            }
        } catch (e: Exception) {
            // Any JSON or storage failure is logged and swallowed, so callers are never
            // interrupted by event logging.
            LPLog.e(
                TAG,
                ErrorCode.ERR_0000015A,
                "Failed to log Event Manager event to log preferences",
                e
            )
        }
    }

    /**
     * Returns this so the call can be chained, e.g. before logEvent.
     */
    fun setConversationId(conversationId: String?): EventManagerService {
        this.conversationId = conversationId
        return this
    }

    fun setDomain(domain: String?) {
        // Uploads only when the domain actually changes or none was stored yet. For example,
        // setting "a" twice triggers once. A token and a brand id must already be known.
        if (this.domain.isNullOrEmpty() || this.domain != domain) {
            this.domain = domain
            if (lpToken.isNotEmpty()) {
                if (brandId.isNotEmpty()) {
                    sendCachedLogsToEventManager(
                        brandId,
                        lpToken,
                        certificatePinningKeys
                    )
                }
            }
        }
    }


    // Subscribes to authentication state changes and sends the cached logs once the consumer is authenticated.
    fun subscribeToAuthStateChanges(consumerManager: ConsumerManager) {
        consumerManager.subscribeToAuthStateChanges(object : AuthStateSubscription {
            override fun onAuthStateChanged(
                oldState: ConsumerManager.AuthState,
                newState: ConsumerManager.AuthState,
                oldConsumer: Consumer?,
                newConsumer: Consumer?
            ) {
                // All four conditions must hold. Logouts and consumers without a token or brand id
                // change nothing, and any previous token stays in place.
                val shouldSendLogs =
                    newState == ConsumerManager.AuthState.AUTHENTICATED && newConsumer != null && newConsumer.brandId != null && newConsumer.lpToken != null
                if (shouldSendLogs) {
                    // newConsumer was already checked non-null in shouldSendLogs.
                    lpToken = newConsumer!!.lpToken
                    certificatePinningKeys =
                        newConsumer.lpAuthenticationParams?.certificatePinningKeys
                    sendCachedLogsToEventManager(
                        newConsumer.brandId,
                        lpToken,
                        certificatePinningKeys
                    )
                }
            }
        })
    }


    // Fetches stored logs from preferences, converts them to JSONObject, and sends them to the event manager.
    fun sendCachedLogsToEventManager(brandId: String, token: String, certificatePinningKeys: List<String>?) {
        // Reads the stored event strings for this brand only.
        val logs = eventManagerPreferences.fetchLogsFromPreferences(brandId)

        if (logs.isNullOrEmpty()) {
            LPLog.i(TAG, "sendLogsToEventManager: No logs found in cache.")
            return
        }

        // Entries that fail to parse are skipped but not removed here. They stay cached until the
        // logs are cleared after a successful upload.
        val jsonObjects = logs.mapNotNull { logString ->
            try {
                JSONObject(logString)
            } catch (e: JSONException) {
                LPLog.i(TAG, "sendCachedLogsToEventManager: Failed to convert log to JSONObject: $logString", e)
                null
            }
        }

        // If every entry failed to parse, no request is made.
        if (jsonObjects.isEmpty()) {
            LPLog.i(TAG, "sendCachedLogsToEventManager: No valid logs to send after parsing for brand $brandId.")
            return
        }

        LPLog.d(TAG, "sendCachedLogsToEventManager: Sending ${jsonObjects.size} logs to event manager.")
        sendLogsToEventManager(brandId, token, jsonObjects, certificatePinningKeys, logs)
    }

    private fun sendLogsToEventManager(
        brandId: String,
        token: String,
        logList: List<JSONObject>,
        certificatePinningKeys: List<String>?,
        sentLogs: Set<String>
    ) {
        try {
            if (lpToken.isEmpty()) {
                LPLog.e(
                    TAG,
                    ErrorCode.ERR_0000015B,
                    "sendLogsToEventManager: Failed to send logs to Event Manager. Missing Token"
                )
                return
            }
            // A domain from setDomain takes precedence. Otherwise the app-level preference is read
            // and kept in the field for later calls.
            if (domain.isNullOrEmpty()) {
                domain =
                    PreferenceManager.getInstance().getStringValue("site_settings_event_manager_domain_preference_key", "appLevelPreferences", null)
                if (domain.isNullOrEmpty()) {
                    LPLog.e(
                        TAG,
                        ErrorCode.ERR_0000015B,
                        "sendLogsToEventManager: Failed to send logs to Event Manager. Missing domain"
                    )
                    return
                }
            }
            LPLog.d(TAG, "sendLogsToEventManager: Sending logs to event manager....")
            val eventManagerRequest = EventManagerRequest(
                domain, brandId, token, logList, certificatePinningKeys,
                object : ICallback<String, Exception> {
                    // Only this success path removes cached logs: the ones this batch was read
                    // from, so events stored while it was in flight stay for the next upload.
                    override fun onSuccess(event: String?) {
                        LPLog.i(
                            TAG,
                            "sendLogsToEventManager: Successfully $event events by event manager. Clear events from cache"
                        )
                        eventManagerPreferences.clearLogsFromPreferences(brandId, sentLogs)
                    }

                    // On error the cache is kept, so the same logs are resent on the next trigger.
                    override fun onError(error: Exception?) {
                        LPLog.e(
                            TAG,
                            ErrorCode.ERR_0000015B,
                            "sendLogsToEventManager: Failed to send logs to event manager. {${error}}"
                        )
                    }
                })
            eventManagerRequest.execute()
        } catch (error: Exception) {
            LPLog.e(
                TAG,
                ErrorCode.ERR_0000015B,
                "sendLogsToEventManager: Failed to send logs to event manager. {${error}}"
            )
        }
    }

    /**
     * Delegates to the preferences store. The in-memory token, domain and ids are left as they
     * are.
     */
    fun clearAllEvents() {
        eventManagerPreferences.clearAll()
    }

    /**
     * Field names and fixed values of every event record. Changing them changes the payload the
     * endpoint receives.
     */
    companion object{
        private const val TAG = "EventManagerService"
        private const val CHANNEL = "inapp"
        private const val VERSION = "1.0"
        private const val REPORTER = "mobile_sdk_android"

        private const val KEY_EVENT_TYPE = "eventType"
        private const val KEY_TIMESTAMP = "timestamp"
        private const val KEY_ACCOUNT_ID = "accountId"
        private const val KEY_TRANSACTION_ID = "transactionId"
        private const val KEY_OUTBOUND_NUMBER = "outboundNumber"
        private const val KEY_CHANNEL = "channel"
        private const val KEY_VERSION = "v"
        private const val KEY_REPORTER = "reporter"
        private const val KEY_VALUE = "value"
        private const val KEY_CONVERSATION_ID = "conversationId"

        private const val KEY_ERROR_CODE = "errCode"
        private const val KEY_ERROR_MESSAGE = "errMsg"
    }

}
