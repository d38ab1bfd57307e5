/*
 * Holds a header row whose single text label is set directly through setHeaderText.
 */
package com.evdedex.infra.ui.view.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import com.evdedex.infra.ui.R;

/**
 * Header type
 */
public class HeaderViewHolder extends BaseViewHolder {
    private static final String TAG = HeaderViewHolder.class.getSimpleName();

    private TextView mHeaderTextView;

    public HeaderViewHolder(View itemView) {
        super(itemView);

        // Header layouts reuse the lpui_message_text id for their label.
        mHeaderTextView = itemView.findViewById(R.id.lpui_message_text);
    }

    @Override
    public String getTextToCopy() {
        // Headers offer no text to copy, so null is returned.
        return null;
    }

    @Override
    public void updateContentDescription() {

    }

    public void setHeaderText(String headerStr) {
        mHeaderTextView.setText(headerStr);
    }
}
