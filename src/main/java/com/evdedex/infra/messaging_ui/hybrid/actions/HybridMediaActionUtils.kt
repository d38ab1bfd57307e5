/*
 * Shared gate and dispatch for the three media commands. requireStateToStartMediaFlow checks the
 * messaging state and then three feature switches. startFileSharingFlow broadcasts a given action
 * inside the app package and reports success. Commands chain them in that order, so a failed check
 * throws before anything is broadcast.
 */
package com.evdedex.infra.messaging_ui.hybrid.actions

import android.content.Intent
import com.evdedex.infra.ICallback
import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.infra.messaging_ui.hybrid.exceptions.FileSharingNotSupportedException
import com.evdedex.infra.messaging_ui.hybrid.exceptions.PhotoSharingNotSupportedException
import com.evdedex.infra.messaging_ui.hybrid.exceptions.PhotoSharingSiteSettingsNotSupportedException
import com.evdedex.infra.ui.R
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException
import com.evdedex.messaging.hybrid.requireStateToSendMessage

/**
 * Reads an app-level stored boolean with false as its fallback, so the flow stays blocked until
 * the value is saved as true.
 */
private fun PreferenceManager.isFileSharingKillSwitchEnabled() =
    getBooleanValue(
        "kill_switch_photo_sharing_enabled_preference_key",
        "appLevelPreferences",
        false
    )

private fun PreferenceManager.isPhotoSharingSiteSettingsEnabled() = getBooleanValue(
    "site_settings_photo_sharing_enabled_preference_key",
    "appLevelPreferences",
    false
)

/**
 * Call this method before starting any media flow to validate all the requirement
 */
internal fun Messaging.requireStateToStartMediaFlow(): Messaging {
    // The Messaging returned by this check is what the function returns, not the receiver itself.
    val foregroundMessaging = requireStateToSendMessage()

    PreferenceManager.getInstance().run {
        // Checks run in order, and the first one that fails throws its own exception type. For
        // example, kill switch true and site settings false throws
        // PhotoSharingSiteSettingsNotSupportedException.
        if (!isFileSharingKillSwitchEnabled()) {
            throw FileSharingNotSupportedException("File sharing kill switch is not enabled")
        }

        if (!isPhotoSharingSiteSettingsEnabled()) {
            throw PhotoSharingSiteSettingsNotSupportedException("Photo sharing site settings are not enabled")
        }

        // This third gate comes from a build configuration resource rather than a stored
        // preference.
        if (Configuration.getBoolean(R.bool.enable_photo_sharing).not()) {
            throw PhotoSharingNotSupportedException("Photo sharing is not enabled in configuration")
        }
    }

    return foregroundMessaging
}

internal fun Messaging.startFileSharingFlow(action: String, callback: ICallback<Unit, HybridSDKException>) {
    applicationContext.sendBroadcast(
        Intent(action).setPackage(applicationContext.packageName)
    )
    // Success is reported as soon as the broadcast is sent, with no confirmation from a receiver.
    callback.onSuccess(Unit)
}
