/*
 * Host-side callbacks for camera, photo picker, file chooser and read-only mode changes.
 */
package com.evdedex.infra.messaging_ui.hybrid.actions.broadcast

interface OnHybridSDKActionListener {
    fun openCamera()

    fun openPhotoPicker()

    fun openFileChooser()

    fun onReadOnlyModeChanged(isReadOnlyMode: Boolean)
}
