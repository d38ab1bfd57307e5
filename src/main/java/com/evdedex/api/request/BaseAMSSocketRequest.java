package com.evdedex.api.request;

import com.evdedex.infra.network.socket.BaseSocketRequest;

/**
 * A request of the messaging service (AMS) over the consumer's socket.
 */
public abstract class BaseAMSSocketRequest<T, R> extends BaseSocketRequest<T, R> {

    /**
     * @param socketUrl the socket the request is for; the SocketManager of that socket sends it,
     *                  so the URL is not kept
     */
    protected BaseAMSSocketRequest(String socketUrl) {
    }
}
