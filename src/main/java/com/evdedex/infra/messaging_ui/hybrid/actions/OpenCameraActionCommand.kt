/*
 * Opens the camera flow by running the shared media-sharing checks and then broadcasting
 * ACTION_OPEN_CAMERA. The receiver routes that action to openCamera, and a failed check throws
 * first.
 */
package com.evdedex.infra.messaging_ui.hybrid.actions

import com.evdedex.infra.ICallback
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.hybrid.commands.base.HybridSDKCommand
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException

internal class OpenCameraActionCommand : HybridSDKCommand<Unit> {
    override fun execute(messaging: Messaging, callback: ICallback<Unit, HybridSDKException>) {
        messaging.requireStateToStartMediaFlow()
            .startFileSharingFlow(ACTION_OPEN_CAMERA, callback)
    }
}
