/*
 * Holds one brand's connection state and drives its connection as a chain of callbacks. connect
 * asks CSDS for the service domains, fetchSiteSettings runs the site settings task, login
 * authenticates the consumer at the IdP domain, and openSocket opens the messaging socket with the
 * consumer's token. Each step starts the next only from its success callback, and any failure goes
 * through failed. mConnecting is the shared flag that keeps a second connect out while a chain
 * runs, and onSocketOpen and failed clear it.
 */
package com.evdedex.messaging.model;

import com.evdedex.infra.BuildConfig;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.callbacks.AuthCallBack;
import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.eventmanager.EventManagerService;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.managers.ConsumerManager;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.messaging.R;
import com.evdedex.infra.model.Consumer;
import com.evdedex.infra.model.errors.AuthError;
import com.evdedex.infra.model.types.AuthFailureReason;
import com.evdedex.infra.network.http.requests.CSDSRequest;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.otel.LPTelemetryManager;
import com.evdedex.messaging.LpError;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.TaskType;
import com.evdedex.messaging.commands.tasks.BaseAmsAccountConnectionTask;
import com.evdedex.messaging.commands.tasks.SiteSettingsFetcherTask;
import com.evdedex.messaging.controller.connection.ConnectionParamsCache;
import com.evdedex.messaging.controller.connection.IConnectionListener;
import com.evdedex.messaging.network.socket.MessagingEventNotificationHandler;
import com.evdedex.messaging.network.socket.requests.SubscribeMessagingEventsRequest;

import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * A brand's account: its consumer, its connection parameters and its messaging socket. connect
 * runs the connection flow: CSDS domains, site settings, login, socket, then the subscriptions of
 * the brand's open dialogs.
 */
public class AmsAccount {

    private static final String TAG = "AmsAccount";
    /**
     * openSocket fills the first %s with the UMS domain from the connection cache and the second
     * with the brand id.
     */
    private static final String SOCKET_URL = "wss://%s/ws_api/account/%s/messaging/consumer?v=3";

    private final String mBrandId;
    private final ConnectionParamsCache mConnectionParamsCache;
    private final ConsumerManager mConsumerManager;
    private final EventManagerService mEventManagerService = new EventManagerService();
    private final SocketManager mSocketManager = new SocketManager();
    /**
     * login reads this when the chain reaches that step, not when connect is called, so a value
     * set mid-connection is the one used.
     */
    private volatile LPAuthenticationParams mLPAuthenticationParams;
    /**
     * True from connect until the socket opens or a step fails; onSocketClosed reads it to tell a
     * failed connection from a later disconnect.
     */
    private volatile boolean mConnecting;

    public AmsAccount(String brandId) {
        mBrandId = brandId;
        mConnectionParamsCache = new ConnectionParamsCache(brandId);
        // Each account builds its own cache, consumer manager and event manager for the brand. The
        // event manager takes the app id stored for the brand, with an empty default, and follows
        // the consumer manager's auth state.
        mConsumerManager = new ConsumerManager(Infra.instance.getApplicationContext(), brandId);
        mEventManagerService.init(Infra.instance.getApplicationContext(), brandId,
                PreferenceManager.getInstance().getStringValue(PreferenceManager.APP_ID_PREFERENCE_KEY, brandId, ""));
        mEventManagerService.subscribeToAuthStateChanges(mConsumerManager);
        LPTelemetryManager.init(brandId);
    }

    public ConnectionParamsCache getConnectionParamsCache() {
        return mConnectionParamsCache;
    }

    public ConsumerManager getConsumerManager() {
        return mConsumerManager;
    }

    public LPAuthenticationParams getLPAuthenticationParams() {
        return mLPAuthenticationParams;
    }

    public void setLPAuthenticationParams(LPAuthenticationParams params) {
        mLPAuthenticationParams = params;
    }

    public boolean isAuthenticated() {
        return mConsumerManager.isAuthenticated();
    }

    public boolean isSocketReady() {
        return mSocketManager.isOpen();
    }

    public SocketManager getSocketManager() {
        return mSocketManager;
    }

    /**
     * Connects unless the socket is open or a connection is on its way.
     */
    public synchronized void connect(final Messaging messaging, final IConnectionListener listener) {
        // synchronized makes this check and the flag set below one step, so two concurrent calls
        // cannot both start a chain. A call during a running chain, or on an open socket, returns
        // without notifying the listener.
        if (mConnecting || mSocketManager.isOpen()) {
            return;
        }
        mConnecting = true;
        listener.notifyStartConnecting();
        // Brand ids starting with "qa" or "le" use the csds_qa_url resource and all others use
        // csds_url, so "qa123" picks csds_qa_url.
        int csdsUrl = mBrandId.startsWith("qa") || mBrandId.startsWith("le") ? R.string.csds_qa_url : R.string.csds_url;
        final List<String> pins = messaging.mAccountsController.getCertificatePinningKeys(mBrandId);
        new CSDSRequest(Configuration.getString(csdsUrl), mBrandId, ConnectionParamsCache.CSDS_UMS_DOMAIN_KEY,
                pins, new ICallback<HashMap<String, String>, Exception>() {
            @Override
            public void onSuccess(HashMap<String, String> domains) {
                // updateCsdsDomains returns true when the answer differs from the cached domains;
                // that only adds a log line, and the flow goes on either way.
                if (mConnectionParamsCache.updateCsdsDomains(domains)) {
                    LPLog.INSTANCE.i(TAG, "CSDS domains changed for " + mBrandId);
                }
                // When the cache does not count itself filled after the update, the chain stops
                // with a CSDS error that lists the keys that came back.
                if (!mConnectionParamsCache.isCsdsFilled()) {
                    failed(listener, TaskType.CSDS, LpError.CSDS, new IllegalStateException("CSDS answer lacks services: " + domains.keySet()));
                    return;
                }
                // Loggos takes its domain from the fresh cache; the event manager and telemetry
                // domains are optional and are set only when CSDS returned them.
                Infra.instance.getLoggos().init(mBrandId, mConnectionParamsCache.getServiceDomain(ConnectionParamsCache.CSDS_LOGGOS_DOMAIN_KEY), pins);
                String eventManagerDomain = mConnectionParamsCache.getServiceDomain(ConnectionParamsCache.CSDS_EVENT_MANAGER_DOMAIN_KEY);
                if (eventManagerDomain != null) {
                    mEventManagerService.setDomain(eventManagerDomain);
                }
                String otelDomain = mConnectionParamsCache.getServiceDomain(ConnectionParamsCache.CSDS_OTEL_CONSUMER_SDK_KEY);
                if (otelDomain != null) {
                    LPTelemetryManager.INSTANCE.export(otelDomain);
                }
                fetchSiteSettings(messaging, listener);
            }

            @Override
            public void onError(Exception error) {
                // A peer that fails certificate verification is reported as INVALID_CERTIFICATE
                // and any other error as CSDS; the socket step uses the same mapping.
                failed(listener, TaskType.CSDS, error instanceof SSLPeerUnverifiedException ? LpError.INVALID_CERTIFICATE : LpError.CSDS, error);
            }
        }).execute();
    }

    private void fetchSiteSettings(final Messaging messaging, final IConnectionListener listener) {
        SiteSettingsFetcherTask task = new SiteSettingsFetcherTask(messaging.mAccountsController);
        task.setBrandId(mBrandId);
        task.setCallback(new BaseAmsAccountConnectionTask.TaskCallback() {
            @Override
            public void onTaskSuccess() {
                login(messaging, listener);
            }

            @Override
            public void onTaskError(TaskType type, LpError error, Exception exception) {
                failed(listener, type, error, exception);
            }
        });
        task.execute();
    }

    private void login(final Messaging messaging, final IConnectionListener listener) {
        // Logs in at the cached IdP domain with the current authentication params, the brand's
        // pins and the stored auth connector id for the brand, which is null when none is stored.
        mConsumerManager.login(mLPAuthenticationParams, mConnectionParamsCache.getServiceDomain(ConnectionParamsCache.CSDS_IDP_DOMAIN_KEY),
                BuildConfig.VERSION_NAME, messaging.mAccountsController.getCertificatePinningKeys(mBrandId), null,
                PreferenceManager.getInstance().getStringValue(PreferenceManager.KEY_AUTH_CONNECTOR_ID, mBrandId, null), false,
                new AuthCallBack() {
                    @Override
                    public void onAuthSuccess(Consumer consumer) {
                        messaging.amsUsers.setConsumerId(mBrandId, consumer.getConsumerId());
                        openSocket(messaging, listener, consumer.getLpToken());
                    }

                    @Override
                    public void onConsumerSwitch(Consumer oldConsumer, Consumer newConsumer) {
                        // A consumer switch counts as a success for the new consumer: its id
                        // replaces the stored one and its token opens the socket.
                        onAuthSuccess(newConsumer);
                    }

                    @Override
                    public void onAuthFailed(AuthError error) {
                        failed(listener, TaskType.IDP, error.getFailureReason() == AuthFailureReason.INVALID_CERTIFICATE
                                ? LpError.INVALID_CERTIFICATE : LpError.IDP, error.getException());
                    }
                });
    }

    private void openSocket(final Messaging messaging, final IConnectionListener listener, String token) {
        final String socketUrl = String.format(SOCKET_URL, mConnectionParamsCache.getServiceDomain(ConnectionParamsCache.CSDS_UMS_DOMAIN_KEY), mBrandId);
        mSocketManager.registerHandler(new MessagingEventNotificationHandler(messaging));
        mSocketManager.connect(socketUrl, token, new SocketManager.SocketStateListener() {
            @Override
            public void onSocketOpen() {
                mConnecting = false;
                listener.notifyConnected();
                // Each open dialog of the brand is recorded in the subscription manager and
                // subscribed on the new socket from the sequence after its last stored one, so a
                // last server sequence of 41 asks from 42.
                for (Dialog dialog : messaging.amsDialogs.getOpenDialogs(mBrandId)) {
                    messaging.getMessagingEventSubscriptionManager().addSubscription(dialog.getDialogId());
                    mSocketManager.send(new SubscribeMessagingEventsRequest(socketUrl, dialog.getConversationId(),
                            dialog.getDialogId(), dialog.getLastServerSequence() + 1));
                }
            }

            @Override
            public void onSocketClosed(Throwable error) {
                // A close while the flag is still set means the socket never opened in this chain,
                // so the connection fails. A Throwable that is not an Exception is wrapped to fit
                // failed.
                if (mConnecting) {
                    failed(listener, TaskType.OPEN_SOCKET, error instanceof SSLPeerUnverifiedException ? LpError.INVALID_CERTIFICATE : LpError.SOCKET,
                            error instanceof Exception ? (Exception) error : new Exception(error));
                } else {
                    listener.notifyDisconnected();
                }
            }
        });
    }

    private void failed(IConnectionListener listener, TaskType type, LpError error, Exception exception) {
        // Clearing the flag lets the next connect start a new chain.
        mConnecting = false;
        LPLog.INSTANCE.w(TAG, "Connecting " + mBrandId + " failed at " + type + ": " + error, exception);
        listener.notifyError(type, error, null);
    }
}
