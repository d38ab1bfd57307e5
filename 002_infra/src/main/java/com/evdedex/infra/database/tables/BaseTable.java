package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

public interface BaseTable {

    /**
     * Row id column name; ConversationsTable makes it the autoincrement primary key.
     */
    String KEY_ID = "_id";

    String getName();

    String getCreateSQL();

    void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
