package com.evdedex.messaging.commands.tasks;

import com.evdedex.infra.log.LPLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dialogs whose messaging events are subscribed, and whether their first notification (the
 * events up to now) has come.
 */
public class MessagingEventSubscriptionManager {

    private static final String TAG = "MessagingEventSubscriptionManager";

    /** dialog id to "the first notification has come". */
    private static final Map<String, Boolean> sSubscriptions = new ConcurrentHashMap<>();

    public void addSubscription(String dialogId) {
        sSubscriptions.put(dialogId, false);
    }

    /**
     * @return true for the first notification since the subscription
     */
    public boolean onReceivedEvent(String dialogId) {
        Boolean received = sSubscriptions.put(dialogId, true);
        return received == null || !received;
    }

    /**
     * Events of a subscribed dialog are shown as they come.
     */
    public boolean shouldUpdateUI(String dialogId) {
        return sSubscriptions.containsKey(dialogId);
    }

    /**
     * The subscription was refused: the dialog is no longer subscribed.
     */
    public static void onError(String dialogId) {
        LPLog.INSTANCE.w(TAG, "subscription of dialog " + dialogId + " failed");
        sSubscriptions.remove(dialogId);
    }
}
