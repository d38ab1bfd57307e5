package com.evdedex.infra.database.transaction_helper;

import android.content.ContentValues;

/**
 * Base for a queued database write. Subclasses report their kind through getType as one of the
 * CommandType values.
 */
public abstract class SQLiteCommand {

    private static final String TAG = SQLiteCommand.class.getSimpleName();
    private ContentValues mContentValues;
    protected SQLiteCommandListener mListener;

    public interface CommandType {
        int INSERT = 0;
        int UPDATE = 1;
        int INSERT_OR_UPDATE = 2;
    }

    public SQLiteCommand(ContentValues contentValues) {
        this.mContentValues = contentValues;
    }

    public abstract int getType();

    public ContentValues getContentValues() {
        return mContentValues;
    }

    public void setListener(SQLiteCommandListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Does nothing by default. Subclasses override it to act on the new row id.
     */
    public void onInserted(long rowId) {
    }

    public interface SQLiteCommandListener {
        void onInsertComplete(long rowId);
    }
}
