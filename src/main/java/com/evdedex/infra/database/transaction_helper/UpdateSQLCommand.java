package com.evdedex.infra.database.transaction_helper;

import android.content.ContentValues;

/**
 * This class wraps data that needs to be updated in the SQLite DB.
 */
public class UpdateSQLCommand extends SQLiteCommand {

    /**
     * Required for update command
     **/
    private String mWhereClause;
    private String[] mWhereArgs;

    public String getUpdateWhereClause() {
        return mWhereClause;
    }

    public String[] getUpdateWhereArgs() {
        return mWhereArgs;
    }

    /**
     * Constructor for update instance
     *
     * @param contentValues data to update
     * @param whereClause   where condition for update request
     * @param whereArgs     where args for update request
     */
    public UpdateSQLCommand(ContentValues contentValues, String whereClause, String[] whereArgs) {
        super(contentValues);

        // The where array is stored by reference, not copied, so changes the caller makes
        // afterwards are seen by this command.
        mWhereClause = whereClause;
        mWhereArgs = whereArgs;
    }

    @Override
    public int getType() {
        // Always UPDATE, so callers can read the where clause and args from this type.
        return CommandType.UPDATE;
    }
}
