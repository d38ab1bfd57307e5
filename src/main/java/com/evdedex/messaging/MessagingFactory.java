package com.evdedex.messaging;

import android.content.Context;

import com.evdedex.infra.Infra;

/**
 * The SDK's start: the host calls init once with its application context; getController then
 * gives the one messaging controller.
 */
public class MessagingFactory {

    private static final MessagingFactory sInstance = new MessagingFactory();

    private final Messaging mController = new Messaging();

    public static MessagingFactory getInstance() {
        return sInstance;
    }

    public synchronized void init(Context applicationContext) {
        Infra.instance.init(applicationContext);
        mController.init(Infra.instance.getApplicationContext());
    }

    public Messaging getController() {
        return mController;
    }
}
