package com.evdedex.messaging.hybrid

import com.evdedex.infra.ICallback
import com.evdedex.messaging.MessagingFactory
import com.evdedex.messaging.hybrid.commands.base.HybridSDKCommand
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException

/**
 * Runs hybrid SDK commands against the SDK's messaging controller; a failed precondition reaches the
 * callback as onError.
 */
object MessagingCommands {
    fun <T> execute(command: HybridSDKCommand<T>, callback: ICallback<T, HybridSDKException>) {
        try {
            command.execute(MessagingFactory.getInstance().controller, callback)
        } catch (e: HybridSDKException) {
            callback.onError(e)
        }
    }
}
