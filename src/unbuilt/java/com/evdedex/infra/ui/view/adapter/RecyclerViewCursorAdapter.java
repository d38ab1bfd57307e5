/*
 * Turns rows of a chat Cursor into Message objects and shows them as middle chat bubbles in a
 * RecyclerView. extractFromCursor reads the current row into a Message, and onCreate inflates the
 * bubble layout into a MiddleViewHolder. Because getItemViewType gives 0 for every position, that
 * one holder type serves all rows.
 */
package com.evdedex.infra.ui.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdedex.infra.model.Message;
import com.evdedex.infra.ui.R;
import com.evdedex.infra.ui.view.adapter.viewholder.MiddleViewHolder;
import com.evdedex.infra.utils.EncryptionVersion;

public abstract class RecyclerViewCursorAdapter extends BaseRecyclerViewCursorAdapter<Message, MiddleViewHolder> {

    public static final String TAG = RecyclerViewCursorAdapter.class
            .getSimpleName();


    public RecyclerViewCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    
    @Override
    public Message extractFromCursor(Cursor cursor) {
        // Columns are looked up by name on each call, so the cursor's projection must include _id,
        // originatorId, text, timeStamp, convID, eventId and encryptVer.
        long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
        String originatorId = cursor.getString(cursor.getColumnIndex("originatorId"));
        String message = cursor.getString(cursor.getColumnIndex("text"));
        long timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
        String convId = cursor.getString(cursor.getColumnIndex("convID"));
        String eventId = cursor.getString(cursor.getColumnIndex("eventId"));
        // The version is stored as an int and mapped to the enum through
        // EncryptionVersion.fromInt.
        final int encryptionVersion = cursor.getInt(cursor.getColumnIndex("encryptVer"));
        Message chatMsg = new Message(originatorId, message, timeStamp, convId, eventId, EncryptionVersion.fromInt(encryptionVersion));
        // The row id is applied with a setter after the Message is built.
        chatMsg.setMessageId(messageId);
        return chatMsg;
    }

    
    @Override
    public MiddleViewHolder onCreate(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView attaches the view itself; parent is still
        // passed so the layout params resolve against it.
        View v = layoutInflater.inflate(R.layout.lpinfra_ui_chat_bubble_middle, parent, false);
        return new MiddleViewHolder(v);
    }

    @Override
    public void onBind(MiddleViewHolder holder, Message item, int type, int position) {

    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
