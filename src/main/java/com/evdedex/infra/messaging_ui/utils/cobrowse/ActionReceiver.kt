/*
 * Turns picture-in-picture control broadcasts into callbacks: each known action goes to one
 * listener method, and ending a call also passes along the dialog id carried in the intent.
 */
package com.evdedex.infra.messaging_ui.utils.cobrowse

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class ActionReceiver(
    private val onCobrowseActionListener: OnCobrowseActionListener
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            ACTION_MUTE_MIC -> onCobrowseActionListener.onMicrophoneStateChanged()
            ACTION_MUTE_VIDEO -> onCobrowseActionListener.onVideoStateChanged()
            ACTION_FLIP_CAMERA -> onCobrowseActionListener.onCameraChanged()
            ACTION_END_CALL -> {
                // May be null if the sender left out the extra; the listener receives it as it is.
                val dialogId = intent.getStringExtra(KEY_DIALOG_ID)
                onCobrowseActionListener.onCallEnded(dialogId)
            }
        }
    }
}
