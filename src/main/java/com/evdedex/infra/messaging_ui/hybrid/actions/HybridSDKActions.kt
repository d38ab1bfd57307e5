/*
 * Holds the action strings and the extra key shared by the command senders and the receiver. It
 * also has helpers to create a receiver and register it for exactly these four actions. A host
 * creates the receiver with its listener and registers it on a Context. A failed registration is
 * only logged.
 */
@file:JvmName("HybridSDKActions")

package com.evdedex.infra.messaging_ui.hybrid.actions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.messaging_ui.hybrid.actions.broadcast.OnHybridSDKActionListener

const val ACTION_CHANGE_VIEW_MODE = "action.change_view_mode"
const val KEY_READ_ONLY_MODE = "mode.read_only"

const val ACTION_OPEN_CAMERA = "action.open_camera"
const val ACTION_OPEN_PHOTO_PICKER = "action.open_photo_picker"
const val ACTION_OPEN_FILE_CHOOSER = "action.show_file_chooser"

private const val TAG = "HybridSDKActions"

/**
 * One filter is shared by every registration. A new action constant needs an addAction line here,
 * or the receiver never gets that action.
 */
private val intentFilter = IntentFilter()
    .apply {
        addAction(ACTION_CHANGE_VIEW_MODE)
        addAction(ACTION_OPEN_CAMERA)
        addAction(ACTION_OPEN_PHOTO_PICKER)
        addAction(ACTION_OPEN_FILE_CHOOSER)
    }

/**
 * Creates the receiver for the hybrid SDK actions broadcast by the Messaging SDK
 */
fun createHybridActionsReceiver(onHybridSDKActionListener: OnHybridSDKActionListener): BroadcastReceiver {
    return HybridSDKActionsReceiver(onHybridSDKActionListener)
}

/**
 * Registers the receiver for the hybrid SDK actions broadcast by the Messaging SDK
 */
fun Context.registerHybridActionsReceiver(broadcastReceiver: BroadcastReceiver) {
    runCatching {
        // From API 33, RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to the
        // receiver. Older versions lack the flag and use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                broadcastReceiver,
                intentFilter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(broadcastReceiver, intentFilter)
        }
    }.onFailure {
        // The caller gets no signal on failure; the receiver simply stays unregistered.
        LPLog.d(TAG, "Failed to register broadcast receiver", it)
    }
}
