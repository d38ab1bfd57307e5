/*
 * Builds one quick-reply button per visitor instance: only visit(ButtonElement) produces a view,
 * which the caller reads through getOutputView after the element has been visited. Other element
 * types are ignored or just logged. The button is inflated against the container and its title is
 * trimmed to a resource limit. It is styled through the base setStyle plus a border and
 * quick-reply colors, and gets a content description giving its position among the replies. A
 * click runs the base metadata and action handling, then tells the quick replies listener when one
 * was given.
 */
package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.visitor;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evdedex.infra.log.FlowTags;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.uicomponents.list.OnSCActionClickListener;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.QRActionClickListener;
import com.evdedex.messaging.structuredcontent.model.actions.BaseAction;
import com.evdedex.messaging.structuredcontent.model.elements.ActionableElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ButtonElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ElementStyle;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ImageElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.MapElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.TextElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.CarouselElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.LayoutElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.QuickRepliesElement;

import java.util.List;

/**
 * Builds the view of a single quick reply button. The built view is returned by getOutputView().
 */
public class QuickRepliesViewBuilderVisitor extends BaseViewBuilderVisitor {
    public static final String TAG = "QuickRepliesViewBuilderVisitor";

    // The Android parent view
    private ViewGroup mContainerView;
    /**
     * May be null; activateActions then skips both the log line and the notification.
     */
    private QRActionClickListener mQuickRepliesActionListener;
    private int mButtonTextLimit;
    /**
     * The total and the position below are used only to fill the content description.
     */
    private int mTotalQuickRepliesButtons;
    private int mButtonSequenceInQuickReplies;
    // The built view
    private View mOutputView = null;

    public QuickRepliesViewBuilderVisitor(Context context,
                                          ViewGroup container,
                                          String brandId,
                                          OnSCActionClickListener onSCClickListener,
                                          QRActionClickListener quickRepliesActionListener,
                                          int buttonSequenceInQuickReplies,
                                          int totalQuickReplies,
                                          ViewBuilderVisitor.StructuredContentContainerOperations structuredContentContainerOperations) {
        super(context, brandId, onSCClickListener, structuredContentContainerOperations);

        mContainerView = container;
        mQuickRepliesActionListener = quickRepliesActionListener;
        // Maximum shown title length, counting the three-character ellipsis added when a title is
        // cut.
        mButtonTextLimit = context.getResources().getInteger(R.integer.lp_quick_replies_button_text_limit);
        mButtonSequenceInQuickReplies = buttonSequenceInQuickReplies;
        mTotalQuickRepliesButtons = totalQuickReplies;
    }

    /**
     * Not implemented in this class; only logs a warning.
     *
     * @param horizontalLayoutElement
     */
    @Override
    public void visit(LayoutElement horizontalLayoutElement) {
        // Not implemented in this class
        LPLog.INSTANCE.w(TAG,  "visit(LayoutElement): not implemented in this class");
        return;
    }

    /**
     * This visitor does not create a view for TextElement types.
     * @param textElement
     */
    @Override
    public void visit(TextElement textElement) {
    }

    /**
     * Each call replaces the output view, so a visitor that visits several buttons keeps only the
     * last.
     */
    @Override
    public void visit(ButtonElement buttonElement) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflating with the container but attachToRoot false gives the button the container's
        // layout params without adding it; the caller must add the output view itself.
        Button button = (Button) inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_sc_quick_reply_button, mContainerView, false);

        String buttonText = buttonElement.getTitle();
        // A title over the limit is cut to limit minus 3 characters plus "...", so the result is
        // exactly the limit. For example, with a limit of 20 a 26-character title keeps 17
        // characters and ends with the dots.
        if (buttonText.length() > mButtonTextLimit) {
            buttonText = buttonText.substring(0, mButtonTextLimit - 3) + "...";
        }
        button.setText(buttonText);

        // Style it
        ElementStyle style = buttonElement.getStyle();
        // The override below forces isButton to true whatever is passed.
        setStyle(button, style, true);
        // Clicks go through the overridden activateActions, so the quick replies listener hears
        // about them too.
        setElementClickListener(buttonElement, button);

        buttonElement.getTooltip();
        // Set content description
        String accessibilityText = createElementContentDescription(button,
                mContext.getString(R.string.lp_accessibility_sc_button), "", buttonElement.getTitle());
        // The returned value is the builder's running total. This replaces the description set
        // inside the call with every description this visitor has built, and the two match only
        // while one button has been built.
        button.setContentDescription(accessibilityText);

        // OUTPUT
        this.mOutputView = button;
    }

    /**
     * This visitor does not create a view for ImageElement types.
     * @param imageElement
     */
    @Override
    public void visit(ImageElement imageElement) {
    }

    /**
     * This visitor does not create a view for MapElement types.
     * @param mapElement
     */
    @Override
    public void visit(MapElement mapElement) {
    }

    @Override
    public void visit(CarouselElement carousel) {
        LPLog.INSTANCE.w(TAG, "visit(CarouselElement): not implemented in this class");
        return;
    }

    @Override
    public void visit(QuickRepliesElement quickRepliesElement) {
        LPLog.INSTANCE.w(TAG, "visit(QuickRepliesElement): not implemented in this class");
    }

    /**
     * Null until a ButtonElement has been visited.
     */
    public View getOutputView() {
        return mOutputView;
    }

    /**
     * Builds the content description from the button position, the total number of buttons and the text to say.
     */
    @Override
    protected String createElementContentDescription(View view, String baseAccessibilityStr, String appendTo, String textToSay) {
        // The base and append arguments are ignored; the resource format gets the button's
        // position, the total count and the title (empty if null), in that order.
        String baseString = mContext.getResources().getString(R.string.lpmessaging_ui_quick_replies_button_content_description);
        String sayThis = String.format(baseString, mButtonSequenceInQuickReplies, mTotalQuickRepliesButtons,
                (null != textToSay ? textToSay : ""));
        view.setContentDescription(sayThis);
        mContentDescriptionStringBuilder.append(sayThis);
        return mContentDescriptionStringBuilder.toString();
    }

    // Runs the super's actions, then notifies the quick replies action listener
    @Override
    protected void activateActions(List<BaseAction> actions, ActionableElement element) {
        // Metadata and the element's own actions are handled before the quick replies listener is
        // told.
        super.activateActions(actions, element);

        if (mQuickRepliesActionListener != null) {
            try {
                // The cast to ButtonElement serves only the masked log line; if it fails, the
                // exception is logged and the listener is still notified below.
                LPLog.INSTANCE.d(TAG, FlowTags.QUICK_REPLIES, "Button '" +  LPLog.INSTANCE.mask(((ButtonElement)element).getTitle()) + "' was clicked");

            } catch (Exception e) {
                LPLog.INSTANCE.w(TAG, FlowTags.QUICK_REPLIES, "activateActions: QuickReplies element is not a button. Cannot log", e);
            }
            mQuickRepliesActionListener.onClick();
        }
    }

    @Override
    protected void setStyle(TextView textView, ElementStyle style, boolean isButton) {
        // The base call sets typeface, text size and default colors. The code below then
        // overwrites text color and background with quick-reply colors and adds the stroke.
        super.setStyle(textView, style, true);
        // Draw the button borders
        int borderWidth = (int) mContext.getResources().getDimension(R.dimen.lpui_quick_reply_button_border_width);
        boolean isDarkModePreferred = textView.getResources().getBoolean(R.bool.isDarkModeOn);
        // This is the same drawable the base call mutated, so stroke and color changes stay on
        // this button only.
        GradientDrawable background = (GradientDrawable) textView.getBackground();
        background.mutate();

        // In forced dark mode all style colors, border color and radius are ignored. Otherwise
        // each style value wins over its quick-reply default, and the corner radius changes only
        // when the style gives one.
        if (isDarkModePreferred && !textView.getResources().getBoolean(R.bool.darkMode_SC_QR_override_colors_from_LE)) {
            // Enable dark mode (the default dark mode color), and ignore style color (optional field)
            textView.setTextColor(textView.getResources().getColor(R.color.quick_reply_button_text_color));
            background.setColor(textView.getResources().getColor(R.color.quick_reply_button_background_color));
            background.setStroke(borderWidth, textView.getResources().getColor(R.color.quick_reply_button_stroke_color));

        } else {
            if (style.getTextColor() != null) {
                textView.setTextColor(style.getTextColor());
            } else {
                textView.setTextColor(textView.getResources().getColor(R.color.quick_reply_button_text_color));
            }

            if (style.getBackgroundColor() != null) {
                background.setColor(style.getBackgroundColor());
            } else {
                background.setColor(textView.getResources().getColor(R.color.quick_reply_button_background_color));
            }

            // Border:
            if (style.getBorderColor() != null) {
                background.setStroke(borderWidth, style.getBorderColor());
            } else {
                background.setStroke(borderWidth, textView.getResources().getColor(R.color.quick_reply_button_stroke_color));
            }

            if (style.getBorderRadius() != null) {
                background.setCornerRadius(style.getBorderRadius());
            }
        }
        // Sets the mutated drawable back as the background so the view shows the new colors and
        // stroke.
        textView.setBackground(background);
    }
}
