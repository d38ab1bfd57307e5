/*
 * Handles a request to switch read-only mode. It first requires Messaging to be in the foreground,
 * then builds a broadcast carrying the flag. It refuses to turn read-only off while the view shows
 * closed history, and otherwise sends the broadcast and reports success. HybridSDKActionsReceiver
 * turns this broadcast into onReadOnlyModeChanged.
 */
package com.evdedex.infra.messaging_ui.hybrid.actions

import android.content.Intent
import com.evdedex.infra.ICallback
import com.evdedex.infra.LPConversationsHistoryStateToDisplay
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.hybrid.commands.base.HybridSDKCommand
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException
import com.evdedex.messaging.hybrid.commands.exceptions.IncorrectConversationHistoryStateException
import com.evdedex.messaging.hybrid.requireConversationViewParams
import com.evdedex.messaging.hybrid.requireForegroundState

/**
 * Supported when Messaging SDK is on foreground.
 * Broadcasts the requested read only mode
 */
internal class ChangeReadOnlyModeActionCommand(private val isReadOnlyMode: Boolean) :
    HybridSDKCommand<Unit> {

    override fun execute(messaging: Messaging, callback: ICallback<Unit, HybridSDKException>) {
        val foregroundMessaging = messaging.requireForegroundState()

        // setPackage limits delivery to receivers in this app's own package. The intent is built
        // early but only sent after the history check passes.
        val intent = Intent(ACTION_CHANGE_VIEW_MODE)
            .setPackage(foregroundMessaging.applicationContext.packageName)
            .putExtra(KEY_READ_ONLY_MODE, isReadOnlyMode)

        val conversationViewParams = foregroundMessaging.requireConversationViewParams()
        // Only CLOSE history combined with isReadOnlyMode false fails. For example, CLOSE with
        // true passes, and any other history state passes for either value.
        if (conversationViewParams.historyConversationsStateToDisplay == LPConversationsHistoryStateToDisplay.CLOSE && !isReadOnlyMode) {
            // Throwing here means no broadcast is sent and onSuccess is never reached.
            throw IncorrectConversationHistoryStateException("History conversations state is set to closed conversation. Can't disable read only mode.")
        }

        foregroundMessaging.applicationContext.sendBroadcast(intent)
        // Success only means the broadcast was sent, not that any receiver applied the mode.
        callback.onSuccess(Unit)
    }
}
