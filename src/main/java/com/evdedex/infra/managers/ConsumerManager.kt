/*
 * Tracks authentication state and the active consumer for one brand, running logins through an
 * AuthRequest and passing each outcome to long-lived subscriptions and one-shot callbacks. login
 * cancels any request already in flight, sets AUTH_IN_PROGRESS, and the request's callback routes
 * to the success, consumer-swap or failure handler. Each handler updates state under the instance
 * lock, notifies every subscription, then invokes and clears the pending callbacks. A cached
 * consumer is loaded at construction; success paths write it back only while the brand is
 * foreground, and failure always clears it. An atomic flag lets the token-expiration block run
 * once per auth outcome.
 */
package com.evdedex.infra.managers

import android.content.Context
import com.evdedex.infra.ForegroundService
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.auth.LPAuthenticationType
import com.evdedex.infra.callbacks.AuthCallBack
import com.evdedex.infra.callbacks.AuthStateSubscription
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.model.Consumer
import com.evdedex.infra.model.errors.AuthError
import com.evdedex.infra.model.types.AuthFailureReason
import com.evdedex.infra.network.http.requests.AuthRequest
import com.evdedex.infra.preferences.AuthPreferences
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

open class ConsumerManager(private val appContext: Context, private val brandId: String) {
    enum class AuthState {
        NOT_AUTHENTICATED, AUTH_IN_PROGRESS, AUTHENTICATED, AUTH_FAILED, EXPIRED
    }

    private val authPrefs: AuthPreferences
    private var authState: AuthState
    private var activeConsumer: Consumer? = null
    private var mostRecentError: AuthError? = null
    /**
     * Holds at most one request; login and shutdown cancel the previous one before replacing or
     * dropping it.
     */
    private var activeRequest: AuthRequest? = null
    /**
     * One-shot listeners: every outcome handler, handleTokenExpiration and shutdown empty this
     * set, so each registered callback hears at most one result.
     */
    private val callbacks: MutableSet<AuthCallBack>
    private val subscriptions: MutableSet<AuthStateSubscription>
    /**
     * Set to true by the first handleTokenExpiration call and set back to false by every success,
     * swap or failure.
     */
    private val isTokenExpirationHandled = AtomicBoolean(false)

    open fun hasActiveConsumer(): Boolean {
        synchronized(this) { return activeConsumer != null }
    }

    open fun getActiveConsumer(): Consumer? {
        synchronized(this) { return activeConsumer }
    }

    /**
     * Both conditions are needed: setIsAuthenticated with no consumer, or a cached consumer with
     * state still NOT_AUTHENTICATED, both give false.
     */
    val isAuthenticated: Boolean
        get() = synchronized(this) {
            authState == AuthState.AUTHENTICATED && activeConsumer != null
        }

    fun resetAuthState() {
        synchronized(this) { authState = AuthState.NOT_AUTHENTICATED }
    }

    /**
     * Changes only the state field; no subscription is notified and the consumer is untouched.
     */
    fun setIsAuthenticated() {
        synchronized(this) { authState = AuthState.AUTHENTICATED }
    }

    private fun handleAuthSuccessful(newConsumer: Consumer) {
        LPLog.i(TAG, "Successfully logged in " + LPLog.mask(newConsumer))
        isTokenExpirationHandled.set(false)
        synchronized(this) {
            val oldState = authState
            val oldConsumer = activeConsumer
            authState = AuthState.AUTHENTICATED
            activeConsumer = newConsumer
            mostRecentError = null
            //update preferences only in foreground
            if (ForegroundService.getInstance().isBrandForeground(brandId)) {
                authPrefs.setCachedConsumer(brandId, newConsumer)
            }
            // Subscriptions are told before callbacks, and both are called while the lock is held.
            for (subscription in subscriptions) {
                subscription.onAuthStateChanged(oldState, authState, oldConsumer, activeConsumer)
            }
            for (callback in callbacks) {
                callback.onAuthSuccess(newConsumer)
            }
            callbacks.clear()
        }
    }

    /**
     * Reached only when the new consumer differs from an active one whose consumerId is non-empty.
     */
    private fun handleConsumerChange(newConsumer: Consumer) {
        LPLog.i(
            TAG, "Encountered unexpected consumerId; performing "
                    + "consumer swap from " + LPLog.mask(activeConsumer) + " to " + LPLog.mask(newConsumer) + "."
        )
        isTokenExpirationHandled.set(false)
        synchronized(this) {
            val oldConsumer = activeConsumer
            authState = AuthState.AUTHENTICATED
            activeConsumer = newConsumer
            mostRecentError = null
            //update preferences only in foreground
            if (ForegroundService.getInstance().isBrandForeground(brandId)) {
                authPrefs.setCachedConsumer(brandId, newConsumer)
            }
            for (subscription in subscriptions) {
                // Old and new state are both AUTHENTICATED here, so subscribers can tell a swap
                // apart only by the two consumers.
                subscription.onAuthStateChanged(
                    authState, authState,
                    oldConsumer, activeConsumer
                )
            }
            for (callback in callbacks) {
                // oldConsumer is non-null because the caller checked activeConsumer under the same
                // reentrant lock before calling.
                callback.onConsumerSwitch(oldConsumer!!, newConsumer)
            }
            callbacks.clear()
        }
    }

    private fun handleAuthFailure(authError: AuthError, initialAuthParams: LPAuthenticationParams?) {
        LPLog.w(TAG, "Auth failed. Reason: $authError")
        isTokenExpirationHandled.set(false)
        synchronized(this) {
            val oldState = authState
            val oldConsumer = activeConsumer
            // The active consumer is kept only when a host authentication (AUTH type with
            // an auth key) fails with 401; in any other unsuccessful authentication attempt,
            // the model of an active consumer is emptied
            val isCurrentConsumerHostAuth = (initialAuthParams != null
                    && initialAuthParams.authType == LPAuthenticationType.AUTH
                    && !initialAuthParams.authKey.isNullOrBlank())
            // Example: status 401 with AUTH type and a non-blank key gives true; 401 for any other
            // auth gives false; 403 or a null status gives null, and the next line turns null into
            // false.
            val isHostAuthentication: Boolean? = authError.statusCode?.takeIf { it == 401 }?.let { isCurrentConsumerHostAuth }
            val shouldSoftSuspend = isHostAuthentication ?: false


            authState = AuthState.AUTH_FAILED
            // Keeps the old consumer only when soft-suspending; otherwise the model is emptied.
            activeConsumer = if (!shouldSoftSuspend || oldConsumer == null) null else oldConsumer
            mostRecentError = authError
            authPrefs.setCachedConsumer(brandId, null)
            for (subscription in subscriptions) {
                // Subscribers always receive a null new consumer, even when a soft suspend keeps
                // the consumer in memory.
                subscription.onAuthStateChanged(oldState, authState, oldConsumer, null)
            }
            for (callback in callbacks) {
                callback.onAuthFailed(authError)
            }
            callbacks.clear()
        }
    }

    /**
     * The block runs only for the first call after an auth outcome; later calls skip it but still
     * notify.
     */
    fun handleTokenExpiration(exception: Exception, block: () -> Unit) {
        if (isTokenExpirationHandled.compareAndSet(false, true)) {
            block()
        }

        // Always notify observer of consumer state change
        synchronized(this) {
            val oldState = authState
            val oldConsumer = activeConsumer
            for (subscription in subscriptions) {
                // authState itself is not changed; subscribers are told EXPIRED while the field
                // keeps its value.
                subscription.onAuthStateChanged(oldState, AuthState.EXPIRED, oldConsumer, null)
            }
            for (callback in callbacks) {
                // Pending callbacks get a TOKEN_EXPIRED error with status 401 and are then
                // cleared.
                callback.onAuthFailed(AuthError(AuthFailureReason.TOKEN_EXPIRED, exception, 401))
            }
            callbacks.clear()
        }
    }

    fun login(
        authParams: LPAuthenticationParams?,
        idpDomain: String?,
        hostVersion: String?,
        certs: List<String>?,
        unAuthConnectorId: String?,
        authConnectorId: String?,
        performStepUp: Boolean,
        callback: AuthCallBack?
    ) {
        synchronized(this) {
            // Earlier callbacks are not removed, so callers of a cancelled login are answered by
            // the outcome of this new request.
            if (activeRequest != null) {
                activeRequest!!.cancelAuth()
                activeRequest = null
            }
            val oldState = authState
            authState = AuthState.AUTH_IN_PROGRESS
            if (callback != null) {
                callbacks.add(callback)
            }
            activeRequest = AuthRequest(
                appContext, brandId, idpDomain, authParams, hostVersion,
                certs, unAuthConnectorId, authConnectorId, performStepUp,
                object : AuthCallBack {
                    override fun onAuthSuccess(consumer: Consumer) {
                        // Locks the manager, not the anonymous callback object; the handlers take
                        // the same lock again, which is allowed because the lock is reentrant.
                        synchronized(this@ConsumerManager) {
                            // Example: active consumer with a non-empty id and an unequal new
                            // consumer leads to a swap; a null active consumer, a null or empty
                            // id, or an equal consumer leads to a normal success.
                            if (activeConsumer != null && !(activeConsumer!!.consumerId.isNullOrEmpty())
                                && activeConsumer != consumer
                            ) {
                                // Auth successful, but we encountered unexpected consumerId
                                handleConsumerChange(consumer)
                            } else {
                                // No previous consumer or the same one; treat as a regular successful login
                                handleAuthSuccessful(consumer)
                            }
                        }
                    }

                    // Swap notifications come from handleConsumerChange, so this request's own
                    // switch event is ignored.
                    override fun onConsumerSwitch(oldConsumer: Consumer, newConsumer: Consumer) {}
                    override fun onAuthFailed(error: AuthError) {
                        handleAuthFailure(error, authParams)
                    }
                })
            activeRequest!!.authenticate()
            // Subscribers see the move from the old state to the current one with the consumer
            // unchanged.
            for (subscription in subscriptions) {
                subscription.onAuthStateChanged(
                    oldState, authState,
                    activeConsumer, activeConsumer
                )
            }
        }
    }

    open fun subscribeToAuthStateChanges(subscription: AuthStateSubscription) {
        synchronized(this) { subscriptions.add(subscription) }
    }

    fun unsubscribeFromAuthStateChanges(subscription: AuthStateSubscription): Boolean {
        synchronized(this) { return subscriptions.remove(subscription) }
    }

    /**
     * Pending callbacks are dropped without being called, while subscriptions are notified once
     * before being cleared.
     */
    @Synchronized
    fun shutdown() {
        if (activeRequest != null) {
            activeRequest!!.cancelAuth()
            activeRequest = null
        }
        val oldState = authState
        authState = AuthState.NOT_AUTHENTICATED
        val oldConsumer = activeConsumer
        activeConsumer = null
        for (subscription in subscriptions) {
            subscription.onAuthStateChanged(
                oldState, authState,
                oldConsumer, null
            )
        }
        callbacks.clear()
        subscriptions.clear()
    }

    /**
     * Reads preferences for the brandId argument, which may differ from the manager's own brand.
     */
    fun getCurrentConsumerAuthType(brandId: String): LPAuthenticationType? {
        return authPrefs.getCurrentAuthType(brandId)
    }

    @Synchronized
    open fun clearDataAndShutdown() {
        // Preferences are cleared before shutdown notifies subscribers.
        authPrefs.clearAll()
        shutdown()
    }

    companion object {
        private const val TAG: String = "ConsumerManager"

        @JvmStatic
        fun getConsumerJWT(consumer: Consumer?): String? {
            val params = consumer?.lpAuthenticationParams
            val authParams = params?.takeIf { it.authType == LPAuthenticationType.AUTH }
            return authParams?.hostAppJWT
        }
    }

    init {
        authPrefs = AuthPreferences.getInstance(appContext)
        authState = AuthState.NOT_AUTHENTICATED
        // Both sets are backed by ConcurrentHashMap, so duplicates are ignored.
        callbacks = Collections.newSetFromMap(ConcurrentHashMap())
        subscriptions = Collections.newSetFromMap(ConcurrentHashMap())
        if (brandId.isNotEmpty()) {
            // The cached consumer is loaded only for a non-empty brandId, and state stays
            // NOT_AUTHENTICATED until login or setIsAuthenticated.
            activeConsumer = authPrefs.getCachedConsumer(brandId)
        }
    }
}
