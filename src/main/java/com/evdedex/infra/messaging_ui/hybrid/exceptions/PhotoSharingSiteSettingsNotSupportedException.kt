package com.evdedex.infra.messaging_ui.hybrid.exceptions

import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException

/**
 * Generic exception thrown in case of errors when trying to use photo sharing site settings.
 */

internal class PhotoSharingSiteSettingsNotSupportedException(message: String? = null, cause: Throwable? = null) : HybridSDKException(message, cause)
