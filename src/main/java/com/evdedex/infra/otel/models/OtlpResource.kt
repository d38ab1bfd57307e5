/*
 * Attributes describing the source of the spans, sent once per resource span.
 */
package com.evdedex.infra.otel.models

data class OtlpResource(val attributes: List<OtlpAttribute>)
