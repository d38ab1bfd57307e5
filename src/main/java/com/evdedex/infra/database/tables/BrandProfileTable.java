/*
 * Supplies the table name and the CREATE TABLE statement: an autoincrement row id plus a unique
 * brandId text column. onTableUpgrade leaves existing tables untouched.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the "brand_profile" table: one row per brand.
 */
public class BrandProfileTable implements BaseTable {

    private static final String TAG = BrandProfileTable.class.getSimpleName();
    public static final String TABLE_NAME = "brand_profile";

    public static final String KEY_BRAND_ID = "brandId";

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
        // Because brandId is unique, a second insert with the same non-null brandId violates the
        // constraint.
        return "create table " + TABLE_NAME + "("
                + KEY_ID + " integer primary key autoincrement,"
                + KEY_BRAND_ID + " text unique"
                + ");";
    }

    @Override
    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // created in this schema version: nothing to upgrade
    }
}
