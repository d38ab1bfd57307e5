/*
 * One span as sent in the JSON payload. kind defaults to 3, and Gson leaves out null fields by
 * default, so a span without a parent has no parentSpanId key.
 */
package com.evdedex.infra.otel.models

data class OtlpSpan(
    val name: String,
    val startTimeUnixNano: Long,
    val kind: Int = 3,
    val spanId: String,
    val traceId: String,
    val endTimeUnixNano: Long?,
    val parentSpanId: String? = null ,
    val attributes: List<OtlpAttribute> = emptyList()
)
