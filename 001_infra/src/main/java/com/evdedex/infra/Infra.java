package com.evdedex.infra;

import android.content.Context;

/**
 * The SDK's start: holds what the host hands in (its application context) and the services the
 * SDK creates once from it.
 */
public class Infra {

    public static final Infra instance = new Infra();

    private Context mAppContext;

    private Infra() {
    }

    /**
     * Called by the host with its application context before any other SDK call.
     */
    public void init(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return mAppContext;
    }
}
