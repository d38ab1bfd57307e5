/*
 * Mutable holder for an app install id, set at construction and replaceable later through the
 * setter.
 */
package com.evdedex.infra;

public class MonitoringInitParams {
    private String mAppInstallId;

    public MonitoringInitParams(String appInstallId) {
        mAppInstallId = appInstallId;
    }

    public String getAppInstallId() {
        return mAppInstallId;
    }

    public void setAppInstallId(String appInstallId) {
        this.mAppInstallId = appInstallId;
    }
}
