/*
 * Fixed identifiers for the telemetry service, instrumentation scope name and version, and SDK
 * language.
 */
package com.evdedex.infra.otel

/**
 * Constants used for EvdeDex telemetry
 */

object LPTelemetryConstants {
    const val SERVICE_NAME = "android.com.evdedex.lpmessagingsdk"
    const val INSTRUMENTATION_SCOPE_NAME = "android.mobile.traces"
    const val INSTRUMENTATION_SCOPE_VERSION = "1.0.0"
    const val SDK_LANGUAGE = "Kotlin"
}
