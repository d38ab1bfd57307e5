package com.evdedex.infra.database.transaction_helper;

import android.content.ContentValues;

/**
 * The constructor is package-private, so subclasses must live in this package. getType() returns
 * one of the CommandType values.
 */
public abstract class SQLiteCommand {

    /**
     * CommandType contains all relevant TX types for SQLite supported commands
     */
    public interface CommandType {
        int INSERT = 0;
        int UPDATE = 1;
        int INSERT_OR_UPDATE = 2;
    }

    /**
     * Notifications for various db actions
     */
    public interface SQLiteCommandListener {
        void onInsertComplete(long rowId);
    }

    private ContentValues mContentValues;
    protected SQLiteCommandListener mListener;

    SQLiteCommand(ContentValues contentValues) {
        mContentValues = contentValues;
    }

    public ContentValues getContentValues() {
        return mContentValues;
    }

    public void setListener(SQLiteCommandListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing by default. mListener stays null unless setListener was called, so callers must
     * check it before notifying.
     */
    public void onInserted(long rowId) {
    }

    /**
     * @return The current SQLite command's type.
     */
    public abstract int getType();
}
