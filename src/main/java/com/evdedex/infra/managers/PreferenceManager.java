/*
 * Stores typed values in one private SharedPreferences file that is opened lazily by a
 * double-checked singleton, using the application context held by Infra. Every getter and setter
 * scopes its key to a brand or account by appending "$$" and that id to the name, so one key name
 * keeps a separate value per brand. Writes go through apply(), which updates the in-memory map at
 * once and writes to disk in the background. The public constants are the key names callers pass
 * in, and clearAll wipes the whole file at once.
 */
package com.evdedex.infra.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdedex.infra.Infra;
import com.evdedex.infra.log.LPLog;

import java.util.Set;

public class PreferenceManager {
    private static final String TAG = "PreferenceManager";

    /**
     * Name of the single preferences file, opened with MODE_PRIVATE so only this app can read it.
     */
    private static final String LP_SHARED_FILENAME = "lp_shared";
    public static final String APP_LEVEL_PREFERENCES = "appLevelPreferences";
    public static final String SDK_VERSION_CHANGED_CLEAR_DATABASE_KEY = "SDK_VERSION_CHANGED_CLEAR_DATABASE_KEY";
    public static final String SDK_VERSION_PREFERENCE_KEY = "SDK_VERSION_PREFERENCE_KEY";
    public static final String RESET_DB_ENCRYPTION_SERVICE_KEY = "RESET_DB_ENCRYPTION_SERVICE_KEY";

    public static final String KILL_SWITCH_PHOTO_SHARING_ENABLED_PREFERENCE_KEY = "kill_switch_photo_sharing_enabled_preference_key";
    public static final String SITE_SETTINGS_PHOTO_SHARING_ENABLED_PREFERENCE_KEY = "site_settings_photo_sharing_enabled_preference_key";
    public static final String SITE_SETTINGS_VOICE_SHARING_ENABLED_PREFERENCE_KEY = "site_settings_voice_sharing_enabled_preference_key";
    public static final String SITE_SETTINGS_SDK_ANALYTICS_ENABLED_PREFERENCE_KEY = "site_settings_sdk_analytics_enabled_preference_key";
    public static final String SITE_SETTINGS_EVENT_MANAGER_DOMAIN_PREFERENCE_KEY = "site_settings_event_manager_domain_preference_key";
    public static final String SITE_SETTINGS_THUMBNAIL_BLUR_ENABLED_PREFERENCE_KEY = "site_settings_thumbnail_blur_enabled_preference_key";

    public static final String SITE_SETTING_DATA_MASKING_PREFERENCE_KEY = "SITE_SETTING_DATA_MASKING_PREFERENCE_KEY";

    public static final String ENABLE_TRANSCENDENT_MESSAGES_PREFERENCE_KEY = "enable_transcendent_messages_preference_key";

    public static final String SITE_SETTINGS_BLOCK_TEXT_INPUT_VALUE_PREFERENCE_KEY = "site_settings_block_text_input_value_preference_key";
    public static final String SITE_SETTINGS_BLOCK_SC_WHEN_NOT_LAST_MESSAGE_PREFERENCE_KEY = "site_settings_block_sc_when_not_last_message_preference_key";

    public static final String CONFIGURATION_DATA_PUBLISH_DATE_PREFERENCE_KEY = "configuration_data_publish_date_preference_key";

    public static final String IS_PUSHER_REGISTERED_PREFERENCE_KEY = "IS_PUSHER_REGISTERED_PREFERENCE_KEY";

    public static final String APP_ID_PREFERENCE_KEY = "APP_ID_PREFERENCE_KEY";
    public static final String PUSHER_DEVICE_TOKEN_PREFERENCE_KEY = "PUSHER_DEVICE_TOKEN_PREFERENCE_KEY";

    public static final String CONSUMER_UNREGISTER_PUSHER_PREFERENCE_KEY = "CONSUMER_UNREGISTER_PUSHER_PREFERENCE_KEY";

    public static final String KEY_TYPED_TEXT = "KEY_TYPED_TEXT";

    public static final String KEY_LATEST_OPEN_CONVERSATION_ID = "latest_open_conversation_id";

    public static final String  KEY_UMS_CONVERSATION_SET = "KEY_UMS_CONVERSATION_SET";

    public static final String KEY_AUTH_CONNECTOR_ID = "KEY_AUTH_CONNECTOR_ID";

    public static final String KEY_WELCOME_MESSAGE_METADATA = "KEY_WELCOME_MESSAGE_METADATA";

    /**
     * Static, yet assigned only by the private constructor, so it is null until getInstance has
     * run once.
     */
    private static volatile SharedPreferences mPreferences;

    private static volatile PreferenceManager Instance = null;

    /**
     * Runs at most once, from getInstance, and needs Infra.instance to already hold a context;
     * otherwise this line throws and no instance is stored.
     */
    private PreferenceManager() {
        Context context = Infra.instance.getApplicationContext();
        mPreferences = context.getSharedPreferences(LP_SHARED_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * The unlocked null check keeps the common path lock-free, and the second check under the lock
     * stops two racing threads from each building an instance; volatile makes the finished object
     * visible to other threads.
     */
    public static PreferenceManager getInstance() {
        if (Instance == null) {
            synchronized (PreferenceManager.class) {
                if (Instance == null) {
                    Instance = new PreferenceManager();
                }
            }
        }
        return Instance;
    }

    /**
     * Like the other setters, this queues the write with apply() and returns before it reaches
     * disk, so a failed write is not reported here.
     */
    public void setLongValue(String longValueName, String brandId, long value) {
        mPreferences.edit().putLong(buildKey(longValueName, brandId), value).apply();
    }

    public long getLongValue(String longValueName, String brandId, long defaultValue) {
        return mPreferences.getLong(buildKey(longValueName, brandId), defaultValue);
    }

    public void setBooleanValue(String booleanValueName, String brandId, boolean value) {
        mPreferences.edit().putBoolean(buildKey(booleanValueName, brandId), value).apply();
    }

    public boolean getBooleanValue(String booleanValueName, String brandId, boolean defaultValue) {
        return mPreferences.getBoolean(buildKey(booleanValueName, brandId), defaultValue);
    }

    /**
     * The passed set is only the fallback returned when the brand-scoped key is absent; it is not
     * stored.
     */
    public Set<String> getStringSet(String key, String brandId, Set<String> values) {
        return mPreferences.getStringSet(buildKey(key, brandId), values);
    }

    public void setIntValue(String integerValueName, String brandId, int value) {
        mPreferences.edit().putInt(buildKey(integerValueName, brandId), value).apply();
    }

    public int getIntValue(String integerValueName, String brandId, int defaultValue) {
        return mPreferences.getInt(buildKey(integerValueName, brandId), defaultValue);
    }

    public String getStringValue(String stringValueName, String brandId, String defaultValue) {
        return mPreferences.getString(buildKey(stringValueName, brandId), defaultValue);
    }

    public void setStringValue(String stringValueName, String brandId, String value) {
        mPreferences.edit().putString(buildKey(stringValueName, brandId), value).apply();
    }

    public void setStringsSet(String stringSetName,String brandId, Set<String> values) {
        mPreferences.edit().putStringSet(buildKey(stringSetName,brandId), values).apply();
    }

    /**
     * Removes only the entry for this brand; the same key name under other brands stays.
     */
    public void remove(String key,String brandId) {
        mPreferences.edit().remove(buildKey(key,brandId)).apply();
    }

    public boolean contains(String key,String brandId) {
        return mPreferences.contains(buildKey(key,brandId));
    }

    /**
     * Unlike remove, this ignores brand scoping and erases every brand's values in the file.
     */
    public void clearAll() {
        LPLog.INSTANCE.d(TAG, "Clearing all data");
        mPreferences.edit().clear().apply();
    }

    /**
     * For example, key "KEY_TYPED_TEXT" with accountId "42" becomes "KEY_TYPED_TEXT$$42"; a null
     * accountId concatenates as "null", giving "KEY_TYPED_TEXT$$null".
     */
    private String buildKey(String key, String accountId) {
        return key + "$$" + accountId;
    }
}
