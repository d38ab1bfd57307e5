/*
 * Parses one entry of a notification's changes into read-only fields. Optional fields fall back to
 * defaults, while dialogId and event are required: if either is missing, the constructor throws
 * JSONException.
 */
package com.evdedex.api.response.events;

import com.evdedex.api.response.model.Event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One change of a dialog: who did what, at which sequence.
 */
public class ContentEventNotification {

    private final int mSequence;
    private final String mOriginatorId;
    private final long mServerTimestamp;
    private final String mDialogId;
    private final String mConversationId;
    private final Event mEvent;

    public ContentEventNotification(JSONObject json) throws JSONException {
        // -1 marks a change that came without a sequence.
        mSequence = json.optInt("sequence", -1);
        mOriginatorId = json.optString("originatorId");
        mServerTimestamp = json.optLong("serverTimestamp");
        mDialogId = json.getString("dialogId");
        // Without a conversationId, the dialog id is used for it: a change that has only dialogId
        // d1 reports d1 for both.
        mConversationId = json.optString("conversationId", mDialogId);
        mEvent = new Event(json.getJSONObject("event"));
    }

    public int getSequence() {
        return mSequence;
    }

    public String getOriginatorId() {
        return mOriginatorId;
    }

    public long getServerTimestamp() {
        return mServerTimestamp;
    }

    public String getDialogId() {
        return mDialogId;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public Event getEvent() {
        return mEvent;
    }
}
