package com.evdedex.infra.network.http.request

import android.util.Pair
import com.evdedex.infra.ICallback
import com.evdedex.infra.network.http.HttpException
import com.evdedex.infra.network.http.asException
import com.evdedex.infra.network.http.body.HttpRequestBody
import com.evdedex.infra.otel.LPTraceType
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import okhttp3.Response

/**
 * One HTTP request as HttpHandler sends it. The callback gets the body of a 2xx/3xx reply, or an
 * HttpException with the code and body of any other reply, or the transport's IOException.
 */
abstract class HttpRequest(val url: String?, private val method: HttpMethod, private var traceType: LPTraceType) {

    companion object {
        private const val DEFAULT_TIMEOUT_MS = 30000
        private const val NETWORK_READ_TIMEOUT_ERROR_CODE = 598
        private const val NETWORK_CONNECT_TIMEOUT_ERROR_CODE = 599
    }

    private val headers = ArrayList<Pair<String, String>>()
    private var timeout = DEFAULT_TIMEOUT_MS
    private var certificatePinningKeys: List<String>? = null
    private var body: HttpRequestBody? = null
    private var callback: ICallback<in String, in Exception>? = null

    val followRedirect = true

    open val requestBody: HttpRequestBody?
        get() = body

    open fun setBody(body: HttpRequestBody?) {
        this.body = body
    }

    fun getMethod(): HttpMethod = method

    fun getHeaders(): List<Pair<String, String>> = headers

    /** A null value is dropped: OkHttp refuses it. */
    fun addHeader(name: String, value: String?) {
        value?.let { headers.add(Pair(name, it)) }
    }

    /** In milliseconds; used as connect, read and write timeout. */
    fun setTimeout(timeout: Int) {
        this.timeout = timeout
    }

    fun getTimeout(): Int = timeout

    fun setCertificatePinningKeys(certificatePinningKeys: List<String>?) {
        this.certificatePinningKeys = certificatePinningKeys
    }

    fun getCertificatePinningKeys(): List<String>? = certificatePinningKeys

    fun setTraceType(traceType: LPTraceType) {
        this.traceType = traceType
    }

    fun setCallback(callback: ICallback<in String, in Exception>?) {
        this.callback = callback
    }

    fun processResponse(response: Response) {
        response.use {
            val exception = it.asException()
            if (exception != null) {
                callback?.onError(exception)
            } else {
                callback?.onSuccess(it.body?.string() ?: "")
            }
        }
    }

    /**
     * Timeouts and refused connections reach the callback as HttpException with the network
     * codes 598 (read) and 599 (connect); other transport errors as they are.
     */
    fun processErrorResponse(exception: IOException) {
        callback?.onError(
            when (exception) {
                is SocketTimeoutException -> HttpException(NETWORK_READ_TIMEOUT_ERROR_CODE, exception.message)
                is ConnectException -> HttpException(NETWORK_CONNECT_TIMEOUT_ERROR_CODE, exception.message)
                else -> exception
            }
        )
    }
}
