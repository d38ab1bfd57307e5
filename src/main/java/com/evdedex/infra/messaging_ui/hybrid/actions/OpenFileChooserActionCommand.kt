/*
 * Opens the file chooser by running the shared media-sharing checks and then broadcasting
 * ACTION_OPEN_FILE_CHOOSER. The receiver routes it to openFileChooser, and a failed check throws
 * before the broadcast.
 */
package com.evdedex.infra.messaging_ui.hybrid.actions

import com.evdedex.infra.ICallback
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.hybrid.commands.base.HybridSDKCommand
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException

internal class OpenFileChooserActionCommand : HybridSDKCommand<Unit> {

    override fun execute(messaging: Messaging, callback: ICallback<Unit, HybridSDKException>) {
        messaging.requireStateToStartMediaFlow()
            .startFileSharingFlow(ACTION_OPEN_FILE_CHOOSER, callback)
    }
}
