/*
 * Immutable value for one row of the dialogs table, built by fromCursor from the cursor's current
 * row.
 */
package com.evdedex.messaging.model;

import android.database.Cursor;

import com.evdedex.infra.database.tables.DialogsTable;

/**
 * A dialog of a brand's conversation, as the dialogs table keeps it.
 */
public class Dialog {

    /**
     * 0 is the only open state; isOpen treats any other value as closed.
     */
    public static final int STATE_OPEN = 0;

    private final String mDialogId;
    private final String mConversationId;
    private final String mTargetId;
    private final int mState;
    private final int mLastServerSequence;

    public Dialog(String dialogId, String conversationId, String targetId, int state, int lastServerSequence) {
        mDialogId = dialogId;
        mConversationId = conversationId;
        mTargetId = targetId;
        mState = state;
        mLastServerSequence = lastServerSequence;
    }

    static Dialog fromCursor(Cursor cursor) {
        // Columns are found by name, so their order in the query does not matter; a missing column
        // makes getColumnIndexOrThrow throw IllegalArgumentException.
        return new Dialog(cursor.getString(cursor.getColumnIndexOrThrow(DialogsTable.KEY_DIALOG_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(DialogsTable.KEY_CONVERSATION_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(DialogsTable.KEY_TARGET_ID)),
                cursor.getInt(cursor.getColumnIndexOrThrow(DialogsTable.KEY_STATE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(DialogsTable.KEY_LAST_SERVER_SEQUENCE)));
    }

    public String getDialogId() {
        return mDialogId;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public String getTargetId() {
        return mTargetId;
    }

    public boolean isOpen() {
        return mState == STATE_OPEN;
    }

    /**
     * The highest server sequence stored for the dialog; AmsAccount subscribes from the value
     * after it.
     */
    public int getLastServerSequence() {
        return mLastServerSequence;
    }
}
