/*
 * Builds the ms.PublishEvent socket request and turns its answer into the event's sequence.
 * getData wraps the dialog id, conversation id and event in a req envelope with the request id.
 * The response handler, matched by the ms.PublishEventResponse type, checks the code and hands the
 * sequence to the callback.
 */
package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.network.socket.BaseResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ms.PublishEvent: the consumer's event (a message) to a dialog; the answer is the event's
 * sequence in the dialog.
 */
public class PublishEventRequest extends BaseAMSSocketRequest<Integer, PublishEventRequest> {

    private static final String TYPE = "ms.PublishEvent";
    private static final String RESPONSE_TYPE = "ms.PublishEventResponse";

    private final String mDialogId;
    private final String mConversationId;
    private final JSONObject mEvent;
    private final ICallback<Integer, Exception> mCallback;

    public PublishEventRequest(String dialogId, String conversationId, JSONObject event, ICallback<Integer, Exception> callback) {
        super(null); // sent on the account's open socket
        mDialogId = dialogId;
        mConversationId = conversationId;
        mEvent = event;
        mCallback = callback;
    }

    @Override
    public String getRequestName() {
        return TYPE;
    }

    @Override
    public String getData() {
        try {
            JSONObject body = new JSONObject().put("dialogId", mDialogId).put("conversationId", mConversationId).put("event", mEvent);
            // The envelope is kind "req", the request id, the type and a body of dialogId,
            // conversationId and event; a JSONException is rethrown unchecked.
            return new JSONObject().put("kind", "req").put("id", getRequestId()).put("type", TYPE).put("body", body).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public BaseResponseHandler<Integer, PublishEventRequest> getResponseHandler() {
        return new BaseResponseHandler<Integer, PublishEventRequest>() {
            @Override
            public String getAPIResponseType() {
                return RESPONSE_TYPE;
            }

            @Override
            public Integer parse(JSONObject jsonObject) {
                // A missing code counts as 500. Any code above 201 goes to onError and parse
                // returns null; 201 or below reads body.sequence, which optInt gives as 0 when
                // absent.
                int code = jsonObject.optInt("code", 500);
                if (code > 201) {
                    mCallback.onError(new IllegalStateException("publish refused: " + code));
                    return null;
                }
                return jsonObject.optJSONObject("body").optInt("sequence");
            }

            @Override
            public boolean handle(Integer sequence) {
                // The parsed sequence goes to onSuccess, and the response is reported as handled.
                mCallback.onSuccess(sequence);
                return true;
            }
        };
    }
}
