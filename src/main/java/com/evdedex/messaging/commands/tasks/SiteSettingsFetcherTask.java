/*
 * Fetches a brand's site settings as a JSON array, copies the recognised entries into fields,
 * saves them to app-level preferences, and checks the SDK version against the server's minimum.
 * execute() builds a SiteSettingsRequest from the brand's service domain and certificate pinning
 * keys. The callback then either parses the body or maps the error, and reports exactly one
 * outcome to mCallback. mBrandId and mCallback are inherited and must be set before execute()
 * runs. Only a certificate failure or an SDK version the server rejects ends the task with an
 * error.
 */
package com.evdedex.messaging.commands.tasks;

import android.text.TextUtils;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.network.http.requests.SiteSettingsRequest;
import com.evdedex.infra.utils.VersionUtils;
import com.evdedex.messaging.LpError;
import com.evdedex.messaging.TaskType;
import com.evdedex.messaging.controller.AccountsController;
import com.evdedex.messaging.controller.connection.IConnectionParamsCache;
import com.evdedex.messaging.model.AmsConnectionAnalytics;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed values live in instance fields, so a later run on the same instance starts from whatever
 * the previous run left behind.
 */
public class SiteSettingsFetcherTask extends BaseAmsAccountConnectionTask {
    private static final String TAG = "SiteSettingsFetcherTask";

    // site settings keys
    public static final String SITE_SETTINGS_PROPERTY_NAME_ID = "id";
    /**
     * Each array element is expected to look like {"id": "<setting id>", "propertyValue":
     * {"value": ...}}. Ids are matched case-insensitively against the constants below.
     */
    public static final String SITE_SETTINGS_PROPERTY_NAME_PROPERTY_VALUE = "propertyValue";
    public static final String SITE_SETTINGS_PROPERTY_NAME_VALUE = "value";
    public static final String TRUE_STRING = "true";
    public static final String FALSE_STRING = "false";
    public static final String SITE_SETTINGS_PHOTO_SHARING_ID_VALUE = "messaging.file.sharing.enabled";
    public static final String SITE_SETTINGS_AUDIO_SHARING_ID_VALUE = "messaging.audio.sharing.enabled";
    public static final String SITE_SETTINGS_MIN_VERSION_ID_VALUE = "messaging.android.sdk.min.version";
    public static final String SITE_SETTINGS_SDK_ANALYTICS_ID_VALUE = "messaging.android.sdk.analytics.enabled";
    public static final String SITE_SETTINGS_EVENT_MANAGER_DOMAIN_ID_VALUE = "messaging.sdk.event.manager.domain";
    public static final String SITE_SETTINGS_CONTROLLER_BOT_ID_VALUE = "le.site.cobrowse.controllerBotPreferredForSystemMessages";
    public static final String SITE_SETTINGS_FILE_SHARING_BLUR_THUMBNAILS_ID_VALUE = "messaging.file.sharing.blurThumbnails";
    public final String SITE_SETTINGS_DATA_MASKING_WINDOW_TIME = "messaging.consumer.unmasked.conversation.after.closed.minutes";

    /**
     * Source of the service domain, the pinning keys and the per-brand connection cache.
     */
    private final AccountsController mAccountsController;

    /**
     * The defaults below hold until a site setting overrides them.
     */
    private boolean mPhotoSharingEnabled = true; // default value
    private boolean mVoiceSharingEnabled = true; // default value
    /**
     * Null means the last response had no minimum-version entry. It is reset before each parse.
     */
    private String mMinSdkVersionFromServer;
    private boolean mSDKAnalyticsEnabled = true; // default value
    /**
     * Stays null when no event manager domain entry arrives, and null is what gets saved.
     */
    private String mEventManagerDomain;
    private boolean enableTranscendentMessages = true;
    /**
     * Only ever switched on by parsing, never back off.
     */
    private boolean enableThumbnailBlur = false;


    public SiteSettingsFetcherTask(AccountsController accountsController) {
        mAccountsController = accountsController;
    }

    @Override
    public void execute(){
        LPLog.INSTANCE.d(TAG, "Running site settings check task...");
        AmsConnectionAnalytics.siteSettingsFetcherTaskStart();
        // The site settings host is looked up under the "acCdnDomain" service key for this brand.
        String siteSettingsServiceDomain = mAccountsController.getServiceUrl(mBrandId, "acCdnDomain");
        // The pinning keys go to the request, so a server whose certificate does not match fails
        // with SSLPeerUnverifiedException and reaches onError.
        List<String> certificates = mAccountsController.getCertificatePinningKeys(mBrandId);

        new SiteSettingsRequest(siteSettingsServiceDomain, mBrandId, certificates,
                new ICallback<String, Exception>() {
                    @Override
                    public void onSuccess(String siteSettingsJsonString) {
                        // A null or empty body skips parsing entirely, so neither the fields nor
                        // the preferences change.
                        if (!TextUtils.isEmpty(siteSettingsJsonString)) {
                            // Cleared so that a version left over from an earlier run cannot
                            // trigger the version check when this response has none.
                            mMinSdkVersionFromServer = null; // init
                            boolean success = parseConfigurationData(siteSettingsJsonString);
                            // The parse result only picks the log line. The version check still
                            // runs after a failed parse, and it may use a version parsed before
                            // the failure.
                            if(success){
                                LPLog.INSTANCE.d(TAG, "onSuccess: Got photo sharing enable value from site settings: "+ mPhotoSharingEnabled);
                            } else {
                                LPLog.INSTANCE.w(TAG, "onSuccess: Cannot get photo sharing enable value from site settings. " +
                                        "Use default (true)");
                            }

                            // if we got min sdk from site settings, use it
                            if(mMinSdkVersionFromServer != null) {
                                LPLog.INSTANCE.d(TAG, "onSuccess: Checking SDK version against version from site-settings");
                                IConnectionParamsCache cache = mAccountsController.getConnectionParamsCache(mBrandId);
                                if (cache != null) {
                                    // The cache gets the server version before it is validated, so
                                    // even a version that fails the check is recorded.
                                    cache.updateAcCdnVersion(mMinSdkVersionFromServer);
                                } else {
                                    LPLog.INSTANCE.d(TAG, "onSuccess: did not get connection cache params for brand with id: " + mBrandId);
                                }
                                // A failing version ends the task with a VERSION error and
                                // returns. It skips the end analytics event and onTaskSuccess.
                                if (!VersionUtils.isValidSdkVersion(mMinSdkVersionFromServer)) {
                                    final String detailMessage = "Current SDK version is smaller than the one " +
                                            "from the server (" + mMinSdkVersionFromServer + "). SDK will not connect. Please upgrade SDK. ";
                                    mCallback.onTaskError(TaskType.VERSION, LpError.INVALID_SDK_VERSION, new Exception(detailMessage));
                                    return;
                                }
                            } else {
                                LPLog.INSTANCE.w(TAG, "onSuccess: did not get min SDK version from site-settings. Ignore and continue as usual");
                            }

                            // if got here and no exception, then all should be fine
                            AmsConnectionAnalytics.siteSettingsFetcherTaskEnd();
                            mCallback.onTaskSuccess();

                        } else {
                            // No settings: nothing to apply, the defaults stay.
                            mCallback.onTaskSuccess();
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        // Only a certificate mismatch is fatal. Any other failure, such as a
                        // timeout, reports success so the connection goes on with the current
                        // values.
                        if (exception instanceof SSLPeerUnverifiedException) {
                            mCallback.onTaskError(TaskType.INVALID_CERTIFICATE, LpError.INVALID_CERTIFICATE, exception);
                        } else {
                            mCallback.onTaskSuccess();
                        }
                    }
                }
        ).execute();
    }

    /**
     * Returns true only when the whole array parses. Preferences and the analytics flag are
     * written only in that case. On false, fields assigned before the failing element keep their
     * new values in memory, but nothing is persisted.
     */
    private boolean parseConfigurationData(String siteSettingsJsonString) {
        // Saved as -1 when the response has no data masking entry.
        int dataMaskingWindowTime = -1; // -1 if there is no value
        try {
            // Reset on every parse so that a "false" from an earlier response does not persist
            // once the entry is gone.
            mPhotoSharingEnabled = true; // default
            JSONArray jsonarray = new JSONArray(siteSettingsJsonString);

            for (int i = 0; i < jsonarray.length(); i++) {
                // A non-object element, or a missing "id", throws JSONException and aborts the
                // rest of the array.
                JSONObject jsonobject = jsonarray.getJSONObject(i);

                // get value in site settings
                String id = jsonobject.getString(SITE_SETTINGS_PROPERTY_NAME_ID);
                if(id.equalsIgnoreCase(SITE_SETTINGS_PHOTO_SHARING_ID_VALUE)) { // we found the entry for photo sharing
                    // Each branch requires "propertyValue.value". A matching id without it throws
                    // and fails the whole parse.
                    JSONObject propertyValue = jsonobject.getJSONObject(SITE_SETTINGS_PROPERTY_NAME_PROPERTY_VALUE);
                    String enabled = propertyValue.getString(SITE_SETTINGS_PROPERTY_NAME_VALUE);
                    // Only "false", in any case, disables photo sharing. A value such as "no"
                    // leaves it enabled.
                    if (enabled.equalsIgnoreCase(FALSE_STRING)) {
                        mPhotoSharingEnabled = false;
                        LPLog.INSTANCE.d(TAG, "parseConfigurationData: photo sharing is disabled in SiteSettings");
                    }
                } else if (id.equalsIgnoreCase(SITE_SETTINGS_AUDIO_SHARING_ID_VALUE)) {
                    JSONObject propertyValue = jsonobject.getJSONObject(SITE_SETTINGS_PROPERTY_NAME_PROPERTY_VALUE);
                    String audioEnabled = propertyValue.getString(SITE_SETTINGS_PROPERTY_NAME_VALUE);
                    if (audioEnabled.equalsIgnoreCase(FALSE_STRING)) {
                        // Audio has three outcomes: "false" disables, "true" enables, and any
                        // other value keeps the current field value.
                        mVoiceSharingEnabled = false;
                    } else if(audioEnabled.equalsIgnoreCase(TRUE_STRING)){
                        mVoiceSharingEnabled = true;
                    }
                    LPLog.INSTANCE.d(TAG, "parseConfigurationData: audio sharing is enabled in SiteSettings = " + mVoiceSharingEnabled);
                } else if (id.equalsIgnoreCase(SITE_SETTINGS_MIN_VERSION_ID_VALUE)) {
                    JSONObject propertyValue = jsonobject.getJSONObject(SITE_SETTINGS_PROPERTY_NAME_PROPERTY_VALUE);
                    // Stored as raw text. Whether it is acceptable is decided later by
                    // VersionUtils.isValidSdkVersion in onSuccess.
                    mMinSdkVersionFromServer = propertyValue.getString(SITE_SETTINGS_PROPERTY_NAME_VALUE);
                    LPLog.INSTANCE.d(TAG, "onSuccess: minSdkVersion from site-settings: " + mMinSdkVersionFromServer);
                } else if (id.equalsIgnoreCase(SITE_SETTINGS_SDK_ANALYTICS_ID_VALUE)) {
                    JSONObject propertyValue = jsonobject.getJSONObject(SITE_SETTINGS_PROPERTY_NAME_PROPERTY_VALUE);
                    String analyticsEnabled = propertyValue.getString(SITE_SETTINGS_PROPERTY_NAME_VALUE);
                    // As with photo sharing, analytics can only be turned off here, never back on
                    // within this method.
                    if (analyticsEnabled.equalsIgnoreCase(FALSE_STRING)) {
                        mSDKAnalyticsEnabled = false;
                        LPLog.INSTANCE.d(TAG, "parseConfigurationData: sdk analytics is disabled in SiteSettings");
                    }
                } else if (id.equalsIgnoreCase(SITE_SETTINGS_EVENT_MANAGER_DOMAIN_ID_VALUE)) {
                    JSONObject propertyValue = jsonobject.getJSONObject(SITE_SETTINGS_PROPERTY_NAME_PROPERTY_VALUE);
                    mEventManagerDomain = propertyValue.getString(SITE_SETTINGS_PROPERTY_NAME_VALUE);
                } else if (id.equalsIgnoreCase(SITE_SETTINGS_CONTROLLER_BOT_ID_VALUE)) {
                    JSONObject propertyValue = jsonobject.getJSONObject(SITE_SETTINGS_PROPERTY_NAME_PROPERTY_VALUE);
                    String controllerBotEnabled = propertyValue.getString(SITE_SETTINGS_PROPERTY_NAME_VALUE);
                    // The flag is true only when the value is "false". For example, "true" gives
                    // false, "false" gives true, and "maybe" gives false.
                    enableTranscendentMessages = controllerBotEnabled.equalsIgnoreCase(FALSE_STRING);
                    LPLog.INSTANCE.d(TAG, "enableTranscendentMessages: " + enableTranscendentMessages);
                } else if (id.equalsIgnoreCase(SITE_SETTINGS_FILE_SHARING_BLUR_THUMBNAILS_ID_VALUE)) {
                    JSONObject propertyValue = jsonobject.getJSONObject(SITE_SETTINGS_PROPERTY_NAME_PROPERTY_VALUE);
                    String blurThumbnail = propertyValue.getString(SITE_SETTINGS_PROPERTY_NAME_VALUE);
                    // Only "true" turns blur on. Any other value leaves the field unchanged.
                    if (blurThumbnail.equalsIgnoreCase(TRUE_STRING)) {
                        enableThumbnailBlur = true;
                        LPLog.INSTANCE.d(TAG, "parseConfigurationData: File sharing thumbnail blur is enabled in SiteSettings");
                    }
                } else if (id.equalsIgnoreCase(SITE_SETTINGS_DATA_MASKING_WINDOW_TIME)) {
                    JSONObject propertyValue = jsonobject.getJSONObject(SITE_SETTINGS_PROPERTY_NAME_PROPERTY_VALUE);
                    // getInt throws on a value it cannot read as an int, which fails the whole
                    // parse and leaves the previous masking time in preferences.
                    dataMaskingWindowTime = propertyValue.getInt(SITE_SETTINGS_PROPERTY_NAME_VALUE);
                }
            }
            // Reached only when every element was read without a JSONException.
            LPLog.INSTANCE.d(TAG, "onSuccess: site settings enablePhotoSharing is: " + mPhotoSharingEnabled);
        } catch (JSONException e) {
            LPLog.INSTANCE.w(TAG, "parseConfigurationData: error fetching photo sharing enabled from site settings. " +
                    "Use default (true)", e);
            // Returning here skips both the preference writes and the analytics service update
            // below.
            return false;
        }

        // All seven values are written together, so the stored settings always come from one fully
        // parsed response.
        PreferenceManager.getInstance().setBooleanValue("site_settings_photo_sharing_enabled_preference_key", "appLevelPreferences", mPhotoSharingEnabled);
        PreferenceManager.getInstance().setBooleanValue("site_settings_voice_sharing_enabled_preference_key", "appLevelPreferences", mVoiceSharingEnabled);
        PreferenceManager.getInstance().setBooleanValue("site_settings_sdk_analytics_enabled_preference_key", "appLevelPreferences", mSDKAnalyticsEnabled);
        PreferenceManager.getInstance().setBooleanValue("enable_transcendent_messages_preference_key", "appLevelPreferences", enableTranscendentMessages);
        PreferenceManager.getInstance().setStringValue("site_settings_event_manager_domain_preference_key", "appLevelPreferences", mEventManagerDomain);
        PreferenceManager.getInstance().setBooleanValue("site_settings_thumbnail_blur_enabled_preference_key", "appLevelPreferences", enableThumbnailBlur);
        // Either the masking time in minutes from the response, or -1 when the entry was absent.
        PreferenceManager.getInstance().setIntValue("SITE_SETTING_DATA_MASKING_PREFERENCE_KEY", "appLevelPreferences", dataMaskingWindowTime);

        // The analytics service is updated in memory as well as in preferences, so the change
        // takes effect without reloading preferences.
        Infra.instance.getAnalyticsService().setIsAnalyticsEnabled(mSDKAnalyticsEnabled);

        return true;
    }

    /**
     * The task name reported to the base class is the log tag.
     */
    @Override
    public String getName() {
        return TAG;
    }
}
