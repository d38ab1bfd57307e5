package com.evdedex.infra.otel

import com.evdedex.infra.log.LPLog
import com.evdedex.infra.otel.exporters.OtlpExporter
import com.evdedex.infra.otel.models.OtlpAttribute
import com.evdedex.infra.otel.models.OtlpSpan
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * The SpanCollector provides functions to allow spans to be started and to close spans.
 * It maintains thread-safe lists and maps of live spans and completed spans.
 */
class LPTraceSpanCollector(
    private var exporters: List<OtlpExporter> = emptyList(),
    private val autoExportThreshold: Int = -1 // Set the initial autoExportThreshold directly in the constructor
) : LPTraceSpanDelegate {

    private val completedSpans = Collections.synchronizedList(mutableListOf<LPTraceSpan>())
    private var spansMap = ConcurrentHashMap<String, LPTraceSpan>()
    var activeSpan: LPTraceSpan? = null

    /**
     * Starts a new trace span.
     * @param dataType The type of span to be started.
     * @param attributes Optional list of attributes for the span.
     */
    @JvmOverloads
    fun begin(dataType: LPTraceType, attributes: List<OtlpAttribute> = emptyList()): LPTraceSpan {
        // A new span joins the active span's trace as its child; with no active span it starts a
        // fresh trace and has no parent.
        val traceId: String?
        val parentSpanId: String?
        if (activeSpan != null) {
            traceId = activeSpan!!.traceId
            parentSpanId = activeSpan!!.spanId
        } else {
            traceId = OtelUtils.generateTraceId()
            parentSpanId = null
        }
        // Generate a new id for the span
        val spanId = OtelUtils.generateSpanId()
        // Create a new span
        val span = LPTraceSpan(
            name = dataType.value,
            startTimeUnixNano = OtelUtils.nanoTime,
            spanId = spanId,
            traceId = traceId,
            endTimeUnixNano = null,
            parentSpanId = parentSpanId,
            kind = OtelUtils.SPAN_KIND_CLIENT,
            attributes = attributes,
            delegate = this
        )
        // Save the span in the ConcurrentHashMap
        spansMap[span.spanId] = span
        LPLog.d(TAG, "begin span has id = $spanId")
        return span
    }

    /**
     * Ends a trace span.
     * @param id The ID of the span to end.
     */
    override fun end(id: String) {
        // Unknown or already removed ids are ignored, and the end-time check means ending a span
        // twice adds it to completedSpans only once.
        spansMap[id]?.let { span ->
            if (span.endTimeUnixNano == null) {
                // add the end time to the span
                span.endTimeUnixNano = OtelUtils.nanoTime
                completedSpans.add(span)
                LPLog.d(TAG, "ended span has id = ${span.spanId}")

                // Check if autoExportThreshold is reached
                if (autoExportThreshold > 0 && completedSpans.size > autoExportThreshold) {
                    export()
                }
                // Remove the span from live spans
                spansMap.remove(id)
            }
        }
    }

    /**
     * Cancels a trace span.
     * @param id The ID of the span to cancel.
     */
    override fun cancel(id: String) {
        // A cancelled span never gets an end time and never reaches completedSpans, so it is never
        // exported.
        spansMap.remove(id)
    }

    /**
     * Gets a live span instance based on the span type
     * @param traceType The LP trace type.
     */
    fun getSpanByTraceType(traceType: LPTraceType): LPTraceSpan? {
        // When several live spans share a type, the earliest started one is returned; null if none
        // match.
        return spansMap.values.asSequence().filter { lpTraceSpan ->
            lpTraceSpan.name == traceType.value
        }.minByOrNull { it.startTimeUnixNano }
    }

    /**
     * Replaces the exporters used by [export].
     */
    fun setExporters(exporters: List<OtlpExporter>) {
        this.exporters = exporters
    }

    /**
     * Exports completed trace spans to a suitable format.
     */
    fun export() {
        // With no exporters set, completed spans are kept rather than cleared, so a later export
        // can still send them.
        if (exporters.isNotEmpty() && completedSpans.isNotEmpty()) {
            // Converted from an array copy, so the exporters still receive these spans after the
            // list is cleared. Copy and clear hold the list's lock together, so a span ended in
            // between is not cleared unexported.
            val spans = synchronized(completedSpans) {
                completedSpans.toTypedArray().also { completedSpans.clear() }
            }.map { span -> toOtlpSpan(span) }
            exporters.forEach { exporter ->
                exporter.export(spans)
            }
        }
    }

    /**
     * Clears all live and completed trace spans.
     */
    fun flush() {
        // Live spans cleared here can no longer be ended, because end looks them up in spansMap.
        spansMap.clear()
        completedSpans.clear()
    }

    /**
     * Ends the currently active span.
     */
    fun endActiveSpan() {
        activeSpan?.end()
        // Reset after ending so the next begin starts a new trace instead of nesting under the
        // ended span.
        activeSpan = null
    }

    /**
     * Converts a LPTraceSpan to the OTLP format.
     * @param lpSpan The span instance.
     */
    private fun toOtlpSpan(lpSpan: LPTraceSpan): OtlpSpan {
        return OtlpSpan(
            name = lpSpan.name,
            startTimeUnixNano = lpSpan.startTimeUnixNano,
            kind = lpSpan.kind,
            spanId = lpSpan.spanId,
            traceId = lpSpan.traceId,
            endTimeUnixNano = lpSpan.endTimeUnixNano,
            parentSpanId = lpSpan.parentSpanId,
            attributes = lpSpan.getAttributes()
        )
    }

    companion object {
        private const val TAG = "LPTraceSpanCollector"
    }
}
