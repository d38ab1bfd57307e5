/*
 * Reads the event object of a change into its type and the fields that type may carry. Fields a
 * given type lacks stay null, and a missing sequenceList stays empty.
 */
package com.evdedex.api.response.model;

import com.evdedex.infra.model.types.ChatState;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The event of a messaging change: a message (ContentEvent), a delivery/read status of earlier
 * messages (AcceptStatusEvent) or a participant's typing state (ChatStateEvent).
 */
public class Event {

    public enum Types {
        ContentEvent, AcceptStatusEvent, ChatStateEvent
    }

    private final Types mType;
    private final String mMessage;
    private final String mContentType;
    private final ChatState mChatState;
    private final String mStatus;
    private final List<Integer> mSequenceList = new ArrayList<>();

    public Event(JSONObject json) {
        // A missing or unrecognised type makes Types.valueOf throw IllegalArgumentException, which
        // fails the whole parse.
        mType = Types.valueOf(json.optString("type"));
        mMessage = json.optString("message", null);
        mContentType = json.optString("contentType", null);
        String chatState = json.optString("chatState", null);
        // chatState is mapped only when present; an unknown name throws IllegalArgumentException,
        // as an unknown type does.
        mChatState = chatState == null ? null : ChatState.valueOf(chatState);
        mStatus = json.optString("status", null);
        JSONArray sequences = json.optJSONArray("sequenceList");
        // Because the null check sits in the loop condition, an absent sequenceList gives an empty
        // list; optInt reads a non-numeric entry as 0.
        for (int i = 0; sequences != null && i < sequences.length(); i++) {
            mSequenceList.add(sequences.optInt(i));
        }
    }

    public Types getType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getContentType() {
        return mContentType;
    }

    public ChatState getChatState() {
        return mChatState;
    }

    public String getStatus() {
        return mStatus;
    }

    public List<Integer> getSequenceList() {
        return mSequenceList;
    }
}
