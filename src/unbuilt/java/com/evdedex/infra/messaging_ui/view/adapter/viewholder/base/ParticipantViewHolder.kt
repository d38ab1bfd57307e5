/*
 * Contract shared by participant message holders: text, avatar and nickname setters, plus the copy
 * behavior and link listener that ContextualMovementMethod uses.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder.base

import com.evdedex.infra.messaging_ui.view.adapter.ContextualMovementMethod
import com.evdedex.infra.messaging_ui.view.adapter.copybehavior.ContextualActionBehavior

interface ParticipantViewHolder {
    fun setMessageText(text: String?)

    fun setParticipantAvatar(avatarUrl: String?)

    fun setParticipantNickName(nickName: String?)

    fun setParticipantAvatarAsBrand()

    fun setContextualActionBehavior(contextualActionBehavior: ContextualActionBehavior?)

    fun setOnLinkMovementListener(onLinkMovementListener: ContextualMovementMethod.OnLinkMovementListener?)
}
