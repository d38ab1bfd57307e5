package com.evdedex.infra.otel.exporters

import com.evdedex.infra.otel.models.OtlpSpan

/**
 * Sends ended spans somewhere.
 */
interface OtlpExporter {
    fun export(spans: List<OtlpSpan>)
}
