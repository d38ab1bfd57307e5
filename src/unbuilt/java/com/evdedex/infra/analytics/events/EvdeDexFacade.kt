package com.evdedex.infra.analytics.events

import android.content.Context

import com.evdedex.infra.analytics.AnalyticsEvent
import com.evdedex.infra.analytics.AnalyticsService
import com.evdedex.infra.analytics.EventName.EvdeDex
import com.evdedex.infra.analytics.EventProperty
import com.evdedex.infra.analytics.LPAPIVersion
import com.evdedex.infra.auth.LPAuthenticationType

/**
 * Track Facade methods events
 */
open class EvdeDexFacade (private val analyticsService: AnalyticsService) {
    /**
     * These strings are the property keys that get reported. Renaming one changes the key on every
     * event that uses it. Error maps to the key "error".
     */
    companion object {
        private const val API_VERSION = "api_version"
        private const val STARTUP_TIME = "startup_time"
        private const val EXECUTION_TIME = "execution_time"
        private const val AUTH_TYPE = "auth_type"
        private const val HAS_CAMPAIGN_INFO = "has_campaign_info"
        private const val HAS_NOTIFICATION_TOKEN = "has_notification_token"
        private const val HAS_APP_ID = "has_app_id"
        private const val SHOW_NOTIFICATION = "show_notification"
        private const val Error = "error"
    }

    /**
     * Init of EvdeDex SDK
     * @param version  API version
     * @param startUpTime - the time the function took to complete
     * @param error if exists
     */
    fun trackInit(version: LPAPIVersion, startUpTime: Long, error: String?) {
        // The error property is always attached, even when error is null, so every facade event
        // carries the same "error" key whether the call failed or not.
        analyticsService.logUserEvent(AnalyticsEvent(EvdeDex.INITIALIZE,
                                                     EventProperty(API_VERSION, version.value),
                                                     EventProperty(STARTUP_TIME, startUpTime),
                                                     EventProperty(Error, error)))

    }


    /**
     * Display conversation
     * @param version  API version
     * @param authType AUTH Type
     * @param hasCampaignInfo - true if Campaign Info included
     * @param isUsingFragment true if using fragment
     * @param error if exists
     */
    fun trackDisplayConversation(version: LPAPIVersion, authType: LPAuthenticationType ?, hasCampaignInfo: Boolean,
                                 isUsingFragment: Boolean, error: String?) {
        // Hosting in a fragment is shown only by which event name is chosen; isUsingFragment is
        // not sent as a property of its own.
        val event = if (isUsingFragment) EvdeDex.SHOW_CONVERSATION_HOST_CONTROL else EvdeDex.SHOW_CONVERSATION_LP_CONTROL
        // authType may be null and is attached as it is, with no default.
        analyticsService.logUserEvent(AnalyticsEvent(event,
                                                     EventProperty(API_VERSION, version.value),
                                                     EventProperty(AUTH_TYPE, authType),
                                                     EventProperty(HAS_CAMPAIGN_INFO, hasCampaignInfo),
                                                     EventProperty(Error, error)))
    }


    /**
     * Register LP Pusher
     * @param version  API version
     * @param brandId relevant brand Id
     * @param authType relevant auth type
     * @param isPushTokenProvided true if push token provided
     * @param error if exists
     */
    fun trackRegisterLPPusher(version: LPAPIVersion,  brandId: String?, authType: LPAuthenticationType ?, isPushTokenProvided: Boolean, error: String?) {
        // The brand id is set on the service before logging, so the service already holds it when
        // the LOGOUT event below is logged. A null brandId is passed on unchanged.
        analyticsService.setBrandId(brandId)
        analyticsService.logUserEvent(AnalyticsEvent(EvdeDex.REGISTER_PUSHER,
                                                     EventProperty(API_VERSION, version.value),
                                                     EventProperty(AUTH_TYPE, authType),
                                                     EventProperty(HAS_NOTIFICATION_TOKEN, isPushTokenProvided),
                                                     EventProperty(Error, error)))
    }

    /**
     * Get unread message count
     * @param version  API version
     * @param authType AUTH Type
     * @param error if exists
     */
    fun trackGetUnreadMessageCount(version: LPAPIVersion, authType: LPAuthenticationType ?, error: String?) {
        analyticsService.logUserEvent(AnalyticsEvent(EvdeDex.GET_UNREAD_MESSAGES_COUNT,
                                                     EventProperty(API_VERSION, version.value),
                                                     EventProperty(AUTH_TYPE, authType),
                                                     EventProperty(Error, error)))
    }

    /**
     * Reconnect
     * @param version  API version
     * @param authType AUTH Type
     * @param error if exists
     */
    fun trackReconnect(version: LPAPIVersion, authType: LPAuthenticationType ?, error: String?) {
        analyticsService.logUserEvent(AnalyticsEvent(EvdeDex.RECONNECT,
                                                     EventProperty(API_VERSION, version.value),
                                                     EventProperty(AUTH_TYPE, authType),
                                                     EventProperty(Error, error)))
    }

    /**
     * Logout
     * @param version  API version
     * @param brandId relevant brand Id
     * @param executionTime - the time the function took to complete
     * @param hasAppId is app id exists
     * @param error if exists
     */
    fun trackLogout(version: LPAPIVersion, brandId: String?, executionTime: Long, hasAppId: Boolean, error: String?) {
        // The brand id is set before logging, matching the order in trackRegisterLPPusher.
        analyticsService.setBrandId(brandId)
        // executionTime is sent as given, in whatever unit the caller measured it.
        analyticsService.logUserEvent(AnalyticsEvent(EvdeDex.LOGOUT,
                                                     EventProperty(API_VERSION, version.value),
                                                     EventProperty(EXECUTION_TIME, executionTime),
                                                     EventProperty(HAS_APP_ID, hasAppId),
                                                     EventProperty(Error, error)))
    }

    /**
     * Handle push message
     * @param version  API version
     * @param appContext appContext instance
     * @param brandId relevant brand Id
     * @param showNotification - show notification
     * @param error if exists
     */
    fun trackHandlePushMessage(version: LPAPIVersion, appContext: Context ?,  brandId: String ?, showNotification: Boolean, error: String?) {
        // The brand id and the app context are both set before logging, so the service holds them
        // when the HANDLE_PUSH event is logged. Either may be null and is passed on unchanged.
        analyticsService.setBrandId(brandId)
        analyticsService.setAppContext(appContext)
        // Unlike the other events, this one carries no auth type.
        analyticsService.logUserEvent(AnalyticsEvent(EvdeDex.HANDLE_PUSH,
                                                     EventProperty(API_VERSION, version.value),
                                                     EventProperty(SHOW_NOTIFICATION, showNotification),
                                                     EventProperty(Error, error)))
    }

}
