/*
 * An HttpRequest fixed to GET, taking a nullable URL.
 */
package com.evdedex.infra.network.http.request

import com.evdedex.infra.otel.LPTraceType

class HttpGetRequest(url: String?, traceType: LPTraceType) : HttpRequest(url, HttpMethod.GET, traceType)
