/*
 * Holds a start-side message bubble with a timestamp label. The label is found in the constructor
 * and filled by setTimestampTextView, the same way as in the end-side holder.
 */
package com.evdedex.infra.ui.view.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import com.evdedex.infra.ui.R;

/**
 * Message type - from the start side
 */
public abstract class StartViewHolder extends BaseViewHolder {

    private static final String TAG = StartViewHolder.class.getSimpleName();
    //--------------------------------------------------------------------
    // Data
    //--------------------------------------------------------------------
    protected TextView mTimestampTextView;
    //--------------------------------------------------------------------
    // Life cycle
    //--------------------------------------------------------------------

    public StartViewHolder(View itemView) {
        super(itemView);

        // The item layout must contain lpui_message_timestamp for the label to be found.
        mTimestampTextView = itemView.findViewById(R.id.lpui_message_timestamp);
    }

    @Override
    public void setTimestampTextView(long timestamp){
        // Base handling runs first; the label then shows the timestamp formatted by getTimeFormat.
        super.setTimestampTextView(timestamp);

        mTimestampTextView.setText(getTimeFormat(timestamp));
    }
}
