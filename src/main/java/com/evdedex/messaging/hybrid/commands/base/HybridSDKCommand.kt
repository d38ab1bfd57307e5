package com.evdedex.messaging.hybrid.commands.base

import com.evdedex.infra.ICallback
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException

/**
 * A command of the hybrid SDK API: runs against the messaging controller and answers the callback,
 * or throws a HybridSDKException when a precondition fails.
 */
interface HybridSDKCommand<T> {
    fun execute(messaging: Messaging, callback: ICallback<T, HybridSDKException>)
}
