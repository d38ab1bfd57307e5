/*
 * An HttpRequest fixed to POST; HttpLogSender uses it for bulk uploads.
 */
package com.evdedex.infra.network.http.request

import com.evdedex.infra.otel.LPTraceType

class HttpPostRequest(url: String?, traceType: LPTraceType) : HttpRequest(url, HttpMethod.POST, traceType)
