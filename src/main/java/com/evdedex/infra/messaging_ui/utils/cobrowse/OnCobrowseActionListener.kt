/*
 * Callbacks invoked by ActionReceiver, one per picture-in-picture control broadcast.
 */
package com.evdedex.infra.messaging_ui.utils.cobrowse

interface OnCobrowseActionListener {
    fun onCameraChanged()
    fun onVideoStateChanged()
    fun onMicrophoneStateChanged()
    fun onCallEnded(dialogId: String?)
}
