package com.evdedex.infra.network.http.client

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * [Interceptor] that reads the header [HEADER_TIMEOUT] (in milliseconds) and sets it as the connect, read and write
 * timeout of the current [Interceptor.Chain]. The header is removed before the request is sent.
 */
class TimeoutInterceptor: Interceptor {

    companion object {
        const val HEADER_TIMEOUT = "LP-timeout"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val currentRequest = chain.request()
        // A missing or non-integer header keeps the client defaults. The header is stripped either
        // way. "5000" gives 5 s timeouts.
        return currentRequest.header(HEADER_TIMEOUT)
            ?.toIntOrNull()
            ?.let { chainTimeout(chain, it) }
            .run { this ?: chain }
            .proceed(currentRequest.withoutHeader(HEADER_TIMEOUT))
    }

    /**
     * Creates a new [Request] without the provided header in order to not send it to the request endpoint
     *
     * @param header: name of the header, following http specifications
     * @return the [Request] without the header
     */
    private fun Request.withoutHeader(header: String): Request =
        newBuilder()
            .removeHeader(header)
            .build()

    /**
     * The same value is used for all three timeouts. OkHttp treats zero as no timeout and throws
     * on a negative value.
     */
    private fun chainTimeout(chain: Interceptor.Chain, timeout: Int): Interceptor.Chain = chain
        .withConnectTimeout(timeout, TimeUnit.MILLISECONDS)
        .withReadTimeout(timeout, TimeUnit.MILLISECONDS)
        .withWriteTimeout(timeout, TimeUnit.MILLISECONDS)
}
