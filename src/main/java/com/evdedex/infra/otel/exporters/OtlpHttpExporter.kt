/*
 * Sends a batch of spans to an OTLP collector as one JSON POST. export asks OtelUtils.createTrace
 * to wrap the spans with the resource given at construction, and turns the result into a Gson
 * JsonObject. It then builds a request to the endpoint with a JSON body, JSON headers and a
 * callback. sendPostRequest sets the timeout and hands the request to HttpHandler.execute.
 */
package com.evdedex.infra.otel.exporters

import com.evdedex.infra.ICallback
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpPostRequest
import com.evdedex.infra.otel.LPTraceType
import com.evdedex.infra.otel.OtelUtils
import com.evdedex.infra.otel.models.OtlpResource
import com.evdedex.infra.otel.models.OtlpSpan
import com.evdedex.infra.otel.models.OtlpTraceSpan
import com.nimbusds.jose.shaded.gson.Gson
import com.nimbusds.jose.shaded.gson.JsonObject

internal class OtlpHttpExporter(private var mEndpoint: String, private var mResource: OtlpResource): OtlpExporter{
    companion object {
        private const val TAG = "OtlpHttpExporter"
        /**
         * Passed to setTimeout on every export request.
         */
        private const val OTLP_EXPORTER_REQUEST_TIMEOUT = 30000
    }

    override fun export(spans: List<OtlpSpan>) {
        val otlpSpan : OtlpTraceSpan? = OtelUtils.createTrace(mResource, spans)

        val gson = Gson()
        // Gson maps the models' property names straight to JSON keys, so renaming a model field
        // changes what is sent.
        val endObj = gson.toJsonTree(otlpSpan).asJsonObject

        if (null != endObj) {
            LPLog.d(TAG, "Otel export body: $endObj")
            val request = getHttpPostRequest(endObj)
            sendPostRequest(request)
        }
    }

    private fun sendPostRequest(httpPostRequest: HttpPostRequest) {
        LPLog.d(TAG, "Otel sendPostRequest: url : ${httpPostRequest.url}")
        // Set before execute so that it applies to this request.
        httpPostRequest.setTimeout(OTLP_EXPORTER_REQUEST_TIMEOUT)
        HttpHandler.execute(httpPostRequest)
    }

    /**
     * Builds the POST request with its JSON body, headers and callback
     */
    private fun getHttpPostRequest(requestBody: JsonObject): HttpPostRequest {
        val request = HttpPostRequest(mEndpoint, LPTraceType.NOT_TRACKING)
        request.setBody(OtlpJsonObjectBody(requestBody))

        addHeaders(request)
        // The outcome is only logged: a failed export is neither retried nor reported to the
        // caller of export.
        request.setCallback(object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) {
                LPLog.d(TAG,"onSuccess")
            }

            override fun onError(exception: Exception?) {
                LPLog.d(TAG,"onError")
            }

        })
        return request
    }

    private fun addHeaders(httpPostRequest: HttpPostRequest) {
        httpPostRequest.addHeader("Content-type", "application/json")
        httpPostRequest.addHeader("Accept", "application/json")
    }
}
