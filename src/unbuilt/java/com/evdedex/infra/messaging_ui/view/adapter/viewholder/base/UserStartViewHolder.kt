/*
 * Base for user-side start holders. It stores the participant nickname and builds the end of
 * accessibility descriptions from the timestamp and a "received" status, in an order chosen by
 * configuration.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder.base

import android.view.View

import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.ui.view.adapter.viewholder.StartViewHolder

abstract class UserStartViewHolder(view: View) : StartViewHolder(view), ParticipantViewHolder {
    private var participantNickName: String? = ""

    protected fun getStatusText() : String {
        // Returns an empty string when read receipts are disabled, so only the timestamp carries
        // meaning.
        return (context.takeUnless { isReadReceiptDisabled }?.getString(R.string.lp_accessibility_received) ?: "")
    }

    protected fun getContentDescriptionEnding() : String {
         // When true, the status comes before the timestamp; otherwise the timestamp comes first.
         return if (Configuration.getBoolean(R.bool.lp_announce_message_status_first)) {
             getStatusText() + " " + getTimestampAccessibilityString()
            } else {
                getTimestampAccessibilityString() +" " + getStatusText()
         }
    }

    protected fun getNickName(): String {
        // Null, empty or whitespace-only nicknames all come back as an empty string.
        return participantNickName?.takeIf { nickName ->
            nickName.isNotBlank()
        } ?: ""
    }

    override fun setParticipantNickName(nickName: String?) {
        participantNickName = nickName
    }

}
