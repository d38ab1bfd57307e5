package com.evdedex.infra.sdkstatemachine.shutdown;

/**
 * Something that holds resources (threads, connections) and releases them when the SDK shuts down.
 */
public interface ShutDown {
    void shutDown();
}
