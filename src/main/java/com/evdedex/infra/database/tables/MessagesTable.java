/*
 * Declares the column names that other code uses to read and write message rows, and returns the
 * CREATE TABLE statement built from them. No upgrade step runs for this table.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the "messages" table: one row per message event of a dialog. text and metadata are stored encrypted, tagged with encryptVer.
 */
public class MessagesTable implements BaseTable {

    private static final String TAG = MessagesTable.class.getSimpleName();
    public static final String TABLE_NAME = "messages";

    public static final String KEY_EVENT_ID = "eventId";
    public static final String KEY_DIALOG_ID = "dialogId";
    /**
     * This column is named convID, not conversationId as in the dialogs table, so a query that
     * joins the two must use each table's own constant.
     */
    public static final String KEY_CONVERSATION_ID = "convID";
    public static final String KEY_ORIGINATOR_ID = "originatorId";
    public static final String KEY_TEXT = "text";
    public static final String KEY_CONTENT_TYPE = "contentType";
    public static final String KEY_STATUS = "status";
    public static final String KEY_TIMESTAMP = "timeStamp";
    public static final String KEY_SERVER_SEQUENCE = "serverSequence";
    public static final String KEY_METADATA = "metadata";
    public static final String KEY_ENCRYPTION_VERSION = "encryptVer";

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
        // eventId is unique, so the same non-null event id cannot be inserted twice. When an
        // insert omits them, serverSequence defaults to -1 and encryptVer to 0. timeStamp is
        // declared "big int", which contains "INT" and so gets SQLite integer affinity.
        return "create table " + TABLE_NAME + "("
                + KEY_ID + " integer primary key autoincrement,"
                + KEY_EVENT_ID + " text unique,"
                + KEY_DIALOG_ID + " text,"
                + KEY_CONVERSATION_ID + " text,"
                + KEY_ORIGINATOR_ID + " text,"
                + KEY_TEXT + " text,"
                + KEY_CONTENT_TYPE + " text,"
                + KEY_STATUS + " integer,"
                + KEY_TIMESTAMP + " big int,"
                + KEY_SERVER_SEQUENCE + " integer default -1,"
                + KEY_METADATA + " text,"
                + KEY_ENCRYPTION_VERSION + " integer default 0"
                + ");";
    }

    @Override
    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // created in this schema version: nothing to upgrade
    }
}
