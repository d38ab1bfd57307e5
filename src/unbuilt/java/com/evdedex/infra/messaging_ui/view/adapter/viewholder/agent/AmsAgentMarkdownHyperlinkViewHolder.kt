/*
 * Agent message holder that keeps the raw markdown string it was given. Copying returns either
 * that raw string or the text produced by the parent, depending on a configuration flag. Its
 * accessibility descriptions add a count of the links in the message.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder.agent

import android.view.View

import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.messaging_ui.R

internal class AmsAgentMarkdownHyperlinkViewHolder(itemView: View) :
    AmsAgentViewHolder(itemView) {

    /**
     * Stays empty until setMessageText runs; null input is also stored as an empty string.
     */
    private var markdownFormatText: String = ""

    override fun setMessageText(text: String?) {
        // The input is captured before delegating, so the raw string is kept whatever the parent
        // does with it.
        markdownFormatText = text ?: ""
        super.setMessageText(text)
    }

    override fun getTextToCopy(): String {
        // When the flag is true, the parent's copy text is used; when false, the markdown source
        // is copied.
        return if (Configuration.getBoolean(R.bool.lp_markdown_hyperlink_copy_text_only)) {
            super.getTextToCopy()
        } else {
            markdownFormatText
        }
    }

    override fun updateContentDescription() {
        // A null URL array counts as zero links; the count is used both to pick the plural form
        // and as its format argument.
        val numberOfLinks = mMessageTextView.urls?.size ?: 0
        val messageAgentText = context.resources.getString(R.string.lp_accessibility_agent)
        val linksText = context.resources.getQuantityString(
            R.plurals.lp_accessibility_links,
            numberOfLinks,
            numberOfLinks
        )

        mMessageTextView.contentDescription =
            //message text
            "${mMessageTextView.text}, " +
                //links
                "$linksText, " +
                //status and timestamp
                getContentDescriptionEnding()

        // The holder-level description repeats the text view's parts, with the agent label and
        // nickname in front.
        contentDescription =
            //"Agent"
            messageAgentText +
                " " +
                //agent name
                getNickName() +
                " : " +
                //message text
                mMessageTextView.text +
                ", " +
                //links
                linksText +
                " " +
                //status and timestamp
                getContentDescriptionEnding()

    }
}
