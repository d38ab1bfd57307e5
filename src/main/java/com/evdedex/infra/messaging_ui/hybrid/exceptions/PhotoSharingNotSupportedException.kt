package com.evdedex.infra.messaging_ui.hybrid.exceptions

import com.evdedex.messaging.hybrid.commands.exceptions.ConfigurationException

/**
 * Generic exception thrown in case of errors when trying to use photo sharing feature.
 */

internal class PhotoSharingNotSupportedException(message: String? = null, cause: Throwable? = null) : ConfigurationException(message, cause)
