/*
 * DELETE request that passes METHOD to HttpRequest and carries no body: requestBody always returns
 * null and setBody discards its argument.
 */
package com.evdedex.infra.network.http.request

import com.evdedex.infra.network.http.body.HttpRequestBody
import com.evdedex.infra.otel.LPTraceType

/**
 * Http DELETE request.
 */
class HttpDeleteRequest(url: String?, traceType: LPTraceType) : HttpRequest(url, METHOD, traceType) {

    companion object {
        val METHOD: HttpMethod = HttpMethod.DELETE
    }

    override val requestBody: HttpRequestBody?
        get() = null

    override fun setBody(body: HttpRequestBody?) {
        //DO NOTHING
    }
}
