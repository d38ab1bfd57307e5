package com.evdedex.api.request;

import com.evdedex.infra.network.socket.BaseSocketRequest;

/**
 * A request of the messaging service (AMS) over the consumer's socket.
 */
public abstract class BaseAMSSocketRequest<T, R> extends BaseSocketRequest<T, R> {

    protected BaseAMSSocketRequest(String socketUrl) {
        super(socketUrl);
    }
}
