/*
 * A command that holds one set of content values to insert, and that reports the new row id
 * through onInserted to the listener, if one is set.
 */
package com.evdedex.infra.database.transaction_helper;

import android.content.ContentValues;

public class InsertSQLCommand extends SQLiteCommand {

    public InsertSQLCommand(ContentValues contentValues) {
        super(contentValues);
    }

    @Override
    public void onInserted(long rowId) {
        if (mListener != null) {
            mListener.onInsertComplete(rowId);
        }
    }

    @Override
    public int getType() {
        return CommandType.INSERT;
    }
}
