package com.evdedex.messaging.hybrid.commands.exceptions

/**
 * The SDK's configuration does not allow the command.
 */
open class ConfigurationException(message: String? = null, cause: Throwable? = null) : HybridSDKException(message, cause)
