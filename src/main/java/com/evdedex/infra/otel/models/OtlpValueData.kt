/*
 * Closed choice of value holder: each instance wraps either one String or one Long.
 */
package com.evdedex.infra.otel.models

sealed class OtlpValueData {
    data class StringValue(val stringValue: String) : OtlpValueData()
    data class LongValue(val longValue: Long) : OtlpValueData()
}
