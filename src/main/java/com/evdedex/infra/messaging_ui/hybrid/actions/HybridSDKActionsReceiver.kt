/*
 * Maps each incoming broadcast action to one listener method. A null intent or an unknown action
 * falls through the when and does nothing.
 */
package com.evdedex.infra.messaging_ui.hybrid.actions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evdedex.infra.messaging_ui.hybrid.actions.broadcast.OnHybridSDKActionListener

/**
 * Receiver implementation for the actions that will be used by hybrid sdk
 */
internal class HybridSDKActionsReceiver(private val onHybridSDKActionListener: OnHybridSDKActionListener) :
    BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            // A missing extra reads as false, so a broadcast without it turns read-only off. The
            // == true turns the nullable result of the safe call into a plain Boolean.
            ACTION_CHANGE_VIEW_MODE -> onHybridSDKActionListener.onReadOnlyModeChanged(intent?.getBooleanExtra(KEY_READ_ONLY_MODE, false) == true)
            ACTION_OPEN_PHOTO_PICKER -> onHybridSDKActionListener.openPhotoPicker()
            ACTION_OPEN_FILE_CHOOSER -> onHybridSDKActionListener.openFileChooser()
            ACTION_OPEN_CAMERA -> onHybridSDKActionListener.openCamera()
        }
    }
}
