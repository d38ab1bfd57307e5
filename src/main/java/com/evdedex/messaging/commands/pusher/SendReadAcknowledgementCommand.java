/*
 * Sends one conversation's read acknowledgement to the push service as an HTTP PUT, then reports
 * each conversation id the service confirms to the caller's callback. execute first filters the
 * request. It ends silently, without a request or callback, when the dialog's closed state
 * conflicts with the history state to display or the brand is not in the foreground. It reports
 * success at once for an id already held in a class-wide set. Otherwise the id is added to that
 * set and the request is sent now or deferred until the network is available. The set is shared by
 * every instance and is emptied only through clearAcknowledgedConversations.
 */
package com.evdedex.messaging.commands.pusher;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evdedex.infra.Command;
import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.InternetConnectionService;
import com.evdedex.infra.LPConversationsHistoryStateToDisplay;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.network.http.HttpHandler;
import com.evdedex.infra.network.http.body.HttpRequestBody;
import com.evdedex.infra.network.http.body.LPJSONObjectBody;
import com.evdedex.infra.network.http.request.HttpPutRequest;
import com.evdedex.infra.otel.LPTraceType;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.SynchronizedInternetConnectionCallback;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendReadAcknowledgementCommand implements Command {

    private static final String TAG = SendReadAcknowledgementCommand.class.getSimpleName();
    private static final String PUSHER_URL = "https://%s/api/account/%s/device/read-ack";

    /**
     * Shared by every instance and created lazily in execute. An id stays here until
     * clearAcknowledgedConversations runs, so later commands for the same conversation skip the
     * network and report success.
     */
    private static HashSet<String> acknowledgedConversationIds = null;

    static final String CONSUMER_ID = "consumerId";
    static final String CONVERSATION_IDS = "conversationIds";

    private final Messaging messagingController;

    private String brandId;
    private String dialogId;
    private String conversationId;
    private ICallback<String, Exception> callback;

    public SendReadAcknowledgementCommand(Messaging messagingController, String brandId, String dialogId, String conversationId, ICallback<String, Exception> callback) {
        this.messagingController = messagingController;

        this.brandId = brandId;
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // Created on the first execute, so clearAcknowledgedConversations has nothing to clear
        // before then.
        if (acknowledgedConversationIds == null) {
            acknowledgedConversationIds = new HashSet<>();
        }

        LPConversationsHistoryStateToDisplay historyStateToDisplay = messagingController.getConversationViewParams().getHistoryConversationsStateToDisplay();
        boolean isDialogClosed = messagingController.isDialogClosed(dialogId);
        LPLog.INSTANCE.d(TAG, "isDialog " + dialogId + " Closed: " + isDialogClosed + " historyStateToDisplay: " + historyStateToDisplay);
        // Two mismatched combinations end the command here with no callback: a closed dialog while
        // OPEN is displayed, and an open dialog while CLOSE is displayed. Every other pairing goes
        // on.
        if ((isDialogClosed && historyStateToDisplay == LPConversationsHistoryStateToDisplay.OPEN) ||
                (!isDialogClosed && historyStateToDisplay == LPConversationsHistoryStateToDisplay.CLOSE)) {
            return;
        }

        if (!ForegroundService.getInstance().isBrandForeground(brandId)) {
            return;
        }

        // A repeat acknowledgement is reported as success with the same id, even though no request
        // is sent.
        if (acknowledgedConversationIds.contains(conversationId)) {
            LPLog.INSTANCE.d(TAG, "Already acknowledged conversation: " + conversationId);
            callback.onSuccess(conversationId);
            return;
        }

        // The id is marked before the request is built, so a second execute for it while this
        // request is pending takes the cached path. It also stays marked if the request later
        // fails.
        acknowledgedConversationIds.add(conversationId);
        String pusherDomain = messagingController.mAccountsController.getServiceUrl(brandId, "pusher");
        String requestURL = String.format(PUSHER_URL, pusherDomain, brandId);

        validateStateAndSendRequest(requestURL);
    }

    private void validateStateAndSendRequest(final String requestURL) {
        if (InternetConnectionService.isNetworkAvailable()) {
            sendRequest(requestURL);
        } else {
            // When offline, the same send is handed to SynchronizedInternetConnectionCallback as a
            // deferred action instead of being dropped.
            new SynchronizedInternetConnectionCallback(() -> sendRequest(requestURL)).execute();
        }
    }

    /**
     * Builds the PUT with a bearer token and the getBody payload. A non-empty success response is
     * read as a JSON array of objects, and callback.onSuccess runs once per element with its
     * conversationId, so it may fire zero or several times. An empty response or a parse failure
     * is only logged and the callback is not called.
     */
    private void sendRequest(String requestURL) {
        String token = messagingController.mAccountsController.getToken(brandId);
        JSONObject requestJson = getBody();
        HttpPutRequest httpPutRequest = new HttpPutRequest(requestURL, LPTraceType.PUSHER_CLEAR_BADGE_COUNT_REQ);
        HttpRequestBody jsonBody = new LPJSONObjectBody(requestJson);
        httpPutRequest.setBody(jsonBody);
        httpPutRequest.addHeader("authorization", "bearer " + token);
        httpPutRequest.setCallback(new ICallback<String, Exception>() {
            @Override
            public void onSuccess(String value) {
                try {
                    if (!TextUtils.isEmpty(value)) {
                        LPLog.INSTANCE.d(TAG, "onSuccess: " + value);
                        JSONArray jsonArray = new JSONArray(value);
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            String id = obj.getString("conversationId");
                            callback.onSuccess(id);
                        }
                    } else {
                        LPLog.INSTANCE.e(TAG, ErrorCode.ERR_000000DE, "Received empty response from pusher for read ack request");
                    }
                } catch (JSONException error) {
                    LPLog.INSTANCE.e(TAG, ErrorCode.ERR_000000DF, "Failed to parse read-ack response: ", error);
                }
            }

            @Override
            public void onError(Exception exception) {
                // A null exception produces no callback at all. The message is read from its first
                // '{' as a JSON object whose "error" field is itself a JSON string holding
                // statusCode and internalCode. An empty "error" value also produces no callback.
                if (exception != null) {
                    try {
                        String errorJson = parseException(exception.getMessage());
                        // Parse the error response
                        JSONObject error = new JSONObject(errorJson);
                        String errorString = error.getString("error");

                        if (!TextUtils.isEmpty(errorString)) {
                            JSONObject errorBody = new JSONObject(errorString);
                            String statusCode = errorBody.getString("statusCode");
                            String internalCode = errorBody.getString("internalCode");

                            // Either condition is reported as success with an empty id. Any other
                            // code is logged and reported to the callback as an error.
                            if (statusCode.equals("404") || internalCode.equals("23")) {
                                // No marked as read messages exists. Send callback.
                                callback.onSuccess("");
                            } else {
                                LPLog.INSTANCE.e(TAG, ErrorCode.ERR_000000E0,
                                        "Failed to send read acknowledgement to pusher. " +
                                                "(http status: " + statusCode + ", internal: " + internalCode + ")", exception);
                                callback.onError(exception);
                            }
                        }
                    } catch (Exception e) {
                        LPLog.INSTANCE.e(TAG, ErrorCode.ERR_000000E1, "Failed to parse unread message count exception from pusher.", e);
                        callback.onError(exception);
                    }
                }
            }
        });

        LPLog.INSTANCE.d(TAG, "Sending read ack to pusher for: " + conversationId);
        HttpHandler.execute(httpPutRequest);
    }

    @NonNull
    protected JSONObject getBody() {
        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put(CONSUMER_ID, messagingController.amsUsers.getConsumerId(brandId));

            JSONArray ids = new JSONArray();
            ids.put(0, conversationId);
            requestBody.put(CONVERSATION_IDS, ids);
        } catch (Exception error) {
            LPLog.INSTANCE.e(TAG, ErrorCode.ERR_000000E2, "getBody: ", error);
        }
        return requestBody;
    }

    // For exception from pusher
    private String parseException(String exception) {
        return exception.substring(exception.indexOf('{'));
    }

    /**
     * Makes the next execute for any conversation send a request again.
     */
    public static void clearAcknowledgedConversations() {
        if (acknowledgedConversationIds != null) {
            LPLog.INSTANCE.d(TAG, "Removing all cached conversation ids");
            acknowledgedConversationIds.clear();
        }
    }
}
