/*
 * Holds one trace span's identity, timing and attributes, and passes end and cancel requests,
 * keyed by span id, to an optional delegate.
 */
package com.evdedex.infra.otel

import com.evdedex.infra.otel.models.OtlpAttribute
import com.evdedex.infra.otel.models.OtlpValueData
import okhttp3.internal.toImmutableList

class LPTraceSpan(
    val name: String,
    val startTimeUnixNano: Long,
    val spanId: String,
    val traceId: String,
    var endTimeUnixNano: Long?,
    val kind: Int = 3,
    val parentSpanId: String? = null,
    attributes: List<OtlpAttribute> = emptyList(),
    private val delegate: LPTraceSpanDelegate? = null
) {
    /**
     * The constructor's list is copied, so later additions don't change the caller's list.
     */
    private val _attributes = attributes.toMutableList()
    fun getAttributes(): List<OtlpAttribute> = _attributes.toImmutableList()

    /**
     * With no delegate, end and cancel do nothing.
     */
    fun end() {
        delegate?.end(spanId)
    }

    fun cancel() {
        delegate?.cancel(spanId)
    }

    /**
     * A null value is skipped and adds no attribute.
     */
    fun addAttribute(key: LPTelemetryAttributeKey, value: String?) {
        value?.let { _attributes.add(OtlpAttribute(key.value, OtlpValueData.StringValue(it))) }
    }

    fun addAttribute(key: LPTelemetryAttributeKey, value: Long?) {
        value?.let { _attributes.add(OtlpAttribute(key.value, OtlpValueData.LongValue(it))) }
    }
}
