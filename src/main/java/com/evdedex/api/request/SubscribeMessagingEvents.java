/*
 * Builds the JSON request that subscribes to one dialog's messaging events, and wraps the JSON
 * reply. toJsonString nests the conversation, the dialog and the starting sequence in body, next
 * to kind req, the caller's request id and the type. Response keeps the reply's code and the whole
 * message.
 */
package com.evdedex.api.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of ms.SubscribeMessagingEvents: the events of one dialog, from a sequence on.
 */
public class SubscribeMessagingEvents {

    private static final String TYPE = "ms.SubscribeMessagingEvents";

    private final String mConversationId;
    private final String mDialogId;
    private final Integer mFromSeq;

    public SubscribeMessagingEvents(String conversationId, String dialogId, Integer fromSeq) {
        mConversationId = conversationId;
        mDialogId = dialogId;
        mFromSeq = fromSeq;
    }

    public String toJsonString(String requestId) {
        try {
            JSONObject body = new JSONObject()
                    .put("conversationId", mConversationId)
                    .put("dialogId", mDialogId)
                    .put("fromSeq", mFromSeq == null ? 0 : mFromSeq);
            return new JSONObject().put("kind", "req").put("id", requestId).put("type", TYPE).put("body", body).toString();
        } catch (JSONException e) {
            // JSONException is rethrown as IllegalStateException, so callers have no checked
            // exception to handle.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The reply: its code (2xx on success) and the whole message, whose "body" has the
     * subscriptionId.
     */
    public static class Response {
        private final int mCode;
        private final JSONObject mObj;

        public Response(JSONObject json) {
            // A reply without a code counts as 500, which is outside 2xx, so it reads as a
            // failure.
            mCode = json.optInt("code", 500);
            mObj = json;
        }

        public int getCode() {
            return mCode;
        }

        public JSONObject getObj() {
            return mObj;
        }
    }
}
