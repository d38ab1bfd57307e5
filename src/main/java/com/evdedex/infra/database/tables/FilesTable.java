package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the "files" table: a file sent or received in a message, with its load status.
 */
public class FilesTable implements BaseTable {

    private static final String TAG = FilesTable.class.getSimpleName();
    public static final String TABLE_NAME = "files";

    public static final String KEY_FILE_TYPE = "file_type";
    public static final String KEY_LOCAL_URL = "local_url";
    public static final String KEY_SWIFT_PATH = "swift_path";
    public static final String KEY_LOAD_STATUS = "load_status";
    public static final String KEY_RELATED_MESSAGE_ROW_ID = "related_message_row_id";
    public static final String KEY_TIMESTAMP = "timestamp";

    /**
     * Stored as the ordinal: readers map it back with values()[ordinal], so the order stays.
     */
    public enum LoadStatus {
        UPLOADING, FAILED, COMPLETED
    }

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
                + KEY_FILE_TYPE + " text,"
                + KEY_LOCAL_URL + " text,"
                + KEY_SWIFT_PATH + " text,"
                + KEY_LOAD_STATUS + " integer default 0,"
                + KEY_RELATED_MESSAGE_ROW_ID + " big int,"
                + KEY_TIMESTAMP + " big int"
                + ");";
    }

    @Override
    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // created in this schema version: nothing to upgrade
    }
}
