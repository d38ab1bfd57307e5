/*
 * Holds a middle message bubble, adding no views of its own to the base holder.
 */
package com.evdedex.infra.ui.view.adapter.viewholder;

import android.view.View;

/**
 * Message type - from the middle
 */
public class MiddleViewHolder extends BaseViewHolder {
    private static final String TAG = MiddleViewHolder.class.getSimpleName();
    public MiddleViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void updateContentDescription() {

    }
}
