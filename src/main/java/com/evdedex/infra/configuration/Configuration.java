/*
 * Resolves configuration values by first checking for a runtime override in a private
 * SharedPreferences file, keyed by the resource id as a decimal string. If there is no override,
 * it falls back to the value compiled into the app's resources. The set methods write those
 * overrides, and clearAll removes them all, so later getters return the resource defaults again.
 * Every lookup uses the application context from Infra.instance, so that must be available before
 * any call. scanXmlIdsAndNames reflects over a resource class's public fields and keeps only the
 * names listed in a JSON array loaded from a raw resource, producing an id-to-name map of the
 * elements that can be overridden at runtime.
 */
package com.evdedex.infra.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.annotation.BoolRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.evdedex.infra.Infra;
import com.evdedex.infra.R;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.utils.AndroidFrameworkUtils;
import com.evdedex.infra.utils.MetricsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class to get all runtime configurations.
 */
public class Configuration {

    // region Logger
    private static final String TAG = "Configuration";
    // endregion



    // runtime configuration

    private static final String SHARED_PREFERENCES_FILE_NAME = "lp_runtime_config";

    public static boolean getBoolean(@BoolRes int resId) throws Resources.NotFoundException {
        Context context = Infra.instance.getApplicationContext();
        // The resource default is evaluated before the preference lookup, so a missing resource
        // throws Resources.NotFoundException even when an override is stored under that id.
        return getConfigurationShPrefs().getBoolean(String.valueOf(resId), context.getResources().getBoolean(resId));
    }

    /**
     * In dps.
     */
    public static float getDimension(@DimenRes int resId) {
        return getDimension(resId, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Pls use their unit:
     * {@code TypedValue.COMPLEX_UNIT_DIP TypedValue.COMPLEX_UNIT_SP}
     */
    public static float getDimension(@DimenRes int resId, int typedDimensionValueUnit) {
        // Stays 0 for an unsupported unit, so such a call with no stored override logs a warning
        // and returns 0.
        float dimension = 0f;
        Context context = Infra.instance.getApplicationContext();
        try {
            // Opens the same preferences file that getConfigurationShPrefs returns, but fetches it
            // directly from the context obtained above.
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
            switch (typedDimensionValueUnit) {
                case TypedValue.COMPLEX_UNIT_PX:
                    dimension = context.getResources().getDimension(resId);
                    break;
                // The no-argument overload always lands here, so dimension defaults are reported
                // in dp rather than raw pixels.
                case TypedValue.COMPLEX_UNIT_DIP:
                    dimension = MetricsUtils.INSTANCE.convertPixelsToDp(context.getResources().getDimension(resId), context);
                    break;
                case TypedValue.COMPLEX_UNIT_SP:
                    dimension = MetricsUtils.INSTANCE.convertPixelsToSp(context.getResources().getDimension(resId), context);
                    break;
                default:
                    LPLog.INSTANCE.w(TAG, "not supported unit");
            }
            // A stored override is returned exactly as saved, with no unit conversion, so it must
            // already be in the requested unit; the converted resource value is only the fallback.
            return sharedPreferences.getFloat(String.valueOf(resId), dimension);
        } catch (Resources.NotFoundException e){
            LPLog.INSTANCE.e(TAG, ErrorCode.ERR_0000002F, "getDimension: ", e);
            return -1f;
        }
    }

    public static int getInteger(@IntegerRes int resId) throws Resources.NotFoundException {
        Context context = Infra.instance.getApplicationContext();
        // Same order as getBoolean: the resource default is read first, so a missing integer
        // resource throws regardless of any override.
        return getConfigurationShPrefs().getInt(String.valueOf(resId), context.getResources().getInteger(resId));
    }

    public static String getString(@StringRes int resId) throws Resources.NotFoundException {
        Context context = Infra.instance.getApplicationContext();
        return getConfigurationShPrefs().getString(String.valueOf(resId), context.getResources().getString(resId));
    }

    /**
     * NOTICE: getColor() function of source code is deprecated so
     * We need to use ContextCompat.getColor()
     */
    @SuppressWarnings("deprecation")
    public static int getColor(@ColorRes int resId, @NonNull Context context) {
        // The fallback colour is resolved through the caller's context, not Infra's, while the
        // override is still read from the shared preferences file as an int.
        return getConfigurationShPrefs().getInt(String.valueOf(resId), ContextCompat.getColor(context, resId));
    }

    public static void set(int resId, String runtimeValue) {
        // apply() makes the value visible to later reads on the same preferences object at once
        // and writes it to disk in the background.
        getConfigurationShPrefs().edit().putString(String.valueOf(resId), runtimeValue).apply();
    }

    public static void set(int resId, boolean runtimeValue) {
        getConfigurationShPrefs().edit().putBoolean(String.valueOf(resId), runtimeValue).apply();
        removeIfNull(resId, runtimeValue);
    }

    public static void set(int resId, float runtimeValue) {
        getConfigurationShPrefs().edit().putFloat(String.valueOf(resId), runtimeValue).apply();
        removeIfNull(resId, runtimeValue);
    }

    public static void set(int resId, int runtimeValue) {
        getConfigurationShPrefs().edit().putInt(String.valueOf(resId), runtimeValue).apply();
        removeIfNull(resId, runtimeValue);
    }

    public static void clearAll() {
        // Removes every override in the file, including values written by all the set overloads.
        getConfigurationShPrefs().edit().clear().apply();
    }

    private static void removeIfNull(int resId, @Nullable Object configObj) {
        if (configObj == null) {
            getConfigurationShPrefs().edit().remove(String.valueOf(resId)).apply();
        }
    }

    private static SharedPreferences getConfigurationShPrefs() {
        Context context = Infra.instance.getApplicationContext();
        // The preferences object is fetched again on each call, so no reference is cached in this
        // class.
        return context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * This function will scan for available element identifiers for a given "R.type." to find those configurable via runtime configuration.
     *
     * @param rElementInnerClass the class file to scan
     * @return an element identifier (R.id.<ELEMENT_NAME>) to element name map
     */
    public static HashMap<Integer, String> scanXmlIdsAndNames(Class<?> rElementInnerClass) {
        Field[] fields;
        HashMap<Integer, String> fieldIdMap = new HashMap<>();
        if (rElementInnerClass == null) {
            // A null class yields an empty map rather than an exception.
            return fieldIdMap;
        }
        try {
            fields = rElementInnerClass.getFields();
            // The allowed names are loaded once per scan, before the field loop, so each scan
            // reparses the JSON.
            Set<String> keySet = getConfigurationKeySet();
            for (Field field : fields) {
                if (field == null) {
                    continue;
                }
                // Fields are static, so no receiver is needed; a field that cannot be read as an
                // int throws, and the catch below ends the scan with whatever entries were already
                // added.
                int id = field.getInt(null);
                // Only fields whose exact name appears in the JSON key list are kept; any other
                // constant in the class is ignored.
                if (keySet.contains(field.getName())) {
                    fieldIdMap.put(id, field.getName());
                }
            }
        } catch (Exception e) {
            LPLog.INSTANCE.e(TAG, ErrorCode.ERR_00000031, "Failed to generate key-value map.", e);
        }
        // Always returns a map: it is empty on null input or parse failure, and partial if an
        // exception stopped the loop.
        return fieldIdMap;
    }

    /**
     * @return JSON keys of supported runtime configuration elements for this library.
     */
    private static Set<String> getConfigurationKeySet() {
        Set<String> keySet = new HashSet<>();
        try {
            JSONObject configurationKeysJsonObject = new JSONObject(Android.loadConfigurationKeysJsonString());
            // Expects a top-level object holding a string array under "runtimeConfigurationKeys";
            // if it is missing or malformed, the set stays empty or partly filled.
            JSONArray configurationKeysJsonArray = configurationKeysJsonObject.getJSONArray(RUNTIME_CONFIGURATION_KEYS);
            for (int i = 0; i < configurationKeysJsonArray.length(); i++) {
                keySet.add(configurationKeysJsonArray.getString(i));
            }
        } catch (JSONException e) {
            LPLog.INSTANCE.e(TAG, ErrorCode.ERR_00000032, "JSONException while parsing configurationKeys JSON.", e);
        }
        return keySet;
    }

    private final static String RUNTIME_CONFIGURATION_KEYS = "runtimeConfigurationKeys";

    public static class Android {

        /**
         * @return loads the runtime configuration keys JSON file from disk as a String.
         */
        public static String loadConfigurationKeysJsonString() {
            // Stays null if opening or reading the raw file fails, and the caller then receives
            // null.
            String json = null;
            try {

                InputStream is = AndroidFrameworkUtils.getResources().openRawResource(R.raw.runtime_configuration_keys);
                int size = is.available();
                byte[] buffer = new byte[size];
                // noinspection ResultOfMethodCallIgnored
                is.read(buffer);
                is.close();
                // The whole raw file is read into one buffer and decoded as UTF-8 before being
                // handed back for JSON parsing.
                json = new String(buffer, StandardCharsets.UTF_8);
            } catch (IOException e) {
                LPLog.INSTANCE.e(TAG, ErrorCode.ERR_00000033, "IOException while loading configurationKeys from disk.", e);
            }
            return json;
        }
    }
}
