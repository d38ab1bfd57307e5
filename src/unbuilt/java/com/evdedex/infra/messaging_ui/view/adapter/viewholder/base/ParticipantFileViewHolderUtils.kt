@file:JvmName("ParticipantFileViewHolderUtils")

package com.evdedex.infra.messaging_ui.view.adapter.viewholder.base

import com.evdedex.infra.log.LPLog
import com.evdedex.infra.messaging_ui.fragment.ConversationViewCallback
import com.evdedex.infra.messaging_ui.view.adapter.copybehavior.ContextualActionBehavior
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.base.utils.QueryDialogCallbackImpl
import com.evdedex.infra.ui.view.adapter.viewholder.BaseViewHolder
import com.evdedex.messaging.MessagingFactory
import com.evdedex.messaging.model.FileMessage
import com.evdedex.messaging.model.FullMessageRow

/**
 * Shares its JVM name with the row overload in ParticipantViewHolderUtils; Java callers tell them
 * apart by class.
 */
@JvmName("setData")
fun <T> T.setFileData(message: FullMessageRow)
    where T : BaseViewHolder, T : ParticipantFileViewHolder {
    setParticipantAvatar(message.agentAvatar)
    setParticipantNickName(message.agentNickName)
    setData(message.messagingChatMessage)

    // Without a file message only avatar, name and text are set; file content is left untouched.
    message.fileMessage?.let { file ->
        // Set the fileRowId based on the fileMessage in the FullMessageRow
        getFileProcessor().setFileRowId(file.fileRowId)

        // Set message content from the local url and the preview of the file
        setMessageContent(file.localUrl, file.preview, file.loadStatus, file.fileType)
    }
}

/**
 * Does nothing when the callback is null, so neither the behavior nor the listeners are set then.
 */
fun <T> T.registerListeners(brandId : String,
                            row: FullMessageRow,
                            behavior: ContextualActionBehavior,
                            conversationViewCallback: ConversationViewCallback?,
)
    where T : BaseViewHolder, T : ParticipantFileViewHolder {
    (conversationViewCallback ?: return).let { callback ->

        setContextualActionBehavior(behavior)
        // Both listeners capture this row, so they must be registered again when the holder shows
        // another row.
        setOnImageClickListener {
            performDownloadRequestClick(brandId, row, behavior, callback)
        }
        setOnImageLongClickListener {
            performImageLongClick(row, behavior)
        }
    }
}

private fun <T> T.performImageLongClick(
    row: FullMessageRow,
    behavior: ContextualActionBehavior,
) : Boolean
    where T : BaseViewHolder, T : ParticipantFileViewHolder {

    val onClickFileMessage : FileMessage = row.fileMessage ?: return false
    // Returns false when the row has no file or chat message, so the long press is not consumed. The
    // behavior is keyed by the message timestamp narrowed to Int.
    return (row.messagingChatMessage ?: return false)?.let {
        behavior.getOnLongClickListener(it.timeStamp.toInt(), this, onClickFileMessage).let { onLongClickListener->
            setContextualBehaviorOnLongClick(onLongClickListener)
        }
    } ?: false
}

private fun <T> T.performDownloadRequestClick(
    brandId : String,
    row: FullMessageRow,
    behavior: ContextualActionBehavior,
    conversationViewCallback: ConversationViewCallback,
)
        where T : BaseViewHolder, T : ParticipantFileViewHolder {
    //Pass the file message from the row
    val chatMessage = row.messagingChatMessage ?: return
    val file = row.fileMessage

    // A missing chat message or file ends the click; only the missing file is logged.
    if (file == null) {
        LPLog.d("ParticipantFileViewHolderUtils", "file message is null, cannot download or open file")
        return
    }

    val mostUpdatedFileMessage : FileMessage = file

    // In selectable mode a tap goes to the behavior for selection instead of opening or
    // downloading.
    if (behavior.isSelectable) {
        val onClickTimeStamp = chatMessage.timeStamp.toInt()
        behavior.getOnClickListener(onClickTimeStamp, this, mostUpdatedFileMessage).let {
            setContextualBehaviorOnClick(it)
        }
    } else {
        //Fail if the socket is not connected and the local path is null/empty
        val isConnected = MessagingFactory.getInstance().controller.mConnectionController.isSocketReady(brandId)
        // Offline and without a local copy there is nothing to open or fetch, so only the failure
        // animation runs.
        if (!isConnected && mostUpdatedFileMessage.localUrl.isNullOrEmpty()) {
            getFileProcessor().startFailedAnimation()
            return
        }
        //Query the dialog and let the callback handle the file
        MessagingFactory.getInstance().controller.amsDialogs.getDialogByIdAsync(
            chatMessage.dialogId,
            QueryDialogCallbackImpl(conversationViewCallback, row))
    }
}
