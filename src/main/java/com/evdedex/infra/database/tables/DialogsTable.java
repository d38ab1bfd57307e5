/*
 * Declares the column names that callers use to read and write dialog rows, and builds the CREATE
 * TABLE statement from those same constants. The class holds no state, and onTableUpgrade changes
 * nothing for any pair of versions.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the "dialogs" table: one row per dialog of a conversation.
 */
public class DialogsTable implements BaseTable {

    private static final String TAG = DialogsTable.class.getSimpleName();
    public static final String TABLE_NAME = "dialogs";

    public static final String KEY_DIALOG_ID = "dialogId";
    public static final String KEY_CONVERSATION_ID = "conversationId";
    public static final String KEY_BRAND_ID = "brandId";
    public static final String KEY_TARGET_ID = "targetId";
    public static final String KEY_STATE = "state";
    public static final String KEY_LAST_SERVER_SEQUENCE = "last_server_sequence";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public String getCreateCommand() {
        // dialogId is unique, so a second row with the same non-null dialogId violates the
        // constraint. When an insert leaves out last_server_sequence, it defaults to -1.
        return "create table " + TABLE_NAME + "("
                + KEY_ID + " integer primary key autoincrement,"
                + KEY_DIALOG_ID + " text unique,"
                + KEY_CONVERSATION_ID + " text,"
                + KEY_BRAND_ID + " text,"
                + KEY_TARGET_ID + " text,"
                + KEY_STATE + " integer,"
                + KEY_LAST_SERVER_SEQUENCE + " integer default -1"
                + ");";
    }

    @Override
    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // created in this schema version: nothing to upgrade
    }
}
