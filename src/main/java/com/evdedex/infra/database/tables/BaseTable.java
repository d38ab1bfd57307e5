/*
 * Contract for a database table: its create statement, upgrade step between versions, its names,
 * and the shared _id column key.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

public interface BaseTable {

    /**
     * Base fields for all tables
     */
    String KEY_ID = "_id";

    String getCreateCommand();

    void onTableUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    String getTableName();

    String getName();

}
