/*
 * Holds one log entry and turns it into the JSON object that HttpLogSender puts into each bulk
 * upload. Level, context, message and tag are fixed at construction, and the time is taken when
 * the object is created. Account id, SDK version and the feature-statistics flag can still change
 * afterwards, so Loggos can fill in the account id before sending.
 */
package com.evdedex.infra.log.logreporter.loggos;

import com.evdedex.infra.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One log line as it is uploaded to Loggos.
 */
public class LoggosMessage {

    private final String mLevel;
    private final String mContext;
    private final String mMessage;
    private final String mTag;
    /**
     * Creation time in epoch milliseconds, not the sending time, so a message that waited an hour
     * in the queue keeps its original time.
     */
    private final long mTime = System.currentTimeMillis();
    /**
     * Null until set; Loggos puts its target id here when the field is empty.
     */
    private String mAccountId;
    private String mSdkVersion = BuildConfig.VERSION_NAME;
    private boolean mIsFeatureStatistics;

    public LoggosMessage(String level, String context, String message, String tag) {
        mLevel = level;
        mContext = context;
        mMessage = message;
        mTag = tag;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public boolean getIsFeatureStatistics() {
        return mIsFeatureStatistics;
    }

    public void setIsFeatureStatistics(boolean isFeatureStatistics) {
        mIsFeatureStatistics = isFeatureStatistics;
    }

    public void setSdkVersion(String sdkVersion) {
        mSdkVersion = sdkVersion;
    }

    public JSONObject toJson() throws JSONException {
        // A null account id, context, message or tag leaves that key out, because JSONObject.put
        // removes the mapping for a null value.
        return new JSONObject()
                .put("level", mLevel)
                .put("context", mContext)
                .put("message", mMessage)
                .put("tag", mTag)
                .put("time", mTime)
                .put("accountId", mAccountId)
                .put("sdkVersion", mSdkVersion)
                .put("platform", "Android")
                .put("featureStatistics", mIsFeatureStatistics);
    }
}
