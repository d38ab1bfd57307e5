package com.evdedex.infra.otel

/**
 * A delegation interface for the LPTraceSpanCollector to
 * tell ending or canceling a span by id.
 */
interface LPTraceSpanDelegate {
    /**
     * The id is a span id, the key LPTraceSpanCollector stores live spans under.
     */
    fun end(id: String)
    fun cancel(id: String)
}
