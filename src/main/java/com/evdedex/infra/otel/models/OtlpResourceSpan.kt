/*
 * Groups the scope spans under the resource that produced them.
 */
package com.evdedex.infra.otel.models

data class OtlpResourceSpan(val scopeSpans: List<OtlpScopeSpan>, val resource: OtlpResource)
