/*
 * Sends a batch of JSON event objects to an account's events endpoint as one authenticated POST.
 * execute() checks its inputs, wraps the messages in a JSON array, and builds the request with a
 * bearer header, the given pinning keys and a callback that logs the outcome and forwards it, then
 * hands it to HttpHandler.
 */
package com.evdedex.infra.network.http.requests

import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.body.LPJSONArrayBody
import com.evdedex.infra.network.http.request.HttpPostRequest
import com.evdedex.infra.otel.LPTraceType
import org.json.JSONArray
import org.json.JSONObject

internal class EventManagerRequest(
    val domain: String?,
    val accountId: String,
    val token: String,
    val messages: List<JSONObject>?,
    val certificates: List<String>?,
    val callback: ICallback<String, Exception>?): Command {

    companion object{
        private const val TAG = "EventManagerRequest"
        private const val EVENT_MANAGER_URL = "https://%s/api/account/%s/events"
    }

    override fun execute() {

        // A null or empty domain or message list returns here without sending anything, and the
        // caller's callback is not invoked.
        if (domain.isNullOrEmpty() || messages.isNullOrEmpty()) {
            LPLog.w(TAG, "Domain or Message is empty. Did not send log to event manager.")
            return
        }

        val jsonBody = JSONArray()

        // Messages keep their list order, so two messages give a body of the form [{...},{...}].
        messages.forEach { message ->
            jsonBody.put(message)
        }

        LPLog.d(TAG, "sending event(s): $jsonBody")

        val url = String.format(EVENT_MANAGER_URL, domain, accountId)

        val postRequest = HttpPostRequest(
            url,
            LPTraceType.HTTP_REQUEST
        )

        // Headers
        postRequest.addHeader("Authorization", "Bearer $token")

        // Body
        postRequest.setBody(LPJSONArrayBody(jsonBody))

        // Certificates
        postRequest.setCertificatePinningKeys(certificates)

        // Set callback
        postRequest.setCallback(object : ICallback<String, Exception> {
            // The wrapper only adds logging: the response or exception goes unchanged to the
            // caller's callback, which may be null.
            override fun onSuccess(response: String?) {
                LPLog.i(TAG, "Successfully uploaded report to event manager.")
                callback?.onSuccess(response)
            }

            override fun onError(exception: Exception?) {
                LPLog.i(TAG, "Error uploading report to event manager.", exception)
                callback?.onError(exception)
            }
        })

        // Execute the request
        HttpHandler.execute(postRequest)
    }
}
