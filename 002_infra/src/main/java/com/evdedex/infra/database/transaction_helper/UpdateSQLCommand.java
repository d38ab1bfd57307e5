package com.evdedex.infra.database.transaction_helper;

import android.content.ContentValues;

/**
 * Update command. The where clause and args are stored as given, and the args fill the clause's ?
 * placeholders in order.
 */
public class UpdateSQLCommand extends SQLiteCommand {

    private static final String TAG = UpdateSQLCommand.class.getSimpleName();

    private String mWhereClause;
    private String mWhereArgs[];

    public String getUpdateWhereClause() {
        return mWhereClause;
    }

    public String[] getUpdateWhereArgs() {
        return mWhereArgs;
    }

    public UpdateSQLCommand(ContentValues contentValues, String whereClause, String whereArgs[]) {
        super(contentValues);
        mWhereClause = whereClause;
        mWhereArgs = whereArgs;
    }

    @Override
    public int getType() {
        return CommandType.UPDATE;
    }
}
