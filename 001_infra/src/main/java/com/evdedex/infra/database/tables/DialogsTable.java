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
    public static final String KEY_DIALOG_TYPE = "dialogType";
    public static final String KEY_CHANNEL_TYPE = "channelType";
    public static final String KEY_LAST_SERVER_SEQUENCE = "last_server_sequence";
    public static final String KEY_START_TIME = "start_time";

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
        return "create table " + TABLE_NAME + "("
                + KEY_ID + " integer primary key autoincrement,"
                + KEY_DIALOG_ID + " text unique,"
                + KEY_CONVERSATION_ID + " text,"
                + KEY_BRAND_ID + " text,"
                + KEY_TARGET_ID + " text,"
                + KEY_STATE + " integer,"
                + KEY_DIALOG_TYPE + " text,"
                + KEY_CHANNEL_TYPE + " text,"
                + KEY_LAST_SERVER_SEQUENCE + " integer default -1,"
                + KEY_START_TIME + " big int"
                + ");";
    }

    @Override
    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // created in this schema version: nothing to upgrade
    }
}
