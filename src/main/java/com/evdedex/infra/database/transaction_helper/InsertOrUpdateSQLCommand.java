/*
 * A command that carries two value sets: the update values, which the superclass holds together
 * with the where clause and its arguments, and a separate set for inserting. onInserted passes the
 * new row id to the listener when one is set.
 */
package com.evdedex.infra.database.transaction_helper;

import android.content.ContentValues;

/**
 * Updates the rows the where clause matches, or inserts when there is none.
 */
public class InsertOrUpdateSQLCommand extends UpdateSQLCommand {

    private final ContentValues mContentValuesForInsert;

    public InsertOrUpdateSQLCommand(ContentValues contentValuesForInsert, ContentValues contentValuesForUpdate, String whereClause, String[] whereArgs) {
        super(contentValuesForUpdate, whereClause, whereArgs);
        mContentValuesForInsert = contentValuesForInsert;
    }

    public ContentValues getContentValuesForInsert() {
        return mContentValuesForInsert;
    }

    /**
     * Returns the same object the superclass holds as its content values.
     */
    public ContentValues getContentValuesForUpdate() {
        return getContentValues();
    }

    @Override
    public void onInserted(long rowId) {
        if (mListener != null) {
            mListener.onInsertComplete(rowId);
        }
    }

    @Override
    public int getType() {
        return CommandType.INSERT_OR_UPDATE;
    }
}
