package com.evdedex.messaging.hybrid.commands.exceptions

/**
 * The conversations shown (ConversationViewParams' history state) do not allow the command.
 */
class IncorrectConversationHistoryStateException(message: String) : HybridSDKException(message)
