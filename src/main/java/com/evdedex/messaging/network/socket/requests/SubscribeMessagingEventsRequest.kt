package com.evdedex.messaging.network.socket.requests

import com.evdedex.api.request.BaseAMSSocketRequest
import com.evdedex.api.request.SubscribeMessagingEvents
import com.evdedex.api.request.SubscribeMessagingEvents.Response
import com.evdedex.infra.network.socket.BaseResponseHandler

/**
 * Socket request subscribing to the messaging events of a dialog.
 */
class SubscribeMessagingEventsRequest(
        socketUrl: String,
        val conversationId: String,             // The ID of the consumer's conversation.
        val dialogId: String,                   // The dialog ID.
        private val fromSeq: Int? = 0           // The session sequence from which to subscribe.
) : BaseAMSSocketRequest<Response, SubscribeMessagingEventsRequest>(socketUrl) {


    override fun getRequestName(): String {
        return SUBSCRIBE_MESSAGING_EVENTS_TYPE
    }

    /**
     * The handler keeps dialogId so a failed response is reported against this dialog's
     * subscription.
     */
    override fun getResponseHandler(): BaseResponseHandler<Response, SubscribeMessagingEventsRequest> {
        // Create the response handler.
        return SubscribeMessagingEventsResponseHandler(dialogId)
    }

    /**
     * The JSON carries this request's requestId along with the conversation, dialog and fromSeq.
     */
    override fun getData(): String {
        // Generate request JSON string.
        return SubscribeMessagingEvents(conversationId, dialogId, fromSeq).toJsonString(requestId)
    }

    companion object {
        private const val TAG = "SubMsgingEventsRequest"
        private const val SUBSCRIBE_MESSAGING_EVENTS_TYPE = "ms.SubscribeMessagingEvents"
    }
}
