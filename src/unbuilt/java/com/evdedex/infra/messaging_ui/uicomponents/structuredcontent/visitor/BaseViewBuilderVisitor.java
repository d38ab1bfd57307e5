/*
 * Turns structured-content elements into Android views for its subclasses. Subclasses call
 * setStyle to apply an element's bold and italic flags, size and colors to a TextView,
 * setElementClickListener to wire clicks, and createElementContentDescription to set accessibility
 * text. A click first passes the element's metadata to the global listener, then fires each
 * action's own listener, built from the context and brand id. Content descriptions pile up in one
 * StringBuilder shared by every element a visitor instance builds, so each call returns the
 * running total.
 */
package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.visitor;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.uicomponents.list.OnSCActionClickListener;
import com.evdedex.messaging.structuredcontent.model.actions.BaseAction;
import com.evdedex.messaging.structuredcontent.model.elements.ActionableElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ElementStyle;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import java.util.List;

import org.json.JSONArray;

public abstract class BaseViewBuilderVisitor implements ElementVisitor {

    protected Context mContext;

    protected OnSCActionClickListener mGlobalListener;

    protected String mBrandId;

    protected ViewBuilderVisitor.StructuredContentContainerOperations mStructuredContentContainerOperations;

    /**
     * Never cleared here; it grows by one description per createElementContentDescription call for
     * the life of the visitor.
     */
    protected StringBuilder mContentDescriptionStringBuilder;

    public BaseViewBuilderVisitor(Context context,
                                  String brandId,
                                  OnSCActionClickListener onSCClickListener,
                                  ViewBuilderVisitor.StructuredContentContainerOperations structuredContentContainerOperations) {
        mContext = context;
        mGlobalListener = onSCClickListener;
        mBrandId = brandId;
        mContentDescriptionStringBuilder = new StringBuilder();
        // Null operations are rejected up front, so subclasses can rely on the field being set.
        if (structuredContentContainerOperations == null) {
            throw new IllegalArgumentException("StructuredContentContainerOperations cannot be null");
        } else {
            mStructuredContentContainerOperations = structuredContentContainerOperations;
        }
    }

    /**
     * Builds "base, text, append, ", with a null text becoming empty. It sets that on the view
     * alone and appends it to the shared builder. For example, base "Button", text "Yes" and
     * append "" give "Button, Yes, , ", and after a second call the returned string holds both
     * descriptions.
     */
    protected String createElementContentDescription(View view, String baseAccessibilityString, String appendToAccessibilityString, String textToSay) {
        String sayThis;
        sayThis = baseAccessibilityString + ", " +
                (null != textToSay ? textToSay : "") + ", " +
                appendToAccessibilityString + ", ";

        view.setContentDescription(sayThis);
        mContentDescriptionStringBuilder.append(sayThis);
        return mContentDescriptionStringBuilder.toString();
    }

    protected void setElementClickListener(ActionableElement actionableElement, View view) {
        final List<BaseAction> actions = actionableElement.getActions();
        // No listener is attached when the element has no actions, so such views ignore clicks;
        // this also keeps activateActions from ever getting a null list.
        if (actions != null) {
            view.setOnClickListener(v -> activateActions(actions, actionableElement));
        }
    }

    /**
     * Metadata reaches the global listener only when present and before any per-action listener
     * runs; actions then run in list order.
     */
    protected void activateActions(List<BaseAction> actions, ActionableElement element) {
        JSONArray metadata = element.getMetadata();
        if (metadata != null) {
            // Function OnSCActionClickListener.onClick will be invoked
            mGlobalListener.onClick(metadata);
        }

        // Invoke the click listener of every action of the element
        for (BaseAction action : actions) {
            action.getOnClickListener(this.mContext, mBrandId).onClick();
        }
    }

    protected int convertDip2Pixels(Context context, int dip) {
        // applyDimension scales by screen density and the cast truncates: 10 dp at density 1.5
        // gives 15 px, while 3 dp gives 4.5, truncated to 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    protected void setStyle(TextView textView, ElementStyle style, boolean isButton) {
        boolean isDarkModePreferred = textView.getResources().getBoolean(R.bool.isDarkModeOn);
        Typeface tf = textView.getTypeface();
        int typefaceik;
        // The values 0 to 3 match Typeface.NORMAL, BOLD, ITALIC and BOLD_ITALIC, so the flags pick
        // that face derived from the view's current typeface.
        if (style.isBold() && style.isItalic()) {
            // textView is bold and italic
            typefaceik = 3;
        } else if (style.isBold()) {
            // textView is bold but not italic
            typefaceik = 1;
        } else if (style.isItalic()) {
            // textView is italic but not bold
            typefaceik = 2;
        } else {
            // textView isn't bold and isn't italic
            typefaceik = 0;
        }
        textView.setTypeface(tf, typefaceik);

        int sizeResId = R.dimen.regular_text_size;
        // Moves each element size one step up the dimension scale; a size not listed keeps the
        // regular size set above.
        switch (style.getSize()) {
            case small:
                sizeResId = R.dimen.regular_text_size;
                break;
            case medium:
                sizeResId = R.dimen.large_text_size;
                break;
            case large:
                sizeResId = R.dimen.xlarge_text_size;
                break;
        }
        // getDimension already returns pixels, so the size is set in PX to avoid scaling it a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(sizeResId));
        // The background must be a GradientDrawable or the cast fails; mutate keeps color changes
        // on this view from reaching other views sharing the drawable's state.
        GradientDrawable background = (GradientDrawable) textView.getBackground();
        background.mutate();

        // Style colors are ignored only when dark mode is on and the override flag is off.
        // Otherwise each style color is used if present, falling back to the button or text
        // default chosen by isButton.
        if (isDarkModePreferred && !textView.getResources().getBoolean(R.bool.darkMode_SC_QR_override_colors_from_LE)) {
            // Enable dark mode (the default dark mode color), and ignore style color (optional field)
            textView.setTextColor(isButton ? textView.getResources().getColor(R.color.sc_buttonElement_text_color) :
                    textView.getResources().getColor(R.color.sc_textElement_text_color));
            background.setColor(isButton ? textView.getResources().getColor(R.color.sc_buttonElement_background_color) :
                    textView.getResources().getColor(R.color.sc_textElement_background_color));
        } else {
            if (style.getTextColor() != null) {
                textView.setTextColor(style.getTextColor());
            } else {
                textView.setTextColor(isButton ? textView.getResources().getColor(R.color.sc_buttonElement_text_color) :
                        textView.getResources().getColor(R.color.sc_textElement_text_color));
            }

            if (style.getBackgroundColor() != null) {
                background.setColor(style.getBackgroundColor());
            } else {
                background.setColor(isButton ? textView.getResources().getColor(R.color.sc_buttonElement_background_color) :
                        textView.getResources().getColor(R.color.sc_textElement_background_color));
            }
        }
    }
}
