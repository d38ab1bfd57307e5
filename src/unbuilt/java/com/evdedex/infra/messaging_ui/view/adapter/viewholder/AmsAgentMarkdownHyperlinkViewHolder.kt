/*
 * Shows an agent message whose text holds markdown-style hyperlinks as colored, clickable links.
 * setMessageText keeps the raw text, builds the link list from it and shows the formatted result
 * through a contextual movement method. Copying and the content description both read that stored
 * text and list, so setMessageText must run first. Until then the link count reads zero.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder

import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.messaging_ui.R
import com.evdedex.infra.messaging_ui.utils.markdownlink.HyperLinkUtils
import com.evdedex.infra.messaging_ui.utils.markdownlink.MarkdownHyperlinkItem
import com.evdedex.infra.messaging_ui.view.adapter.ContextualMovementMethod

internal class AmsAgentMarkdownHyperlinkViewHolder(itemView: View) : AmsAgentViewHolder(itemView) {

    private var markdownFormatText = ""
    private var hyperlinkList : List<MarkdownHyperlinkItem> = arrayListOf()

    override fun setMessageText(text: String?, enabled: Boolean) {
        super.setMessageText(text, enabled)
        // Null text leaves the previous raw text and link list in place, so copy and the content
        // description still reflect the last non-null message.
        text?.let {
            markdownFormatText = it
            hyperlinkList = HyperLinkUtils.buildHyperlinkList(it)
            val formattedMarkdown = HyperLinkUtils.buildFormattedMessage(it, hyperlinkList, ContextCompat.getColor(mMessageTextView.context, R.color.agent_bubble_message_markdown_hyperlink_text_color))
            mMessageTextView.movementMethod = ContextualMovementMethod(mContextualActionBehavior)
            mMessageTextView.text = formattedMarkdown
            ViewCompat.enableAccessibleClickableSpanSupport(mMessageTextView)
        }
    }

    override fun getTextToCopy(): String {
        // When this flag is set, copying returns the base class's text instead of the raw markdown
        // source.
        return if(Configuration.getBoolean(R.bool.lp_markdown_hyperlink_copy_text_only)) {
            super.getTextToCopy()
        } else {
            markdownFormatText
        }
    }

    override fun updateContentDescription() {
        val agentWord = context.resources.getString(R.string.lp_accessibility_agent)
        // The plural form is picked by link count and the count is inserted, so two links give the
        // plural string with 2 in it.
        val linkWord = context.resources.getQuantityString(R.plurals.lp_accessibility_links, hyperlinkList.size, hyperlinkList.size)
        val receivedWord = statusText
        mMessageTextView.contentDescription = mMessageTextView.text.toString() + ", " + linkWord + ", " + receivedWord + ' ' + mTimestampAccessibilityString
        contentDescription = "$agentWord ${ if(TextUtils.isEmpty(mAgentNickName)) "" else mAgentNickName } : ${mMessageTextView.text}, $linkWord $receivedWord $mTimestampAccessibilityString"
    }

}
