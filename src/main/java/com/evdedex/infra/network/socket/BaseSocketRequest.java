package com.evdedex.infra.network.socket;

import java.util.UUID;

/**
 * A request sent over the messaging socket: its data carries its request id, and its response
 * handler gets the reply with that id.
 */
public abstract class BaseSocketRequest<T, R> {

    private final String mRequestId = UUID.randomUUID().toString();

    public String getRequestId() {
        return mRequestId;
    }

    public abstract String getRequestName();

    public abstract BaseResponseHandler<T, R> getResponseHandler();

    public abstract String getData();
}
