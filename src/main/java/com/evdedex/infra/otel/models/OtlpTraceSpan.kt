/*
 * Root of the trace payload: resource spans, then scope spans, then spans.
 */
package com.evdedex.infra.otel.models

data class OtlpTraceSpan(val resourceSpans: List<OtlpResourceSpan>)
