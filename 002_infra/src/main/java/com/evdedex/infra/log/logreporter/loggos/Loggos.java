package com.evdedex.infra.log.logreporter.loggos;

import android.text.TextUtils;

import com.evdedex.infra.InternetConnectionService;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.log.logreporter.loggos.logsender.HttpLogSender;
import com.evdedex.infra.log.logreporter.loggos.logsender.LogSender;
import com.evdedex.infra.log.logreporter.loggos.logsender.LogSenderCallback;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.utils.LocalBroadcast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * This class send error to Loggos
 * <p>
 * To use it initialized with targetId and domain
 * Call {@link #addMessage} for normal message
 * Call {@link #sendMessageImmediately} if important to send it now
 */
public class Loggos implements LogSenderCallback<Exception>{

    public final static String TAG = Loggos.class.getSimpleName();
    public static final String PREFS_KEY_LOGGOS_DOMAIN = "prefs_key_loggos_domain";
    public static final String PREFS_KEY_LOGGOS_TARGETID = "prefs_key_loggos_targetid";
    private static final String DEFAULT_BRANDID_FOR_PREFS = "default_brand";
    private static final String PREFS_KEY_LAST_TIME_ERROR_SENT_PREFS = "prefs_key_last_time_error_sent";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms. Bulk sends happen at most once per this interval.
     */
    private static final long NUM_OF_MILLISECONDS_BETWEEN_ERRORS = 60 * 60 * 1000; // 1 hour

    /**
     * When the queue is full, the oldest message, at the tail, is dropped to make room.
     */
    private static final int MAX_QUEUE_SIZE = 100;
    public static final String CERTIFICATE_ERROR_ACTION = "certificate_error_action";

    private LogSender mLogSender = new HttpLogSender();

    private String mTargetId;
    private String mDomain;
    private List<String> mCertificates;
    private final Object mQueueLock = new Object();
    private long mLastTimeErrorSent;

    private LinkedList<LoggosMessage> mMessageQueue = new LinkedList<>();

    /**
     * Reloads the domain and targetId saved by an earlier init, so queued messages can be sent
     * before init runs again.
     */
    public Loggos() {
        validateDomainAndBrand();
    }

    public void init(String targetId, String domain, List<String> certificates) {
        mTargetId = targetId;
        mDomain = domain;
        mCertificates = certificates;

        // A certificate failure while sending is broadcast as CERTIFICATE_ERROR_ACTION.
        mLogSender.setCallback(new LogSenderCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(List list, Throwable e) {
                if (e instanceof SSLPeerUnverifiedException)
                    LocalBroadcast.sendBroadcast(CERTIFICATE_ERROR_ACTION);
            }
        });

        LPMobileLog.d(TAG, "init: save domain: " + mDomain + ", targetId: " + mTargetId + " to prefs");
        // Saved under a fixed brand key so the constructor can restore them.
        PreferenceManager.getInstance().setStringValue(PREFS_KEY_LOGGOS_DOMAIN, DEFAULT_BRANDID_FOR_PREFS, mDomain);
        PreferenceManager.getInstance().setStringValue(PREFS_KEY_LOGGOS_TARGETID, DEFAULT_BRANDID_FOR_PREFS, mTargetId);
    }

    public void shutdown() {
        sendAllQueue();
    }

    public void sendMessageImmediately(LoggosMessage message) {
        LPMobileLog.d(TAG, "sendMessageImmediately: Sending message");
        if (message == null) {
            LPMobileLog.d(TAG, "sendMessage: log message is null. Did not send to Loggos");
            return;
        }

        // Sends only when the domain, targetId and network are all available. Otherwise the
        // message just waits in the queue.
        if (mDomain != null && mTargetId != null && isNetworkAvailable()) {
            // The account id is filled from targetId only when the message has none.
            if (TextUtils.isEmpty(message.getAccountId()))
                message.setAccountId(mTargetId);

            addMessageToQueue(message);
            sendAllQueue();

        } else {

            // Save this message to repository to send it if needed after
            LPMobileLog.d(TAG, "sendMessage: log sender is not initialized yet. Store the message for future sending");
            addMessageToQueue(message);
        }
    }

    public void addMessage(LoggosMessage message) {

        if (message == null) {
            LPMobileLog.d(TAG, "addMessage: log message is null. Did not send to Loggos");
            return;
        }

        // If targetId is still null, the message keeps an empty account id.
        if (TextUtils.isEmpty(message.getAccountId()) && mTargetId != null)
            message.setAccountId(mTargetId);

        addMessageToQueue(message);
    }

    private void addMessageToQueue (LoggosMessage message){
        synchronized (mQueueLock) {
            if (mMessageQueue.size() >= MAX_QUEUE_SIZE) {
                mMessageQueue.removeLast();
            }

            // Newest messages go to the head. For example, at 100 entries the oldest is removed
            // first, so the size stays 100.
            mMessageQueue.addFirst(message);
        }
    }

    private void sendAllQueue() {
        // The hourly limit applies to every send, errors included. Messages that are held back
        // stay queued.
        if (isNetworkAvailable() && isShouldSendError()) {
            List<LoggosMessage> listToSend = new ArrayList<>();
            LPMobileLog.d(TAG, "sendAllQueue: Start: " + System.currentTimeMillis());
            synchronized (mQueueLock) {

                LPMobileLog.d(TAG, "sendAllQueue: Copy message list and clear " + mMessageQueue.size() + " messages");
                // The sender gets its own copy, and the queue is emptied for new messages.
                listToSend.addAll(mMessageQueue);
                mMessageQueue.clear();
                LPMobileLog.d(TAG, "sendAllQueue: Sending all repository, " + listToSend.size() + " messages");
                mLogSender.sendBulk(mDomain, listToSend, mCertificates);
                // Records when the send was started, not whether it succeeded, so a failed send
                // still blocks the next hour.
                mLastTimeErrorSent = System.currentTimeMillis();
                PreferenceManager.getInstance().setLongValue(PREFS_KEY_LAST_TIME_ERROR_SENT_PREFS, DEFAULT_BRANDID_FOR_PREFS, mLastTimeErrorSent);
            }
            LPMobileLog.d(TAG, "sendAllQueue: End: " + System.currentTimeMillis());

        } else {
            LPMobileLog.d(TAG, "sendAllQueue: Network is not available or didn't pass enough time for next sending. Didn't send messages");
        }
    }

    private void validateDomainAndBrand() {
        if (mDomain == null) {
            mDomain = PreferenceManager.getInstance().getStringValue(PREFS_KEY_LOGGOS_DOMAIN, DEFAULT_BRANDID_FOR_PREFS, null);
            LPMobileLog.d(TAG, "validateDomainAndBrand: Get domain from preferences: " + mDomain);
        }

        if (mTargetId == null) {
            mTargetId = PreferenceManager.getInstance().getStringValue(PREFS_KEY_LOGGOS_TARGETID, DEFAULT_BRANDID_FOR_PREFS, null);
            LPMobileLog.d(TAG, "validateDomainAndBrand: Get targetId from preferences: " + mTargetId);
        }
    }


    private boolean isNetworkAvailable() {
        return InternetConnectionService.isNetworkAvailable();
    }

    public boolean isShouldSendError() {
        boolean isShouldSend = false;
        // Read from preferences on each call, so the limit holds across restarts. The 0 default
        // lets the first send through.
        mLastTimeErrorSent = PreferenceManager.getInstance().getLongValue(PREFS_KEY_LAST_TIME_ERROR_SENT_PREFS, DEFAULT_BRANDID_FOR_PREFS, 0L);
        if (System.currentTimeMillis() - mLastTimeErrorSent > NUM_OF_MILLISECONDS_BETWEEN_ERRORS)
            isShouldSend = true;
        else
            LPMobileLog.d(TAG, "Time from last error is less than " + NUM_OF_MILLISECONDS_BETWEEN_ERRORS + " millis. No need to send to loggos");

        return isShouldSend;
    }

    public String getTargetId() {
        return mTargetId;
    }

    public void setTargetId(String targetId) {
        this.mTargetId = targetId;
    }

    public String getDomain() {
        return mDomain;
    }

    public void setDomain(String domain) {
        this.mDomain = domain;
    }


    @Override
    public void onSuccess() {
        LPMobileLog.d(TAG, "onSuccess: Messages sent successfully");
    }

    @Override
    public void onError(List<LoggosMessage> messages, Exception e) {
        LPMobileLog.d(TAG, "onError: Error sending messages. Add them back to top of stack (exception: " + e + ")");
        synchronized (mQueueLock) {
            // Failed messages go back at the head, ahead of anything queued since. The size cap is
            // not checked here.
            mMessageQueue.addAll(0, messages);
        }
    }
}
