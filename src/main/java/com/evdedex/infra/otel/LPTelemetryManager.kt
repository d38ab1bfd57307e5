/*
 * Keeps process-wide tracing state: a default span collector created by init and an optional
 * parent collector that, while present, receives every span started through begin. init must run
 * first, since it builds the resource attributes that exporters need and creates the default
 * collector. Spans accumulate until export or endParentCollector is called with a collector URL.
 * setExporter then uses a per-process random number and the URL's sampling value to decide whether
 * telemetry stays enabled, and attaches an HTTP exporter to both collectors before they export.
 * Disabling drops both collectors, so later safe-call chains reach nothing.
 */
package com.evdedex.infra.otel

import android.os.Build
import com.evdedex.infra.CampaignInfo
import com.evdedex.infra.otel.exporters.OtlpExporter
import com.evdedex.infra.otel.exporters.OtlpHttpExporter
import com.evdedex.infra.otel.models.OtlpAttribute
import com.evdedex.infra.otel.models.OtlpResource
import com.evdedex.infra.otel.models.OtlpValueData
import kotlin.random.Random

object LPTelemetryManager {
    /**
     * Drawn once per process and lies in 1..99, because the upper bound of nextInt is exclusive;
     * setExporter compares it with the sampling value parsed from the URL.
     */
    private val RANDOM_SAMPLING_RATE = Random.nextInt(1, 100)

    private const val TAG = "LPTelemetryManager"

    private const val OTLP_COLLECTOR_ENDPOINT_FORMAT = "https://%s/v1/traces"
    private const val AUTO_EXPORT_THRESHOLD = 5
    private const val DEFAULT_OTEL_DOMAIN = "empty.telemetry.example"


    private var defaultCollector: LPTraceSpanCollector? = null
    private var parentCollector: LPTraceSpanCollector? = null
    private var activeCollector: LPTraceSpanCollector? = null

    private var exporters: List<OtlpExporter> = listOf()
    private var mOtlpResource: OtlpResource? = null
    private var isEnable: Boolean = false

    @JvmStatic
    fun init(accountId: String) {
        mOtlpResource = initResource(accountId)
        // Replaces any earlier default collector; it starts with no exporters, which setExporter
        // supplies later.
        defaultCollector = LPTraceSpanCollector(listOf(), AUTO_EXPORT_THRESHOLD)
    }

    init {
        // Runs on first access to the object and prefers the parent collector, the same choice
        // begin repeats on each call.
        activeCollector = parentCollector ?: defaultCollector
        isEnable = true
    }

    private fun initResource(accountId: String): OtlpResource =
        OtlpResource(
            listOf(
                OtlpAttribute(
                    LPTelemetryAttributeKey.SERVICE_NAME.value,
                    OtlpValueData.StringValue("android.com.evdedex.lpmessagingsdk")
                ),
                OtlpAttribute(
                    LPTelemetryAttributeKey.TELEMETRY_SDK_LANGUAGE.value,
                    OtlpValueData.StringValue("Kotlin")
                ),
                OtlpAttribute(
                    LPTelemetryAttributeKey.TELEMETRY_SDK_NAME.value,
                    OtlpValueData.StringValue("android.mobile.traces")
                ),
                OtlpAttribute(
                    LPTelemetryAttributeKey.OS_TYPE.value,
                    OtlpValueData.StringValue("Android")
                ),
                OtlpAttribute(
                    LPTelemetryAttributeKey.OS_VERSION.value,
                    OtlpValueData.StringValue(Build.VERSION.RELEASE)
                ),
                OtlpAttribute(
                    LPTelemetryAttributeKey.TELEMETRY_SDK_VERSION.value,
                    OtlpValueData.StringValue("5.27.2")
                ),
                OtlpAttribute(
                    LPTelemetryAttributeKey.DEVICE_MODEL_IDENTIFIER.value,
                    OtlpValueData.StringValue("${Build.MANUFACTURER},${Build.MODEL}")
                ),
                OtlpAttribute(
                    LPTelemetryAttributeKey.LP_ACCOUNT_ID.value,
                    OtlpValueData.StringValue(accountId)
                )
            )
        )

    /**
     * This function allows you to initialize a parent TraceSpan with the necessary attributes.
     * The parent TraceSpan consists of multiple child spans that build up on each other,
     * allowing for a more detailed analysis of your traces.
     *
     * @param dataType The type of trace data you want to record. By default, it is set to [LPTraceType.SHOW_CONV].
     *
     * @return [LPTraceSpan] The initialized parent TraceSpan.
     */

    fun prepareParentCollector(dataType: LPTraceType = LPTraceType.SHOW_CONV): LPTraceSpan {
        // Built with the exporters field. The parent span is made active so that
        // endParentCollector and export can close it with endActiveSpan. Any earlier parent
        // collector is replaced without being exported.
        val collector = LPTraceSpanCollector(exporters)
        val parentSpan = collector.begin(dataType)
        collector.activeSpan = parentSpan
        parentCollector = collector
        return parentSpan
    }

    /**
     * Exporters are set before the parent span is ended and exported. Clearing parentCollector
     * afterwards makes later begin calls fall back to the default collector.
     */
    fun endParentCollector(otelFullUrl: String) {
        setExporter(otelFullUrl)
        parentCollector?.endActiveSpan()
        parentCollector?.export()
        parentCollector = null
    }

    /**
     * Add initial attributes to the parent span for show conversation trace.
     */

    fun initShowConversationSpan(brandId: String, campaignInfo: CampaignInfo?) {
        // Replaces any existing parent collector, so later begin calls go to this new collector.
        val parentSpan = prepareParentCollector(LPTraceType.SHOW_CONV)
        // Add initial attributes to the span
        parentSpan.addAttribute(LPTelemetryAttributeKey.LP_ACCOUNT_ID, brandId)
        // Campaign attributes are added only when campaignInfo is non-null. Numeric ids are turned
        // into strings, and a null id is passed on as null.
        campaignInfo?.let {
            parentSpan.addAttribute(LPTelemetryAttributeKey.LP_CAMPAIGN_ID, it.campaignId?.toString())
            parentSpan.addAttribute(LPTelemetryAttributeKey.LP_ENGAGEMENT_ID, it.engagementId?.toString())
            parentSpan.addAttribute(LPTelemetryAttributeKey.LP_SESSION_ID, it.sessionId)
            parentSpan.addAttribute(LPTelemetryAttributeKey.LP_VISITOR_ID, it.visitorId)
            parentSpan.addAttribute(LPTelemetryAttributeKey.LP_CONTEXT_ID, it.contextId)
        }
    }

    /**
     * Starts a new trace span with the specified trace type.
     *
     * @param dataType The type of data to be traced.
     * @return The started trace span, or null if the type is not tracked or no collector is available.
     */
    @JvmOverloads
    fun begin(
        dataType: LPTraceType,
        attributes: List<OtlpAttribute> = listOf()
    ): LPTraceSpan? {
        if (LPTraceType.NOT_TRACKING == dataType) {
            return null
        }
        // Chosen again on every call, so a parent collector set or cleared since the last call
        // takes effect.
        activeCollector = parentCollector ?: defaultCollector
        return activeCollector?.begin(dataType, attributes)
    }

    /**
     * Looks only in the collector chosen by the most recent begin or by the init block, not in
     * both.
     */
    fun getSpanByTraceType(traceType: LPTraceType): LPTraceSpan? = activeCollector?.getSpanByTraceType(traceType)


    private fun enable() {
        isEnable = true
    }

    private fun disable() {
        isEnable = false

        // With both collectors dropped, later begin, export and endParentCollector calls reach
        // nothing until init builds a new default collector.
        defaultCollector = null
        parentCollector = null
    }

    private fun setExporter(otelFullUrl: String) {
        val extractedDomain = OtelUtils.extractDomain(otelFullUrl)
        val extractedSamplingFromDomain = OtelUtils.extractSamplingFromDomain(otelFullUrl)
        // Example: if the random rate is 40, a sampling value of 30 disables telemetry and 60
        // enables it; equal values enable it.
        if (RANDOM_SAMPLING_RATE > extractedSamplingFromDomain) {
            disable()
        } else {
            enable()
        }
        // An exporter is attached only when telemetry is enabled, the host is non-empty and
        // differs from DEFAULT_OTEL_DOMAIN ignoring case, and init has built the resource.
        if (isEnable && extractedDomain.isNotEmpty() && !extractedDomain.equals(DEFAULT_OTEL_DOMAIN,true)) {
            mOtlpResource?.let { resource ->
                val otlpEndpoint = String.format(OTLP_COLLECTOR_ENDPOINT_FORMAT, extractedDomain)
                val exporter: OtlpExporter = OtlpHttpExporter(otlpEndpoint, resource)
                defaultCollector?.setExporters(listOf(exporter))
                parentCollector?.setExporters(listOf(exporter))
            }
        }
    }

    fun export(otelFullUrl: String) {
        setExporter(otelFullUrl)
        // Order matters: the default collector exports first, then the parent's active span is
        // ended so its export includes it, and flush runs only after both exports.
        if (isEnable) {
            defaultCollector?.export()
            parentCollector?.endActiveSpan()
            parentCollector?.export()
            defaultCollector?.flush()
            parentCollector?.flush()
        }
    }
}
