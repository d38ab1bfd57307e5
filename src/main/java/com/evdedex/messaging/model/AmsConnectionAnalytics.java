/*
 * Logs how long the site settings fetch took, measured from one static start time.
 */
package com.evdedex.messaging.model;

import com.evdedex.infra.log.LPLog;

/**
 * Times the steps of the connection flow, for the logs.
 */
public class AmsConnectionAnalytics {

    private static final String TAG = "AmsConnectionAnalytics";
    private static volatile long sSiteSettingsStart;

    public static void siteSettingsFetcherTaskStart() {
        sSiteSettingsStart = System.currentTimeMillis();
    }

    public static void siteSettingsFetcherTaskEnd() {
        // Measures from the latest start call; overlapping fetches share sSiteSettingsStart, so
        // the later start wins.
        LPLog.INSTANCE.d(TAG, "site settings took " + (System.currentTimeMillis() - sSiteSettingsStart) + " ms");
    }
}
