/*
 * One key/value pair attached to a resource or to a span.
 */
package com.evdedex.infra.otel.models

data class OtlpAttribute(val key: String, val value: OtlpValueData)
