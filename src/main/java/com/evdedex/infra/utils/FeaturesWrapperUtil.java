/*
 * Holds a process-wide map of boolean feature flags keyed by name, seeded with defaults for
 * thirteen known features. getInstance lazily builds one instance using double-checked locking on
 * a volatile field. The constructor fills the static map, so the static putFeature, getFeature and
 * getAllFeatures work only after an instance exists; before that they hit a null map. Callers
 * override or add flags through putFeature and read them through getFeature.
 */
package com.evdedex.infra.utils;

import java.util.HashMap;

public class FeaturesWrapperUtil {
    /**
     * Define feature name:
     */
    private static final String CLEAR_HISTORY_SHOW_CONFIRM_DIALOG = "clear_history_show_confirm_dialog";
    private static final String TTR_MESSAGE_OFF_HOURS_ENABLED = "ttr_message_off_hours_enabled";
    private static final String DISABLE_TTR_POPUP = "disableTTRPopup";
    private static final String SHOW_TIMESTAMP_IN_TTR_NOTIFICATION = "show_timestamp_in_ttr_notification";
    private static final String CONTEXTUAL_MENU_ON_TOOLBAR = "contextual_menu_on_toolbar";
    private static final String SHOW_FEEDBACK = "show_feedback";
    private static final String SHOW_CSAT_THANK_YOU = "show_csat_thank_you";
    private static final String SHOW_AGENT_DETAILS_CSAT = "show_agent_details_csat";
    private static final String SHOW_YES_NO_QUESTION = "show_yes_no_question";
    private static final String ENABLE_PHOTO_SHARING = "enable_photo_sharing";
    private static final String UPLOAD_PHOTO_USING_SERVICE = "upload_photo_using_service";
    private static final String ENABLE_REAL_TIME_MASKING = "enable_real_time_masking";
    private static final String ENABLE_CLIENT_ONLY_MASKING = "enable_client_only_masking";

    /**
     * Default values:
     */
    private static final Boolean CLEAR_HISTORY_SHOW_CONFIRM_DIALOG_DEFAULT_VALUE = true;
    /**
     * Each default pairs by name with a key above; only the constructor reads them, copying them
     * into the map.
     */
    private static final Boolean TTR_MESSAGE_OFF_HOURS_ENABLED_DEFAULT_VALUE = true;
    private static final Boolean DISABLE_TTR_POPUP_DEFAULT_VALUE = false;
    private static final Boolean SHOW_TIMESTAMP_IN_TTR_NOTIFICATION_DEFAULT_VALUE = true;
    private static final Boolean CONTEXTUAL_MENU_ON_TOOLBAR_DEFAULT_VALUE = true;
    private static final Boolean SHOW_FEEDBACK_DEFAULT_VALUE = true;
    private static final Boolean SHOW_CSAT_THANK_YOU_DEFAULT_VALUE = true;
    private static final Boolean SHOW_AGENT_DETAILS_CSAT_DEFAULT_VALUE = true;
    private static final Boolean SHOW_YES_NO_QUESTION_DEFAULT_VALUE = true;
    private static final Boolean ENABLE_PHOTO_SHARING_DEFAULT_VALUE = true;
    private static final Boolean UPLOAD_PHOTO_USING_SERVICE_DEFAULT_VALUE = false;
    private static final Boolean ENABLE_REAL_TIME_MASKING_DEFAULT_VALUE = false;
    private static final Boolean ENABLE_CLIENT_ONLY_MASKING_DEFAULT_VALUE = false;


    /**
     * Singleton pattern
     */
    private static volatile FeaturesWrapperUtil Instance = null;
    public static FeaturesWrapperUtil getInstance()
    {
        // The first check skips locking once the instance is set, and volatile makes other threads
        // see a fully built object.
        if(Instance == null){
            synchronized (FeaturesWrapperUtil.class){
                // The second check stops two threads that both passed the first check from each
                // creating an instance.
                if(Instance == null){
                    Instance = new FeaturesWrapperUtil();
                }
            }
        }
        return Instance;
    }

    /**
     * Holds a map between the feature and the requested feature value
     */
    private static HashMap<String, Boolean> mFeaturesMap;

    /**
     * Constructor
     * Sets default values to all the used features
     */
    public FeaturesWrapperUtil(){
        // The map is static but created here, so each construction replaces it with fresh defaults
        // and drops values set through putFeature. That includes a direct call to this public
        // constructor.
        mFeaturesMap = new HashMap<>();
        mFeaturesMap.put(UPLOAD_PHOTO_USING_SERVICE, UPLOAD_PHOTO_USING_SERVICE_DEFAULT_VALUE);
        mFeaturesMap.put(ENABLE_PHOTO_SHARING, ENABLE_PHOTO_SHARING_DEFAULT_VALUE);
        mFeaturesMap.put(ENABLE_CLIENT_ONLY_MASKING, ENABLE_CLIENT_ONLY_MASKING_DEFAULT_VALUE);
        mFeaturesMap.put(ENABLE_REAL_TIME_MASKING, ENABLE_REAL_TIME_MASKING_DEFAULT_VALUE);
        mFeaturesMap.put(SHOW_YES_NO_QUESTION, SHOW_YES_NO_QUESTION_DEFAULT_VALUE);
        mFeaturesMap.put(SHOW_AGENT_DETAILS_CSAT, SHOW_AGENT_DETAILS_CSAT_DEFAULT_VALUE);
        mFeaturesMap.put(SHOW_CSAT_THANK_YOU, SHOW_CSAT_THANK_YOU_DEFAULT_VALUE);
        mFeaturesMap.put(SHOW_FEEDBACK, SHOW_FEEDBACK_DEFAULT_VALUE);
        mFeaturesMap.put(CONTEXTUAL_MENU_ON_TOOLBAR, CONTEXTUAL_MENU_ON_TOOLBAR_DEFAULT_VALUE);
        mFeaturesMap.put(SHOW_TIMESTAMP_IN_TTR_NOTIFICATION, SHOW_TIMESTAMP_IN_TTR_NOTIFICATION_DEFAULT_VALUE);
        mFeaturesMap.put(DISABLE_TTR_POPUP, DISABLE_TTR_POPUP_DEFAULT_VALUE);
        mFeaturesMap.put(TTR_MESSAGE_OFF_HOURS_ENABLED, TTR_MESSAGE_OFF_HOURS_ENABLED_DEFAULT_VALUE);
        mFeaturesMap.put(CLEAR_HISTORY_SHOW_CONFIRM_DIALOG, CLEAR_HISTORY_SHOW_CONFIRM_DIALOG_DEFAULT_VALUE);
    }

    /**
     * Add feature to HashMap
     * @param feature The feature name to add (key).
     * @param val The feature value to add (value).
     */
    public static void putFeature(String feature , boolean val){
        // Overwrites a default or adds a new key; this works only once an instance has created the
        // map.
        mFeaturesMap.put(feature , val);
    }

    /**
     * Get feature from HashMap
     * @param feature The feature name to get.
     * @return The requested feature value.
     */
    public static boolean getFeature(String feature){
        // An unknown key makes get return null, and unboxing that to boolean throws
        // NullPointerException. Only keys seeded by the constructor or added by putFeature can be
        // asked for.
        return mFeaturesMap.get(feature);
    }

    /**
     * Get all the features and their values that currently exist
     * @return The requested features and their values.
     */
    public static HashMap<String, Boolean> getAllFeatures(){
        // Returns the live map rather than a copy, so changes the caller makes alter what
        // getFeature returns.
        return mFeaturesMap;
    }
}
