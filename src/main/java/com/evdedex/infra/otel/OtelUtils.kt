package com.evdedex.infra.otel

import com.evdedex.infra.otel.models.OtlpResource
import com.evdedex.infra.otel.models.OtlpResourceSpan
import com.evdedex.infra.otel.models.OtlpScope
import com.evdedex.infra.otel.models.OtlpScopeSpan
import com.evdedex.infra.otel.models.OtlpSpan
import com.evdedex.infra.otel.models.OtlpTraceSpan
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Helper class to support commonly required conversions and generate unique random strings
 * required in OTLP.
 */
internal object OtelUtils {

    const val SPAN_KIND_CLIENT = 3

    /**
     * Generates a random trace id of 32 hex digits.
     */
    fun generateTraceId(): String {
        return generateRandomHexString(32)
    }

    /**
     * Generates a random span id of 16 hex digits.
     */
    fun generateSpanId(): String {
        return generateRandomHexString(16)
    }

    private fun generateRandomHexString(length: Int): String {
        // Each byte gives two hex digits, so 32 digits need 16 bytes. "%02x" keeps leading zeros,
        // so 0x0a prints as "0a" and the length stays fixed.
        val randomBytes = ByteArray(length / 2)
        Random().nextBytes(randomBytes)
        return randomBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * get current time in nanos
     */
    val nanoTime: Long
        get() = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis())

    /**
     * Extract the sampling percentage from the given domain
     */
    fun extractSamplingFromDomain(domain: String): Int {
        // Reads at most three digits after the first slash. For example, "host/25" gives 25, while
        // "host/250" or no match gives 0.
        val regex = """/(\d{1,3})""".toRegex()
        return regex.find(domain)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?.takeIf { it in 1..100 } ?: 0
    }

    /**
     * Extract the domain from the given URL
     */
    fun extractDomain(url: String): String {
        val regex = """(https?://)?([^/]+)""".toRegex() // Regex to capture the protocol (optional) and the domain
        val matchResult = regex.find(url)
        System.currentTimeMillis()
        return matchResult?.groupValues?.getOrNull(2) ?: "" // Group 2 contains the domain
    }

    /**
     * Creates a OtlpTraceSpan object from a list of spans.
     */
    fun createTrace(resource: OtlpResource, sortedSpans: List<OtlpSpan>): OtlpTraceSpan {
        val version = "1.0.0"
        val scopeName = "android.mobile.traces"
        val scope = OtlpScope(name = scopeName, version = version)
        // All spans go under one scope inside one resource.
        val scopeSpans = listOf(OtlpScopeSpan(scope, sortedSpans))
        val resourceSpan = OtlpResourceSpan(scopeSpans, resource)
        return OtlpTraceSpan(listOf(resourceSpan))
    }
}
