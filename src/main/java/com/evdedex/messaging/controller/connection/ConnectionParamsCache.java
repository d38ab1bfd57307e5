/*
 * Holds one brand's service domains, two CDN minimum-version strings and two connection flags in
 * memory, and mirrors each of them in PreferenceManager under its key plus the brand id. The
 * constructor loads every value from preferences, so a new instance picks up what an earlier one
 * stored. updateCsdsDomains passes each known domain key through updateDomain, which persists and
 * caches any entry present in the map, and then hands the map to monitoring. Getters read only the
 * in-memory fields, while each setter and update method writes both the field and the stored
 * value.
 */
package com.evdedex.messaging.controller.connection;

import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.utils.VersionUtils;
import com.evdedex.monitoring.MonitoringFactory;

import java.util.HashMap;

public class ConnectionParamsCache implements IConnectionParamsCache {

    private final static String TAG = "ConnectionParamsCache";
    /**
     * Each CSDS key has two roles: it is the key looked up in the map given to updateCsdsDomains,
     * and it is the preference key the matching domain is stored under. Renaming one therefore
     * changes which previously stored value is found.
     */
    public final static String CSDS_UMS_DOMAIN_KEY = "asyncMessagingEnt";
    public final static String CSDS_AMS_TOKENIZER_DOMAIN_KEY = "tokenizer";
    public final static String CSDS_IDP_DOMAIN_KEY = "idp";
    public final static String CSDS_PUSHER_DOMAIN_KEY = "pusher";
    public final static String CSDS_AC_CDN_DOMAIN_KEY = "acCdnDomain";
    public final static String CSDS_LE_CDN_DOMAIN_KEY = "leCdnDomain";
    public final static String CSDS_LOGGOS_DOMAIN_KEY = "loggos";
    public final static String CSDS_SWIFT_DOMAIN_KEY = "swift";
    public final static String CSDS_INCA_KEY = "msgHist";
    public final static String CSDS_EVENT_MANAGER_DOMAIN_KEY = "eventManager";
    public final static String CSDS_OTEL_CONSUMER_SDK_KEY = "otelDomainConsumerSdk";

    /**
     * These keys and the two flag keys below are used only as preference keys; they are never
     * looked up in the domain map.
     */
    public final static String AC_CDN_VERSION_KEY = "ac_cdn_version_key";
    public final static String LE_CDN_VERSION_KEY = "le_cdn_version_key";

    public final static String FULL_CONNECTION_FLOW_REQUIRED_KEY = "full_connection_flow_required_key";

    public final static String AUTO_MESSAGES_ENABLED_KEY = "auto_messages_enabled_key";

    /**
     * Brand id passed to every preference read and write, so each brand keeps its own stored
     * values.
     */
    private final String mBrandId;

    private String mCsdsUmsDomain;
    private String mCsdsTokenizerDomain;
    private String mCsdsIdpDomain;
    private String mCsdsPusherDomain;
    private String mCsdsAcCdnDomain;
    private String mCsdsLeCdnDomain;
    private String mCsdsLoggosDomain;
    private String mCsdsSwiftDomain;
    private String mIncaDomain;
    private String mCsdsEventManagerDomain;
    private String mCsdsOtelConsumerSdkDomain;
    private String mAcCdnSdkMinVersion;
    private String mLeCdnSdkMinVersion;
    private boolean mFullConnectionFlowRequired;
    private boolean mAutoMessagesFeatureEnabled;

    public ConnectionParamsCache(String brandId) {
        mBrandId = brandId;
        // Domain and version strings pass null as the last argument to getStringValue, so
        // isCsdsFilled and isVersionsCompatible must cope with these fields being null.
        mCsdsUmsDomain = PreferenceManager.getInstance().getStringValue(CSDS_UMS_DOMAIN_KEY, mBrandId, null);
        mCsdsTokenizerDomain = PreferenceManager.getInstance().getStringValue(CSDS_AMS_TOKENIZER_DOMAIN_KEY, mBrandId, null);
        mCsdsIdpDomain = PreferenceManager.getInstance().getStringValue(CSDS_IDP_DOMAIN_KEY, mBrandId, null);
        mCsdsPusherDomain = PreferenceManager.getInstance().getStringValue(CSDS_PUSHER_DOMAIN_KEY, mBrandId, null);
        mCsdsAcCdnDomain = PreferenceManager.getInstance().getStringValue(CSDS_AC_CDN_DOMAIN_KEY, mBrandId, null);
        mCsdsLeCdnDomain = PreferenceManager.getInstance().getStringValue(CSDS_LE_CDN_DOMAIN_KEY, mBrandId, null);
        mCsdsLoggosDomain = PreferenceManager.getInstance().getStringValue(CSDS_LOGGOS_DOMAIN_KEY, mBrandId, null);
        mCsdsSwiftDomain = PreferenceManager.getInstance().getStringValue(CSDS_SWIFT_DOMAIN_KEY, mBrandId, null);
        mIncaDomain = PreferenceManager.getInstance().getStringValue(CSDS_INCA_KEY, mBrandId, null);
        mCsdsEventManagerDomain = PreferenceManager.getInstance().getStringValue(CSDS_EVENT_MANAGER_DOMAIN_KEY, mBrandId, null);
        mCsdsOtelConsumerSdkDomain = PreferenceManager.getInstance().getStringValue(CSDS_OTEL_CONSUMER_SDK_KEY, mBrandId, null);
        mAcCdnSdkMinVersion = PreferenceManager.getInstance().getStringValue(AC_CDN_VERSION_KEY, mBrandId, null);
        mLeCdnSdkMinVersion = PreferenceManager.getInstance().getStringValue(LE_CDN_VERSION_KEY, mBrandId, null);
        // The two flags pass different last arguments: true for the full-flow flag and false for
        // auto messages.
        mFullConnectionFlowRequired = PreferenceManager.getInstance().getBooleanValue(FULL_CONNECTION_FLOW_REQUIRED_KEY, mBrandId, true);
        mAutoMessagesFeatureEnabled = PreferenceManager.getInstance().getBooleanValue(AUTO_MESSAGES_ENABLED_KEY, mBrandId, false);
    }

    @Override
    public boolean updateCsdsDomains(HashMap<String, String> csdsDomains) {
        // Becomes true once any call below reports that an already-cached domain got a different
        // value, and is never reset, so a single change among the eleven keys is enough.
        boolean shouldForceCdnUpdate = false;
        // A null map is logged and returns false before any preference write or monitoring call.
        if (csdsDomains == null) {
            LPLog.INSTANCE.e(TAG, ErrorCode.ERR_0000000F, "updateCsdsDomains: domains received are null");
            return shouldForceCdnUpdate;
        }
        // Each key is checked in its own if statement with no short-circuit, so all present
        // entries are stored even after an earlier one has already set the result.
        if (updateDomain(csdsDomains, CSDS_UMS_DOMAIN_KEY, mCsdsUmsDomain)) {
            shouldForceCdnUpdate = true;
        }
        if (updateDomain(csdsDomains, CSDS_AMS_TOKENIZER_DOMAIN_KEY, mCsdsTokenizerDomain)) {
            shouldForceCdnUpdate = true;
        }
        if (updateDomain(csdsDomains, CSDS_IDP_DOMAIN_KEY, mCsdsIdpDomain)) {
            shouldForceCdnUpdate = true;
        }
        if (updateDomain(csdsDomains, CSDS_PUSHER_DOMAIN_KEY, mCsdsPusherDomain)) {
            shouldForceCdnUpdate = true;
        }
        if (updateDomain(csdsDomains, CSDS_AC_CDN_DOMAIN_KEY, mCsdsAcCdnDomain)) {
            shouldForceCdnUpdate = true;
        }
        if (updateDomain(csdsDomains, CSDS_LE_CDN_DOMAIN_KEY, mCsdsLeCdnDomain)) {
            shouldForceCdnUpdate = true;
        }
        if (updateDomain(csdsDomains, CSDS_LOGGOS_DOMAIN_KEY, mCsdsLoggosDomain)) {
            shouldForceCdnUpdate = true;
        }
        if (updateDomain(csdsDomains, CSDS_SWIFT_DOMAIN_KEY, mCsdsSwiftDomain)) {
            shouldForceCdnUpdate = true;
        }
        if (updateDomain(csdsDomains, CSDS_INCA_KEY, mIncaDomain)) {
            shouldForceCdnUpdate = true;
        }
        if (updateDomain(csdsDomains, CSDS_EVENT_MANAGER_DOMAIN_KEY, mCsdsEventManagerDomain)) {
            shouldForceCdnUpdate = true;
        }
        if (updateDomain(csdsDomains, CSDS_OTEL_CONSUMER_SDK_KEY, mCsdsOtelConsumerSdkDomain)) {
            shouldForceCdnUpdate = true;
        }

        // Monitoring receives the whole incoming map whether or not anything changed, but only
        // when it is initialized; otherwise it is skipped with no log.
        if (MonitoringFactory.INSTANCE.isInitialized()) {
            MonitoringFactory.INSTANCE.getMonitoring().getParamsCache().updateCsdsDomains(csdsDomains);
        }

        return shouldForceCdnUpdate;
    }

    @Override
    public void updateAcCdnVersion(String newVersion) {
        // A null version is ignored, keeping both the stored and the cached value; otherwise the
        // preference is written before the field.
        if (newVersion != null) {
            PreferenceManager.getInstance().setStringValue(AC_CDN_VERSION_KEY, mBrandId, newVersion);
            mAcCdnSdkMinVersion = newVersion;
        }
    }

    @Override
    public void updateLeCdnVersion(String newVersion) {
        // Same null handling and write order as updateAcCdnVersion.
        if (newVersion != null) {
            PreferenceManager.getInstance().setStringValue(LE_CDN_VERSION_KEY, mBrandId, newVersion);
            mLeCdnSdkMinVersion = newVersion;
        }
    }

    @Override
    public boolean isCsdsFilled() {
        // Requires eight of the domains; the swift, event manager and otel domains may still be
        // null while this returns true.
        return mCsdsUmsDomain != null &&
                mCsdsTokenizerDomain != null &&
                mCsdsIdpDomain != null &&
                mCsdsPusherDomain != null &&
                mCsdsAcCdnDomain != null &&
                mCsdsLeCdnDomain != null &&
                mCsdsLoggosDomain != null &&
                mIncaDomain != null;
    }

    @Override
    public String getServiceDomain(String serviceName) {
        String domainToReturn = null;
        // A switch on a String throws NullPointerException for a null serviceName. A name that
        // matches no key returns null, as does a known key whose domain was never stored or
        // received.
        switch (serviceName) {
            case CSDS_UMS_DOMAIN_KEY: {
                domainToReturn = mCsdsUmsDomain;
                break;
            }
            case CSDS_AMS_TOKENIZER_DOMAIN_KEY: {
                domainToReturn = mCsdsTokenizerDomain;
                break;
            }
            case CSDS_IDP_DOMAIN_KEY: {
                domainToReturn = mCsdsIdpDomain;
                break;
            }
            case CSDS_PUSHER_DOMAIN_KEY: {
                domainToReturn = mCsdsPusherDomain;
                break;
            }
            case CSDS_AC_CDN_DOMAIN_KEY: {
                domainToReturn = mCsdsAcCdnDomain;
                break;
            }
            case CSDS_LE_CDN_DOMAIN_KEY: {
                domainToReturn = mCsdsLeCdnDomain;
                break;
            }
            case CSDS_LOGGOS_DOMAIN_KEY: {
                domainToReturn = mCsdsLoggosDomain;
                break;
            }
            case CSDS_SWIFT_DOMAIN_KEY: {
                domainToReturn = mCsdsSwiftDomain;
                break;
            }
            case CSDS_INCA_KEY: {
                domainToReturn = mIncaDomain;
                break;
            }
            case CSDS_EVENT_MANAGER_DOMAIN_KEY: {
                domainToReturn = mCsdsEventManagerDomain;
                break;
            }
            case CSDS_OTEL_CONSUMER_SDK_KEY: {
                domainToReturn = mCsdsOtelConsumerSdkDomain;
                break;
            }
        }
        return domainToReturn;
    }

    @Override
    public boolean isVersionsCompatible() {
        // Unknown versions count as compatible: if either field is null the result is true without
        // any validation. For example, an AC version that is set with an LE version that is null
        // gives true; when both are set, both must pass VersionUtils.isValidSdkVersion.
        return mLeCdnSdkMinVersion == null || mAcCdnSdkMinVersion == null ||
                (VersionUtils.isValidSdkVersion(mAcCdnSdkMinVersion) && VersionUtils.isValidSdkVersion(mLeCdnSdkMinVersion));
    }

    @Override
    public boolean isFullConnectionFlowRequired() {
        return mFullConnectionFlowRequired;
    }

    @Override
    public void setFullConnectionFlowRequired(boolean fullConnectionFlowRequired) {
        // The field is set before the preference write, so callers of this instance see the new
        // value at once; the stored copy is what a later instance loads.
        mFullConnectionFlowRequired = fullConnectionFlowRequired;
        PreferenceManager.getInstance().setBooleanValue(FULL_CONNECTION_FLOW_REQUIRED_KEY, mBrandId, fullConnectionFlowRequired);
    }

    @Override
    public boolean isAutoMessagesFeatureEnabled() {
        return mAutoMessagesFeatureEnabled;
    }

    @Override
    public void setAutoMessagesFeatureEnabled(boolean autoMessagesFeatureEnabled) {
        // Same field-then-preference order as setFullConnectionFlowRequired.
        mAutoMessagesFeatureEnabled = autoMessagesFeatureEnabled;
        PreferenceManager.getInstance().setBooleanValue(AUTO_MESSAGES_ENABLED_KEY, mBrandId, autoMessagesFeatureEnabled);
    }

    /**
     * Stores the map's value for one key both in preferences and in the matching field, and
     * returns true only when the key already had a cached value that differs. For example, cached
     * x with incoming y gives true; cached null with incoming y stores y but gives false; a key
     * missing from the map changes nothing and gives false. oldDomainValue is the field as the
     * caller read it, and the switch below overwrites that field only after the comparison.
     */
    private boolean updateDomain(HashMap<String, String> csdsDomains, String csdsDomainKey, String oldDomainValue) {
        boolean updated = false;
        String domain = csdsDomains.get(csdsDomainKey);
        if (domain != null) {
            // The value is persisted even when it equals the cached one.
            PreferenceManager.getInstance().setStringValue(csdsDomainKey, mBrandId, domain);
            if (oldDomainValue != null && !domain.equals(oldDomainValue)) {
                updated = true;
            }
            // A key with no case in this switch would be persisted but not cached, so a new domain
            // needs a case here, another in getServiceDomain and a load in the constructor.
            switch (csdsDomainKey) {
                case CSDS_UMS_DOMAIN_KEY: {
                    mCsdsUmsDomain = domain;
                    break;
                }
                case CSDS_AMS_TOKENIZER_DOMAIN_KEY: {
                    mCsdsTokenizerDomain = domain;
                    break;
                }
                case CSDS_IDP_DOMAIN_KEY: {
                    mCsdsIdpDomain = domain;
                    break;
                }
                case CSDS_PUSHER_DOMAIN_KEY: {
                    mCsdsPusherDomain = domain;
                    break;
                }
                case CSDS_AC_CDN_DOMAIN_KEY: {
                    mCsdsAcCdnDomain = domain;
                    break;
                }
                case CSDS_LE_CDN_DOMAIN_KEY: {
                    mCsdsLeCdnDomain = domain;
                    break;
                }
                case CSDS_LOGGOS_DOMAIN_KEY: {
                    mCsdsLoggosDomain = domain;
                    break;
                }
                case CSDS_SWIFT_DOMAIN_KEY: {
                    mCsdsSwiftDomain = domain;
                    break;
                }
                case CSDS_INCA_KEY: {
                    mIncaDomain = domain;
                    break;
                }
                case CSDS_EVENT_MANAGER_DOMAIN_KEY: {
                    mCsdsEventManagerDomain = domain;
                    break;
                }
                case CSDS_OTEL_CONSUMER_SDK_KEY: {
                    mCsdsOtelConsumerSdkDomain = domain;
                    break;
                }
            }
        }
        return updated;
    }
}
