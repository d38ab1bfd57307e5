/*
 * Handles incoming "ms.MessagingEventNotification" socket messages for the typing indicator. The
 * raw JSON is parsed into a batch of notifications. The batch is recorded with the subscription
 * manager and passed to the dialogs model via saveMessagesResult. Once saving succeeds, each
 * accept-status event and each chat-state event from a different originator becomes an
 * agent-typing local broadcast plus an events-proxy call. A failed save sends no typing update.
 */
package com.evdedex.messaging.network.socket

import android.os.Bundle
import com.evdedex.api.response.events.MessagingEventNotification
import com.evdedex.api.response.model.Event
import com.evdedex.infra.ICallback
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.model.types.ChatState
import com.evdedex.infra.network.socket.BaseResponseHandler
import com.evdedex.infra.network.socket.BaseSocketRequest
import com.evdedex.infra.utils.LocalBroadcast
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.model.Dialog
import org.json.JSONException
import org.json.JSONObject

/**
 * mController supplies the subscription manager, the dialogs model, the originator lookup and the
 * events proxy used below.
 */
class MessagingEventNotificationHandler(internal var mController: Messaging) : BaseResponseHandler<MessagingEventNotification, BaseSocketRequest<*, *>>() {
    override fun getAPIResponseType(): String {
        return "ms.MessagingEventNotification"
    }

    override fun parse(jsonObject: JSONObject): MessagingEventNotification? {
        var responseBody: MessagingEventNotification? = null
        try {
            // On a JSONException or an unknown event type the error is logged and null is returned instead of throwing.
            responseBody = MessagingEventNotification(jsonObject)
        } catch (e: JSONException) {
            LPLog.e(TAG, ErrorCode.ERR_00000056, "Error parsing JSON", e)
        } catch (e: IllegalArgumentException) {
            LPLog.e(TAG, ErrorCode.ERR_00000056, "Unknown event type", e)
        }
        return responseBody
    }

    override fun handle(event: MessagingEventNotification): Boolean {
        // An empty batch is acknowledged without touching the subscription manager or the dialogs.
        if (event.body.isEmpty()) {
            return true
        }
        // Only the first entry's dialog id is read, so every entry in the batch is saved and
        // reported under that dialog.
        val dialogId = event.body[0].dialogId
        // onReceivedEvent runs before shouldUpdateUI, and both results are passed unchanged into
        // saveMessagesResult.
        val firstNotification = mController.getMessagingEventSubscriptionManager().onReceivedEvent(dialogId)
        val shouldUpdateUi = mController.getMessagingEventSubscriptionManager().shouldUpdateUI(dialogId)

        // Inform about agent typing
        mController.amsDialogs.saveMessagesResult(dialogId, event.body, firstNotification, shouldUpdateUi, object : ICallback<Dialog?, Exception?> {
            override fun onSuccess(dialog: Dialog?) {
                // The dialog target's originator id is compared with each event's originator, so
                // chat-state events from that same originator are skipped.
                val originatorId = mController.getOriginatorId(dialog!!.targetId)
                for (notification in event.body) {
                    LPLog.d(TAG, "saving message in dialog $dialogId")
                    val eventType = notification.event.type
                    val notificationOriginator = notification.originatorId
                    // An accept status always reports typing as stopped, whoever sent it. For
                    // example, the receiver gets is_typing=false together with that event's
                    // originator_id.
                    if (eventType == Event.Types.AcceptStatusEvent) {
                        val bundle = Bundle()
                        bundle.putBoolean(AGENT_TYPING_ACTION_IS_TYPING_EXTRA, false)
                        bundle.putString(ORIGINATOR_ID_EXTRA, notificationOriginator)
                        LocalBroadcast.sendBroadcast(AGENT_TYPING_ACTION, bundle)
                        mController.mEventsProxy.onAgentTyping(false)
                    } else if (eventType == Event.Types.ChatStateEvent) {
                        // Only chat-state events are filtered by originator. Events of any other
                        // type fall through and produce nothing.
                        if (notificationOriginator != originatorId) {
                            val chatState = notification.event.chatState
                            // Only COMPOSING counts as typing, and every other chat state sends
                            // false.
                            val isTyping = chatState == ChatState.COMPOSING
                            val bundle = Bundle()
                            bundle.putBoolean(AGENT_TYPING_ACTION_IS_TYPING_EXTRA, isTyping)
                            bundle.putString(ORIGINATOR_ID_EXTRA, notificationOriginator)
                            LocalBroadcast.sendBroadcast(AGENT_TYPING_ACTION, bundle)
                            mController.mEventsProxy.onAgentTyping(isTyping)
                        }
                    }
                }

            }

            // Save errors are swallowed, so no broadcast or proxy call happens for that batch.
            override fun onError(e: Exception?) {}
        })

        // The message is reported as handled on every path, including an empty batch.
        return true
    }

    companion object {
        private const val TAG = "MessagingEventNotificationHandler"
        /**
         * Receivers of AGENT_TYPING_ACTION read the boolean under "is_typing" and the string under
         * "originator_id".
         */
        const val AGENT_TYPING_ACTION: String = "agent_typing"
        const val AGENT_TYPING_ACTION_IS_TYPING_EXTRA: String = "is_typing"
        const val ORIGINATOR_ID_EXTRA: String = "originator_id"
    }
}
