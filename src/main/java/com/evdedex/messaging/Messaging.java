/*
 * Created and initialized by MessagingFactory, this controller holds the brands' accounts, the
 * users and dialogs models and the current conversation view params. moveToForeground registers a
 * brand, keeps its view params and starts that brand's account connection with this object as
 * listener. The IConnectionListener methods either only log or turn connected, disconnected and
 * error states into events on mEventsProxy. sendFileMessage hands the work to SendFileTask on the
 * SDK's thread pool, which then reads amsDialogs, amsUsers and mAccountsController from this
 * object, so init must have run first.
 */
package com.evdedex.messaging;

import android.content.Context;

import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.utils.ThreadPoolExecutor;
import com.evdedex.messaging.background.filesharing.FileSharingType;
import com.evdedex.messaging.background.filesharing.SendFileTask;
import com.evdedex.messaging.commands.tasks.MessagingEventSubscriptionManager;
import com.evdedex.messaging.controller.AccountsController;
import com.evdedex.messaging.controller.connection.IConnectionListener;
import com.evdedex.messaging.model.AmsAccount;
import com.evdedex.messaging.model.AmsDialogs;
import com.evdedex.messaging.model.AmsUsers;

/**
 * The messaging controller: the brands' accounts, dialogs and users, the conversation the host
 * shows, and the events it hands on to the host (mEventsProxy).
 */
public class Messaging implements IConnectionListener {

    private static final String TAG = "Messaging";

    public final AccountsController mAccountsController = new AccountsController();
    public final EventsProxy mEventsProxy = new EventsProxy();
    /**
     * Null until init runs; isDialogClosed, getOriginatorId and SendFileTask dereference these
     * models, so they need init first.
     */
    public AmsUsers amsUsers;
    public AmsDialogs amsDialogs;

    private final MessagingEventSubscriptionManager mMessagingEventSubscriptionManager = new MessagingEventSubscriptionManager();
    private Context mApplicationContext;
    /**
     * Volatile so a read on another thread sees the latest params set by moveToForeground.
     */
    private volatile ConversationViewParams mConversationViewParams;
    private volatile boolean mIsInitialized;

    void init(Context applicationContext) {
        mApplicationContext = applicationContext;
        amsUsers = new AmsUsers();
        amsDialogs = new AmsDialogs();
        // Set last, after the models exist, so a thread that reads true from isInitialized also
        // sees amsUsers and amsDialogs.
        mIsInitialized = true;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public ConversationViewParams getConversationViewParams() {
        return mConversationViewParams;
    }

    public MessagingEventSubscriptionManager getMessagingEventSubscriptionManager() {
        return mMessagingEventSubscriptionManager;
    }

    public boolean isDialogClosed(String dialogId) {
        return amsDialogs.isDialogClosed(dialogId);
    }

    /**
     * The consumer's originator id in the brand's (target's) conversations.
     */
    public String getOriginatorId(String targetId) {
        return amsUsers.getConsumerId(targetId);
    }

    /**
     * The host shows the brand's conversation: the brand is in the foreground, and it connects with
     * these authentication params.
     */
    public void moveToForeground(String brandId, LPAuthenticationParams authParams, ConversationViewParams conversationViewParams) {
        LPLog.INSTANCE.d(TAG, "moveToForeground " + brandId);
        // Passes the brand id as both arguments of register.
        ForegroundService.getInstance().register(brandId, brandId);
        mConversationViewParams = conversationViewParams;
        // addAccount returns the existing account on a repeat call, so moving the same brand to
        // the foreground again reuses it and only replaces its authentication params before
        // connecting.
        AmsAccount account = mAccountsController.addAccount(brandId);
        account.setLPAuthenticationParams(authParams);
        account.connect(this, this);
    }

    /**
     * Sends the file at the uri with its caption to the target brand's open dialog: see
     * SendFileTask. Runs in the background.
     */
    public void sendFileMessage(FileSharingType type, String brandId, String targetId, String uri, String caption, boolean fromCamera) {
        // The caller returns at once; reading, saving, uploading and publishing run later on one
        // of ThreadPoolExecutor's threads, and their failures are only logged or stored as the
        // file's status.
        ThreadPoolExecutor.execute(new SendFileTask(this, type, brandId, targetId, uri, caption, fromCamera));
    }

    @Override
    public void notifyError(TaskType taskType, LpError error, String conversationId) {
        LPLog.INSTANCE.w(TAG, "connection failed at " + taskType + ": " + error);
        // The failing step's name, e.g. "IDP", goes to the host as the message; the conversation
        // id is not passed on.
        mEventsProxy.onError(error, taskType.name());
    }

    @Override
    public void notifyError(LpError error, String conversationId) {
        // This variant has no step, so the conversation id goes to the host as the message.
        mEventsProxy.onError(error, conversationId);
    }

    @Override
    public void notifyStartConnecting() {
        LPLog.INSTANCE.d(TAG, "connecting");
    }

    @Override
    public void notifyStartDisconnecting() {
        LPLog.INSTANCE.d(TAG, "disconnecting");
    }

    @Override
    public void notifyDisconnected() {
        // Only disconnected and connected reach the host, as onConnectionChanged(false) and
        // onConnectionChanged(true); the start, token and user events are only logged.
        mEventsProxy.onConnectionChanged(false);
    }

    @Override
    public void notifyConnected() {
        mEventsProxy.onConnectionChanged(true);
    }

    @Override
    public void notifyTokenExpired() {
        // Nothing here refreshes the token or reconnects.
        LPLog.INSTANCE.d(TAG, "token expired");
    }

    @Override
    public void notifyUserExpired() {
        LPLog.INSTANCE.d(TAG, "user expired");
    }
}
