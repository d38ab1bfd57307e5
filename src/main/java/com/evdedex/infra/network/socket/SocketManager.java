/*
 * Opens one authenticated WebSocket and tracks whether it is open through the listener callbacks.
 * Before writing, send records the request's handler under its request id. dispatch runs on each
 * text frame: a message with a reqId goes to that one pending handler, which is then removed, and
 * any other message goes to the notification handler registered for its type. send writes nothing
 * until connect's socket has opened, and unparseable or unmatched messages are logged and dropped.
 */
package com.evdedex.infra.network.socket;

import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.network.http.client.OkHttpClientHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * One messaging WebSocket: sends requests, hands each reply to the handler of the request with its
 * reqId, and each notification to the handler registered for its type.
 */
public class SocketManager {

    private static final String TAG = "SocketManager";

    public interface SocketStateListener {
        void onSocketOpen();

        void onSocketClosed(Throwable error);
    }

    /**
     * Keyed by request id; each entry is removed when its reply arrives, so a second reply with
     * the same id finds no handler.
     */
    private final Map<String, BaseResponseHandler<?, ?>> mPendingRequests = new ConcurrentHashMap<>();
    private final Map<String, BaseResponseHandler<?, ?>> mNotificationHandlers = new ConcurrentHashMap<>();
    private volatile WebSocket mSocket;
    private volatile boolean mOpen;

    public void registerHandler(BaseResponseHandler<?, ?> handler) {
        // A second handler for the same type replaces the first.
        mNotificationHandlers.put(handler.getAPIResponseType(), handler);
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void connect(String socketUrl, String token, final SocketStateListener listener) {
        // The token goes out as a Bearer Authorization header on the upgrade request.
        Request request = new Request.Builder().url(socketUrl).header("Authorization", "Bearer " + token).build();
        mSocket = OkHttpClientHolder.newSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Set before the listener is told, so the listener can already send from
                // onSocketOpen.
                mOpen = true;
                listener.onSocketOpen();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                dispatch(text);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                mOpen = false;
                // A normal close passes null, which lets the listener tell it apart from a
                // failure.
                listener.onSocketClosed(null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                mOpen = false;
                listener.onSocketClosed(t);
            }
        });
    }

    public boolean send(BaseSocketRequest<?, ?> request) {
        // Before the socket opens, and after it closes or fails, nothing is recorded and false is
        // returned.
        if (!mOpen) {
            return false;
        }
        // Recorded before the write, so a reply that arrives at once still finds its handler.
        mPendingRequests.put(request.getRequestId(), request.getResponseHandler());
        LPLog.INSTANCE.d(TAG, "sending " + request.getRequestName() + " " + request.getRequestId());
        return mSocket.send(request.getData());
    }

    private void dispatch(String text) {
        try {
            JSONObject message = new JSONObject(text);
            // With a null fallback, a missing reqId gives null, which selects the notification
            // path below.
            String reqId = message.optString("reqId", null);
            BaseResponseHandler<?, ?> handler = reqId != null ? mPendingRequests.remove(reqId)
                    : mNotificationHandlers.get(message.optString("type"));
            if (handler == null) {
                LPLog.INSTANCE.d(TAG, "no handler for " + message.optString("type") + " " + reqId);
                return;
            }
            handler.handleMessage(message);
        } catch (JSONException e) {
            LPLog.INSTANCE.w(TAG, "not a JSON message", e);
        }
    }
}
