/*
 * Four top-level functions form the public entry points for the messaging UI actions. Each builds
 * one action command and hands it, with the caller's callback, to MessagingCommands.execute. The
 * commands do their own state checks and broadcasts. JvmName gives Java callers a single
 * MessagingUICommands class to call these functions on.
 */
@file:JvmName("MessagingUICommands")

package com.evdedex.infra.messaging_ui.hybrid

import com.evdedex.infra.ICallback
import com.evdedex.infra.messaging_ui.hybrid.actions.ChangeReadOnlyModeActionCommand
import com.evdedex.infra.messaging_ui.hybrid.actions.OpenCameraActionCommand
import com.evdedex.infra.messaging_ui.hybrid.actions.OpenFileChooserActionCommand
import com.evdedex.infra.messaging_ui.hybrid.actions.OpenPhotoPickerActionCommand
import com.evdedex.messaging.hybrid.MessagingCommands
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException

/*
 * ----------------------------------------------------------------------------------------------------
 * -------------------------------------- MessagingUICommands -----------------------------------------
 * ----------------------------------------------------------------------------------------------------
 * Public API of the Messaging UI hybrid commands, each executed through [MessagingCommands.execute]
 */

fun changeReadOnlyMode(isReadOnly: Boolean, callback: ICallback<Unit, HybridSDKException>) {
    // The flag is stored in the command; asking to turn read-only off is rejected when the
    // conversation view shows only closed history.
    MessagingCommands.execute(ChangeReadOnlyModeActionCommand(isReadOnly), callback)
}

fun openCamera(callback: ICallback<Unit, HybridSDKException>) {
    // The camera, file chooser and photo picker commands all pass the same media-sharing checks
    // before anything is broadcast.
    MessagingCommands.execute(OpenCameraActionCommand(), callback)
}

fun openFileChooser(callback: ICallback<Unit, HybridSDKException>) {
    MessagingCommands.execute(OpenFileChooserActionCommand(), callback)
}

fun openPhotoPicker(callback: ICallback<Unit, HybridSDKException>) {
    MessagingCommands.execute(OpenPhotoPickerActionCommand(), callback)
}
