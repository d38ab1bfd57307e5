package com.evdedex.messaging.hybrid.commands.exceptions

/**
 * Why a hybrid SDK command could not run.
 */
open class HybridSDKException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
