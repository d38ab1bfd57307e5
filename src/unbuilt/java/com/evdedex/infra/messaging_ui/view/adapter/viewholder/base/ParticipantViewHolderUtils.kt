/*
 * Extension helpers that fill a holder that is both a BaseViewHolder and a ParticipantViewHolder.
 * The row overload sets avatar and nickname, then hands off to the message overload.
 */
@file:JvmName("ParticipantViewHolderUtils")

package com.evdedex.infra.messaging_ui.view.adapter.viewholder.base

import com.evdedex.infra.ui.view.adapter.viewholder.BaseViewHolder
import com.evdedex.messaging.model.FullMessageRow
import com.evdedex.messaging.model.MessagingChatMessage

@JvmName("setData")
fun <T> T.setData(message: FullMessageRow)
    where T : BaseViewHolder, T : ParticipantViewHolder {
    setParticipantAvatar(message.agentAvatar)
    setParticipantNickName(message.agentNickName)
    setData(message.messagingChatMessage)
}

@JvmName("setData")
fun <T> T.setData(message: MessagingChatMessage)
        where T : BaseViewHolder, T : ParticipantViewHolder {
    // A null message body leaves whatever text the holder already shows.
    message.message?.let {
        setMessageText(it)
    }
    setTimestamp(message.timeStamp)
    // Runs last so the description reads the text and timestamp just set.
    updateContentDescription()
}
