@file:JvmName("MessagingRequirements")

package com.evdedex.messaging.hybrid

import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.ForegroundService
import com.evdedex.infra.LPConversationsHistoryStateToDisplay
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException
import com.evdedex.messaging.hybrid.commands.exceptions.IncorrectConversationHistoryStateException

/**
 * The SDK is initialised and a brand is in the foreground.
 */
fun Messaging.requireForegroundState(): Messaging {
    if (!isInitialized || !ForegroundService.getInstance().isBrandForeground) {
        throw HybridSDKException("Messaging is not in the foreground")
    }
    return this
}

fun Messaging.requireConversationViewParams(): ConversationViewParams =
    conversationViewParams ?: throw HybridSDKException("No conversation is shown")

/**
 * In the foreground, with a conversation shown that can take new messages (not the closed ones).
 */
fun Messaging.requireStateToSendMessage(): Messaging {
    requireForegroundState()
    if (requireConversationViewParams().historyConversationsStateToDisplay == LPConversationsHistoryStateToDisplay.CLOSE) {
        throw IncorrectConversationHistoryStateException("Closed conversations are shown: no message can be sent")
    }
    return this
}
