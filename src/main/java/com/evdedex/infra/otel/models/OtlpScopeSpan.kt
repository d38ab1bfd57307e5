/*
 * The spans recorded under one instrumentation scope.
 */
package com.evdedex.infra.otel.models

data class OtlpScopeSpan(val scope: OtlpScope, val spans: List<OtlpSpan>)
