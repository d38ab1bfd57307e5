package com.evdedex.infra.messaging_ui.hybrid.exceptions

import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException

/**
 * Generic exception thrown in case of errors when trying to use file sharing feature.
 */

internal class FileSharingNotSupportedException(message: String? = null, cause: Throwable? = null) : HybridSDKException(message, cause)
