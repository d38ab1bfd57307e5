/*
 * Shows a system message from the conversation controller in the middle column, in the controller
 * text color applied at construction. setMessageTextView renders markdown hyperlinks as colored
 * clickable spans with accessible link support. Plain or HTML text goes to the base class instead,
 * and a contextual movement method is added when HTML tags are found. The row's accessibility
 * label is the text currently shown.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.utils.markdownlink.HyperLinkUtils;
import com.evdedex.infra.messaging_ui.utils.markdownlink.MarkdownHyperlinkItem;
import com.evdedex.infra.messaging_ui.view.adapter.ContextualMovementMethod;
import com.evdedex.infra.ui.view.adapter.viewholder.MiddleViewHolder;
import com.evdedex.infra.ui.view.resources.ResourceHelper;
import com.evdedex.infra.ui.view.utils.UIUtils;
import com.evdedex.infra.utils.LinkUtils;

import java.util.List;

public class AmsControllerSystemViewHolder extends MiddleViewHolder {

    public AmsControllerSystemViewHolder(View v) {
        super(v);
        applyColors();
    }

    public void applyColors() {
        ResourceHelper.updateTextColor(mMessageTextView, R.color.conversation_controller_message_text_color);
    }

    /**
     * Reads the displayed text, so call it after setMessageTextView to label the formatted
     * message.
     */
    public void updateContentDescription() {
        setContentDescription(mMessageTextView.getText().toString());
    }

    @Override
    public void setMessageTextView(String message) {
        // Markdown links take priority; a message with both markdown links and HTML tags goes down
        // this branch.
        if (LinkUtils.containsMarkdownHyperlink(message)) {
            List<MarkdownHyperlinkItem> brandHyperlinkItem = HyperLinkUtils.INSTANCE.buildHyperlinkList(message);
            SpannableStringBuilder formattedMessage = HyperLinkUtils.INSTANCE.buildFormattedMessage(
                    message,
                    brandHyperlinkItem,
                    ContextCompat.getColor(getContext(), R.color.controller_message_markdown_hyperlink_text_color)
            );
            mMessageTextView.setText(formattedMessage);
            // Link spans respond to taps only with a movement method set; the compat call also
            // exposes the spans to accessibility services.
            mMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            ViewCompat.enableAccessibleClickableSpanSupport(mMessageTextView);
        } else {
            super.setMessageTextView(message);
            // Plain text without HTML tags keeps the base class's movement method.
            if (UIUtils.containsHtmlTag(message)) {
                mMessageTextView.setMovementMethod(new ContextualMovementMethod(null));
            }
        }
    }
}
