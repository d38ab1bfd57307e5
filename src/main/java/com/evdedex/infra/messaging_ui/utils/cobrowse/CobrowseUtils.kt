/*
 * Builds the picture-in-picture controls for a cobrowse call and routes their taps back to the
 * app. Each control is a RemoteAction whose PendingIntent broadcasts a package-scoped intent
 * carrying the dialog id. registerForCobrowseActions installs an ActionReceiver on the shared
 * filter so those broadcasts reach the listener, and broadcasts sent before registration have no
 * receiver. A separate close-silently broadcast has its own receiver and sender. Both registration
 * helpers return null instead of throwing, so callers must handle a missing receiver and
 * unregister the one they get.
 */
@file:JvmName("CobrowseUtils")

package com.evdedex.infra.messaging_ui.utils.cobrowse

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import com.evdedex.infra.messaging_ui.R

/**
 * Extra key shared by the sender here and by ActionReceiver, which reads the dialog id back.
 */
internal const val KEY_DIALOG_ID = "dialog.id"
private const val ACTION_CLOSE_SILENTLY = "action.close_silently"
internal const val ACTION_FLIP_CAMERA = "action.flip_camera"
internal const val ACTION_END_CALL = "action.end_call"
internal const val ACTION_MUTE_MIC = "action.mute_mic"
internal const val ACTION_MUTE_VIDEO = "action.mute_video"

/**
 * Shared by every ActionReceiver registration; it leaves out the close-silently action, which
 * registerOnCloseCobrowseEvent listens for on its own.
 */
private val intentFilter = IntentFilter(ACTION_FLIP_CAMERA).apply {
    addAction(ACTION_END_CALL)
    addAction(ACTION_MUTE_MIC)
    addAction(ACTION_MUTE_VIDEO)
}

@RequiresApi(Build.VERSION_CODES.O)
fun PictureInPictureParams.Builder.addCobrowseActions(
    context: Context,
    dialogID: String,
    isVideoCall: Boolean,
    isVoiceEnabled: Boolean
): PictureInPictureParams.Builder {
    // End call and microphone are always present; a video call adds flip camera and camera off,
    // giving four actions instead of two.
    val actions = mutableListOf(
        context.pendingActionOf(
            iconRes = R.drawable.lp_cobrowse_end_call,
            titleRes = R.string.lp_cobrowse_end_call,
            contentDescriptionRes = R.string.lp_cobrowse_end_call,
            action = ACTION_END_CALL,
            dialogId = dialogID
        ),
        context.createConsumerVoicePendingAction(dialogID, isVoiceEnabled)
    )
    if (isVideoCall) {
        actions.add(
            context.pendingActionOf(
                iconRes = R.drawable.lp_cobrowse_camera_switch_icon,
                titleRes = R.string.lp_cobrowse_change_camera,
                contentDescriptionRes = R.string.lp_cobrowse_change_camera,
                action = ACTION_FLIP_CAMERA,
                dialogId = dialogID
            )
        )
        actions.add(
            context.pendingActionOf(
                iconRes = R.drawable.lp_cobrowse_camera_off_icon,
                titleRes = R.string.lp_cobrowse_camera_off,
                contentDescriptionRes = R.string.lp_cobrowse_camera_off,
                action = ACTION_MUTE_VIDEO,
                dialogId = dialogID
            )
        )
    }
    return setActions(actions)
}

/**
 * Requires API 24 or later and the device feature; both must hold.
 */
fun Context.isPictureInPictureSupported(): Boolean =
    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))

fun Context.registerForCobrowseActions(
    onCobrowseActionListener: OnCobrowseActionListener
): BroadcastReceiver? {
    val actionReceiver = ActionReceiver(onCobrowseActionListener)
    try {
        registerCobrowseActionReceiver(actionReceiver)
    } catch (err: Throwable) {
        // Registration failures are swallowed; the caller sees null and gets no callbacks.
        return null
    }
    return actionReceiver
}

@SuppressLint("UnspecifiedRegisterReceiverFlag")
fun Context.registerOnCloseCobrowseEvent(block: () -> Unit): BroadcastReceiver? {
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            block()
        }
    }
    val intentFilter = IntentFilter(ACTION_CLOSE_SILENTLY)
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, intentFilter)
        }
    } catch (err: Throwable) {
        return null
    }
    return receiver
}

/**
 * setPackage keeps the broadcast inside this app, matching the non-exported receiver registered
 * above.
 */
fun Context.closeCobrowseActivitySilently() =
    sendBroadcast(Intent(ACTION_CLOSE_SILENTLY).setPackage(packageName))

@RequiresApi(Build.VERSION_CODES.O)
private fun Context.createConsumerVoicePendingAction(dialogID: String, isEnabled: Boolean): RemoteAction {
    // Icon and label reflect isEnabled at build time; the action sent is ACTION_MUTE_MIC either
    // way.
    val (titleRes, contentDescriptionRes, iconRes) = if (isEnabled) {
        Triple(R.string.lp_cobrowse_mic_on, R.string.lp_cobrowse_mic_on, R.drawable.lp_cobrowse_mic_on_icon)
    } else {
        Triple(R.string.lp_cobrowse_mic_off, R.string.lp_cobrowse_mic_off, R.drawable.lp_cobrowse_mic_off_icon)
    }
    return pendingActionOf(
        iconRes = iconRes,
        titleRes = titleRes,
        contentDescriptionRes = contentDescriptionRes,
        action = ACTION_MUTE_MIC,
        dialogId = dialogID
    )
}

@RequiresApi(Build.VERSION_CODES.O)
private fun Context.pendingActionOf(
    @DrawableRes iconRes: Int,
    @StringRes titleRes: Int,
    @StringRes contentDescriptionRes: Int,
    action: String,
    dialogId: String
): RemoteAction {
    // The request code combines the dialog id and action hashes, so each pair gets its own
    // PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras when the same pair is built
    // again; FLAG_IMMUTABLE stops the system from altering the intent.
    val pi = PendingIntent.getBroadcast(
        this,
        kotlin.math.abs(dialogId.hashCode() + action.hashCode()),
        Intent(action)
            .setPackage(packageName)
            .putExtra(KEY_DIALOG_ID, dialogId),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val icon = Icon.createWithResource(this, iconRes)
    val title = getString(titleRes)
    val contentDescription = getString(contentDescriptionRes)
    return RemoteAction(
        icon,
        title,
        contentDescription,
        pi
    )
}

private fun Context.registerCobrowseActionReceiver(broadcastReceiver: BroadcastReceiver) {
    // Explicit export flags are passed only from API 33; older versions use the two-argument
    // overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(
            broadcastReceiver,
            intentFilter,
            Context.RECEIVER_NOT_EXPORTED
        )
    } else {
        registerReceiver(
            broadcastReceiver,
            intentFilter
        )
    }
}
