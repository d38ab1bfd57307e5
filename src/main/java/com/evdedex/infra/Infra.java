package com.evdedex.infra;

import android.content.Context;

import com.evdedex.infra.analytics.AnalyticsService;
import com.evdedex.infra.log.logreporter.loggos.Loggos;

/**
 * The SDK's start: holds what the host hands in (its application context) and the services the
 * SDK creates once from it.
 */
public class Infra {

    public static final Infra instance = new Infra();

    private static final String FILE_PROVIDER_AUTHORITY_PREFIX = "evdedex.fileprovider.";

    private Context mAppContext;
    private Loggos mLoggos;
    private final AnalyticsService mAnalyticsService = new AnalyticsService();

    private Infra() {
    }

    /**
     * Called by the host with its application context before any other SDK call.
     */
    public void init(Context context) {
        mAppContext = context.getApplicationContext();
        mLoggos = new Loggos();
    }

    public Context getApplicationContext() {
        return mAppContext;
    }

    /**
     * Null until init.
     */
    public Loggos getLoggos() {
        return mLoggos;
    }

    public AnalyticsService getAnalyticsService() {
        return mAnalyticsService;
    }

    /**
     * The SDK's FileProvider authority is this prefix followed by the host app's package name.
     */
    public static String getFileProviderAuthorityPrefix() {
        return FILE_PROVIDER_AUTHORITY_PREFIX;
    }
}
