package com.evdedex.infra.network.socket;

import org.json.JSONObject;

/**
 * Handles one type of socket message: the response to a request, or a notification.
 */
public abstract class BaseResponseHandler<T, R> {

    public abstract String getAPIResponseType();

    public abstract T parse(JSONObject jsonObject);

    public abstract boolean handle(T data);

    /**
     * Parses the message and handles what could be parsed; false when nothing was handled.
     */
    public boolean handleMessage(JSONObject message) {
        T data = parse(message);
        return data != null && handle(data);
    }
}
