/*
 * Name and version of the instrumentation scope that labels a group of spans.
 */
package com.evdedex.infra.otel.models

data class OtlpScope(val name: String, val version: String)
