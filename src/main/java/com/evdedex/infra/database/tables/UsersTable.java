/*
 * Names the users table and its columns, and returns the SQL that creates the table. The table has
 * no upgrade step.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the "users" table: the profiles of the consumer and the agents.
 */
public class UsersTable implements BaseTable {

    /**
     * getName returns this simple class name, not the table name.
     */
    private static final String TAG = UsersTable.class.getSimpleName();
    public static final String TABLE_NAME = "users";

    public static final String KEY_ORIGINATOR_ID = "originatorId";
    public static final String KEY_BRAND_ID = "brandId";
    public static final String KEY_USER_TYPE = "userType";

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
        // originatorId is unique, so each non-null originator id has at most one row whatever its
        // brandId. userType is stored as an integer.
        return "create table " + TABLE_NAME + "("
                + KEY_ID + " integer primary key autoincrement,"
                + KEY_ORIGINATOR_ID + " text unique,"
                + KEY_BRAND_ID + " text,"
                + KEY_USER_TYPE + " integer"
                + ");";
    }

    @Override
    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // created in this schema version: nothing to upgrade
    }
}
