package com.evdedex.infra.analytics;

/**
 * The SDK's usage analytics switch; the brand's site settings turn it on or off.
 */
public class AnalyticsService {

    private volatile boolean mIsAnalyticsEnabled = true;

    public void setIsAnalyticsEnabled(boolean isAnalyticsEnabled) {
        mIsAnalyticsEnabled = isAnalyticsEnabled;
    }
}
