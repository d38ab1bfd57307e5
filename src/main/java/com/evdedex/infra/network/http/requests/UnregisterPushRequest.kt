/*
 * Posts a JSON body naming the consumer, app, platform, auth type and unregister type to the given
 * URL, with optional certificate pinning. The setters return this so they can be chained, and they
 * must run before execute, because execute reads the fields when it builds the body. The response
 * text is dropped, and the optional callback learns only success or the error.
 */
package com.evdedex.infra.network.http.requests

import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.PushUnregisterType
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.body.LPJSONObjectBody
import com.evdedex.infra.network.http.request.HttpPostRequest
import com.evdedex.infra.otel.LPTraceType
import org.json.JSONObject

/**
 * Tells the pusher to stop sending push messages of this consumer to this device.
 */
class UnregisterPushRequest(
    private val url: String,
    private val consumerId: String,
    private val appId: String?,
    private val platform: String?,
    private val authType: String?,
    private val certificates: List<String>?
) : Command {

    /**
     * Stays null unless setUnregisterType is called.
     */
    private var unregisterType: PushUnregisterType? = null
    private var callback: ICallback<Void?, Exception>? = null

    fun setUnregisterType(unregisterType: PushUnregisterType?): UnregisterPushRequest {
        this.unregisterType = unregisterType
        return this
    }

    fun setCallback(callback: ICallback<Void?, Exception>?): UnregisterPushRequest {
        this.callback = callback
        return this
    }

    override fun execute() {
        val request = HttpPostRequest(url, LPTraceType.PUSHER_UNREGISTER_REQ)
        // Putting a null value into a JSONObject leaves that key out, so a null appId, platform,
        // authType or unregister type is absent from the body rather than sent as null.
        request.setBody(
            LPJSONObjectBody(
                JSONObject()
                    .put("consumerId", consumerId)
                    .put("appId", appId)
                    .put("platform", platform)
                    .put("authType", authType)
                    .put("unregisterType", unregisterType?.name)
            )
        )
        request.setCertificatePinningKeys(certificates)
        request.setCallback(object : ICallback<String, Exception> {
            override fun onSuccess(value: String) {
                // Success carries null because the callback's value type is Void?.
                callback?.onSuccess(null)
            }

            override fun onError(error: Exception) {
                // With no callback set, both outcomes are dropped.
                callback?.onError(error)
            }
        })
        HttpHandler.execute(request)
    }
}
