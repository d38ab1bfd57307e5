/*
 * An HttpRequest fixed to PUT, taking a nullable URL and trace type.
 */
package com.evdedex.infra.network.http.request

import com.evdedex.infra.otel.LPTraceType

class HttpPutRequest(url: String?, traceType: LPTraceType) : HttpRequest(url, HttpMethod.PUT, traceType)
