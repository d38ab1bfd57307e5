package com.evdedex.infra.otel

/**
 * Attribute keys of spans and of the exported resource; value is the key as exported.
 */
enum class LPTelemetryAttributeKey(val value: String) {
    URL_FULL("url.full"),
    METHOD("http.request.method"),
    SERVICE_NAME("service.name"),
    TELEMETRY_SDK_LANGUAGE("telemetry.sdk.language"),
    TELEMETRY_SDK_NAME("telemetry.sdk.name"),
    TELEMETRY_SDK_VERSION("telemetry.sdk.version"),
    OS_TYPE("os.type"),
    OS_VERSION("os.version"),
    DEVICE_MODEL_IDENTIFIER("device.model.identifier"),
    LP_ACCOUNT_ID("lp.account.id"),
    LP_CAMPAIGN_ID("lp.campaign.id"),
    LP_ENGAGEMENT_ID("lp.engagement.id"),
    LP_SESSION_ID("lp.session.id"),
    LP_VISITOR_ID("lp.visitor.id"),
    LP_CONTEXT_ID("lp.context.id")
}
