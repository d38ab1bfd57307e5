/*
 * Handles the reply to a subscribe-messaging-events request for the single dialog given at
 * construction. A failing or missing reply reports an error for that dialog to
 * MessagingEventSubscriptionManager. Any other reply only logs whether the body carries a
 * subscriptionId, which is not stored.
 */
package com.evdedex.messaging.network.socket.requests

import com.evdedex.api.request.SubscribeMessagingEvents.Response
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.socket.BaseResponseHandler
import com.evdedex.messaging.commands.tasks.MessagingEventSubscriptionManager
import org.json.JSONObject

/**
 * The response handler for SubscribeMessagingEvents request.
 */
class SubscribeMessagingEventsResponseHandler(
        private val dialogId: String
) : BaseResponseHandler<Response, SubscribeMessagingEventsRequest>() {

    override fun getAPIResponseType(): String {
        return SUBSCRIBE_MESSAGING_EVENTS_RESPONSE_TYPE
    }

    /**
     * A null JSON object throws NullPointerException here instead of yielding null.
     */
    override fun parse(jsonObject: JSONObject?): Response {
        return Response(jsonObject!!)
    }

    /**
     * Handles the response of the SubscribeMessagingEvents request.
     *
     * @param data the response data.
     * @return always true.
     */
    override fun handle(data: Response?): Boolean {
        // A null response is treated as code 500. Codes up to 201 pass, while 202 or higher, for
        // example 400, trigger onError.
        if ((data?.code ?: 500) > 201) {
            MessagingEventSubscriptionManager.onError(dialogId)
            return true
        }
        // A missing body, or a body that is not a JSON object, ends handling without logging.
        val body = data?.obj?.optJSONObject("body") ?: return true
        if (body.has("subscriptionId")) {
            val subscriptionId = body.getString("subscriptionId")
            LPLog.d(TAG, "'subscriptionId' == $subscriptionId. Please review task LE-87598 !")
        } else {
            LPLog.w(TAG, "'subscriptionId' doesn't exist! please review task LE-87598 !")
        }
        return true
    }

    companion object {
        private const val TAG = "SubMsgingEventsResponse"
        private const val SUBSCRIBE_MESSAGING_EVENTS_RESPONSE_TYPE = "GenericSubscribeResponse"
    }
}
