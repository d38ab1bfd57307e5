/*
 * Buffers LoggosMessage entries in a bounded, lock-protected queue and ships them in bulk through
 * a LogSender, putting failed batches back at the head of the queue for retry. Domain and target
 * id come from init or, at construction, from preferences saved by an earlier init. Until both are
 * known, or while the network is down, messages wait in the queue. Bulk flushes run from
 * sendMessageImmediately for ordinary messages and from shutdown, at most once per hour, using a
 * timestamp kept in preferences.
 */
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

public class Loggos implements LogSenderCallback<Exception> {
    public static final String TAG = Loggos.class.getSimpleName();

    // Sending error
    public static final String PREFS_KEY_LOGGOS_DOMAIN = "prefs_key_loggos_domain";
    public static final String PREFS_KEY_LOGGOS_TARGET_ID = "prefs_key_loggos_targetid";
    private static final String DEFAULT_BRAND_ID_FOR_PREFS = "default_brand";
    private static final String PREFS_KEY_LAST_TIME_ERROR_SENT_PREFS = "prefs_key_last_time_error_sent";
    public static final String CERTIFICATE_ERROR_ACTION = "certificate_error_action";
    /**
     * One hour in milliseconds; isShouldSendError requires strictly more than this since the last
     * flush.
     */
    private static final long NUM_OF_MILLISECONDS_BETWEEN_ERRORS = 60 * 60 * 1000;

    // Max log messages to save
    private static final int MAX_QUEUE_SIZE = 100;

    // Log sender
    private LogSender mLogSender = new HttpLogSender();

    // TargetID
    private String mTargetId;
    private String mDomain;
    private List<String> mCertificates;	// certificates passed to the log sender

    // Message queue
    private final Object mQueueLock = new Object();
    /**
     * Newest entries come first, because both addMessageToQueue and onError insert at the head.
     * Apart from its creation in the constructor, it is read and changed only while mQueueLock is
     * held.
     */
    private LinkedList<LoggosMessage> mMessageQueue;

    // Strategy
    private long mLastTimeErrorSent;

    public Loggos() {
        // Set message queues
        mMessageQueue = new LinkedList<>();
        // Make sure we have domain and targetId
        validateDomainAndBrand();
    }

    public void init(String targetId, String domain, List<String> certificates) {
        // Set targetID
        mTargetId = targetId;
        mDomain = domain;
        mCertificates = certificates;
        // SSLPeerUnverifiedException also triggers the certificate error broadcast. Every send
        // error hands the messages back to the queue for retry.
        mLogSender.setCallback(new LogSenderCallback() {
            @Override
            public void onSuccess() {
                Loggos.this.onSuccess();
            }
            @Override
            public void onError(List list, Throwable throwable) {
                if(throwable instanceof SSLPeerUnverifiedException){
                    // certificate error. send a broadcast
                    LocalBroadcast.sendBroadcast(CERTIFICATE_ERROR_ACTION);
                }
                // Throwables that are not Exceptions are wrapped so that the Exception-typed
                // onError can take them.
                Loggos.this.onError(list, throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
            }
        });
        LPMobileLog.d(TAG, "init: save domain: "+ mDomain + ", targetId: " + mTargetId + " to prefs");
        // Saving these lets a later Loggos construction recover domain and target id before init
        // is called.
        PreferenceManager.getInstance().setStringValue(PREFS_KEY_LOGGOS_DOMAIN, DEFAULT_BRAND_ID_FOR_PREFS, mDomain);
        PreferenceManager.getInstance().setStringValue(PREFS_KEY_LOGGOS_TARGET_ID, DEFAULT_BRAND_ID_FOR_PREFS, mTargetId);
    }

    public void shutdown() {
        // The flush is still subject to the network check and the hour throttle, so queued
        // messages can remain unsent after shutdown.
        sendAllQueue();
    }

    public void sendMessageImmediately(final LoggosMessage message) {
        LPMobileLog.d(TAG, "sendMessageImmediately: Sending message");

        if (message == null) {
            LPMobileLog.d(TAG, "sendMessage: log message is null. Did not send to Loggos");
            return;
        }

        // Check if we got log sender/domain/targetId already
        if (mDomain == null || mTargetId == null || !isNetworkAvailable()) {
            LPMobileLog.d(TAG, "sendMessage: log sender is not initialized yet. Store the message for future sending");
            addMessageToQueue(message);
        } else {
            // Add targetid if not exist
            if (TextUtils.isEmpty(message.getAccountId())) message.setAccountId(mTargetId);

            if (message.getIsFeatureStatistics())
                sendFeatureUsageStatistics(message);
            else {
                // Add message to queue and send immediately
                addMessageToQueue(message);
                // Tries to flush the whole queue, including this message; if less than an hour has
                // passed since the last flush, everything stays queued.
                sendAllQueue();
            }
        }
    }

    public void addMessage(final LoggosMessage message) {
        if (message == null) {
            LPMobileLog.d(TAG, "addMessage: log message is null. Did not send to Loggos");
            return;
        }

        // Add targetid if not exist
        if (TextUtils.isEmpty(message.getAccountId()) && mTargetId != null) message.setAccountId(mTargetId);

        // Store the message for future sending
        addMessageToQueue(message);
    }
    
    private void addMessageToQueue(final LoggosMessage message) {
        synchronized (mQueueLock) {
            // Removing before inserting keeps this path at no more than MAX_QUEUE_SIZE entries.
            if (mMessageQueue.size() >= MAX_QUEUE_SIZE) {
                // Remove the last message in the queue
                mMessageQueue.removeLast();
            }

            // Add the message to the queue
            mMessageQueue.addFirst(message);
        }
    }

    private void sendAllQueue() {
        // Both the network check and the throttle must pass; otherwise nothing is sent and the
        // queue is left as it is.
        if (isNetworkAvailable() && isShouldSendError()) {
            List<LoggosMessage> listToSend = new ArrayList<>();

            LPMobileLog.d(TAG, "sendAllQueue: " + "Start: " + System.currentTimeMillis());

            synchronized (mQueueLock) {
                LPMobileLog.d(TAG, "sendAllQueue: " + "Copy message list and clear " + mMessageQueue.size() + " messages");
                // Copy to new list
                listToSend.addAll(mMessageQueue);

                // For retry of sending messages in case of error
                mMessageQueue.clear();
                LPMobileLog.d(TAG, "sendAllQueue: " + "Sending all repository, " + listToSend.size() + " messages");
                // This call is made while mQueueLock is held; a synchronous error callback
                // re-enters the same lock from the same thread, which Java monitors allow.
                mLogSender.sendBulk(mDomain, listToSend, mCertificates);

                // Update last time error sent to prefs.
                mLastTimeErrorSent = System.currentTimeMillis();
                PreferenceManager.getInstance().setLongValue(PREFS_KEY_LAST_TIME_ERROR_SENT_PREFS, DEFAULT_BRAND_ID_FOR_PREFS, mLastTimeErrorSent);
            }

            LPMobileLog.d(TAG, "sendAllQueue: " + "End: " + System.currentTimeMillis());
        } else {
            LPMobileLog.d(TAG, "sendAllQueue: " + "Network is not available or didn't pass enough time for next sending. Didn't send messages");
        }
    }

    /**
     * Statistics skip both the queue and the hour throttle; when the network is down the message
     * is dropped, not queued.
     */
    private void sendFeatureUsageStatistics(final LoggosMessage message) {
        if (isNetworkAvailable()) {
            List<LoggosMessage> listToSend = new ArrayList<>();

            synchronized (mQueueLock) {
                // Put the message into a new list
                listToSend.add(message);
                LPMobileLog.d(TAG, "Sending feature usage statistics");
                mLogSender.sendBulk(mDomain, listToSend, mCertificates);
            }
        } else {
            LPMobileLog.d(TAG, "Network is not available. Didn't send statistics");
        }
    }

    private void validateDomainAndBrand() {
        // Check domain
        if (mDomain == null) {
            // Validate domain
            mDomain = PreferenceManager.getInstance().getStringValue(PREFS_KEY_LOGGOS_DOMAIN, DEFAULT_BRAND_ID_FOR_PREFS, null);
            LPMobileLog.d(TAG, "validateDomainAndBrand: Get domain from preferences: "+ mDomain);
        }

        // Check brand
        if (mTargetId == null) {
            // Validate brand
            mTargetId = PreferenceManager.getInstance().getStringValue(PREFS_KEY_LOGGOS_TARGET_ID, DEFAULT_BRAND_ID_FOR_PREFS, null);
            LPMobileLog.d(TAG, "validateDomainAndBrand: Get targetId from preferences: " + mTargetId);
        }
    }

    private boolean isNetworkAvailable() {
        return InternetConnectionService.isNetworkAvailable();
    }

    public boolean isShouldSendError() {
        // Is time from last error is enough for the next sending message
        // 3600000 millis is 1 hour
        mLastTimeErrorSent = PreferenceManager.getInstance().getLongValue(PREFS_KEY_LAST_TIME_ERROR_SENT_PREFS, DEFAULT_BRAND_ID_FOR_PREFS, 0L);
        // With no stored value, the default 0 makes the difference equal the current epoch time,
        // far above one hour, so the first flush is allowed; a flush 30 minutes after the last
        // gives 1,800,000, which is not enough.
        boolean result = (System.currentTimeMillis() - mLastTimeErrorSent) > NUM_OF_MILLISECONDS_BETWEEN_ERRORS;
        if (!result) LPMobileLog.d(TAG, "Time from last error is less than " + NUM_OF_MILLISECONDS_BETWEEN_ERRORS + " millis. No need to send to loggos");
        return result;
    }

    public String getTargetId() {
        return mTargetId;
    }

    /**
     * Like setDomain, this changes only this instance; unlike init, it does not save the value to
     * preferences.
     */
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
        LPMobileLog.d(TAG, "onSuccess: " + "Messages sent successfully");
    }

    @Override
    public void onError(List<LoggosMessage> list, Exception e) {
        // Error sending .. Try again later
        LPMobileLog.d(TAG, "onError: " + "Error sending messages. Add them back to top of stack (exception: " + e + ")");
        synchronized (mQueueLock) {
            // Reinserts the failed batch at the head in its original order; this insert does not
            // check MAX_QUEUE_SIZE, and later adds remove only one tail entry each.
            mMessageQueue.addAll(0, list);
        }
    }
}
