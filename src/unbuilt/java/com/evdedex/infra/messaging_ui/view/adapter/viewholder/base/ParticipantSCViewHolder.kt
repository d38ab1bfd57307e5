package com.evdedex.infra.messaging_ui.view.adapter.viewholder.base

import com.evdedex.lp_structured_content.ui.OnSCActionClickListener
import com.evdedex.lp_structured_content.ui.QRActionClickListener
import com.evdedex.messaging.model.FullMessageRow

/**
 * Holder for structured content messages that can carry quick replies.
 */
interface ParticipantSCViewHolder : ParticipantViewHolder {

    /**
     *
     * Loads the message content with its quick reply and structured content click listeners
     *
     */
    fun loadContent(
        messageRow: FullMessageRow?,
        globalListener: OnSCActionClickListener?,
        quickRepliesCloseAction: QRActionClickListener?,
        isLastMessage: Boolean,
        isEnabledBySettings: Boolean
    )
}
