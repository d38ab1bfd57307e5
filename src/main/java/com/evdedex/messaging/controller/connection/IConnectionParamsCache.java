package com.evdedex.messaging.controller.connection;

import java.util.HashMap;

/**
 * Connection parameters for one brand: CSDS service domains, CDN minimum versions and feature
 * flags. updateCsdsDomains returns true only when an existing domain changes, not on first fill.
 * isVersionsCompatible treats a still-unknown version as compatible. getServiceDomain returns null
 * for names it does not know.
 */
public interface IConnectionParamsCache {

    /**
     * Update domains in cache and notify monitoring project
     *
     * @param csdsDomains domains received from CSDS, keyed by service name
     * @return true if existing domain was updated
     */
    boolean updateCsdsDomains(HashMap<String, String> csdsDomains);

    /**
     * Update AC CDN version
     *
     * @param newVersion version to update
     */
    void updateAcCdnVersion(String newVersion);

    /**
     * Update LE CDN version
     *
     * @param newVersion version to update
     */
    void updateLeCdnVersion(String newVersion);

    /**
     * @return true if CSDS is filled with domains
     */
    boolean isCsdsFilled();

    /**
     * Check if full connection flow is required
     *
     * @return true if full connection flow is required, false otherwise
     */
    boolean isFullConnectionFlowRequired();

    /**
     * Set full connection flow required value
     *
     * @param fullConnectionFlowRequired true if full connection flow is required, false otherwise
     */
    void setFullConnectionFlowRequired(boolean fullConnectionFlowRequired);

    /**
     * Get domain for specific service
     *
     * @param serviceName service name
     * @return domain in String format
     */
    String getServiceDomain(String serviceName);

    /**
     * Checks if the AC and LE CDN versions are valid for this SDK
     *
     * @return true if version is compatible
     */
    boolean isVersionsCompatible();

    /**
     * Get value for auto-messages feature
     *
     * @return true if feature enabled, false otherwise
     */
    boolean isAutoMessagesFeatureEnabled();

    /**
     * Set value for auto-messages feature
     *
     * @param autoMessagesFeatureEnabled true if feature enabled, false otherwise
     */
    void setAutoMessagesFeatureEnabled(boolean autoMessagesFeatureEnabled);
}
