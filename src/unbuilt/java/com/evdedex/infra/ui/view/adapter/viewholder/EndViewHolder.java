/*
 * Holds an end-side message bubble and adds a timestamp label to the base holder. The constructor
 * finds the label in the item view. setTimestampTextView runs the base behavior first, then writes
 * the formatted time into that label.
 */
package com.evdedex.infra.ui.view.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import com.evdedex.infra.ui.R;

/**
 * Message type - from the end side
 */
public abstract class EndViewHolder extends BaseViewHolder {

    private static final String TAG = EndViewHolder.class.getSimpleName();
    //--------------------------------------------------------------------
    // Data
    //--------------------------------------------------------------------
    protected TextView mTimestampTextView;
    //--------------------------------------------------------------------
    // Life cycle
    //--------------------------------------------------------------------

    public EndViewHolder(View itemView) {
        super(itemView);

        // The item layout must contain lpui_message_timestamp so that setTimestampTextView has a
        // label to write to.
        mTimestampTextView = itemView.findViewById(R.id.lpui_message_timestamp);
    }

    //--------------------------------------------------------------------
    // Public API
    //--------------------------------------------------------------------
    @Override
    public void updateContentDescription() {

    }

    @Override
    public void setTimestampTextView(long timestamp){
        // Base handling runs first, then getTimeFormat turns the raw long into display text.
        super.setTimestampTextView(timestamp);

        mTimestampTextView.setText(getTimeFormat(timestamp));
    }
}
