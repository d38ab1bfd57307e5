/*
 * Keeps each brand's consumer id as a single row of the users table, keyed by brand and the
 * consumer user type, and reads it back.
 */
package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.evdedex.infra.database.BaseDBRepository;
import com.evdedex.infra.database.tables.UsersTable;

/**
 * The users of the brands' conversations, in the users table: for now the consumer of each brand.
 */
public class AmsUsers extends BaseDBRepository {

    public static final int USER_TYPE_CONSUMER = 0;

    public AmsUsers() {
        super(UsersTable.TABLE_NAME);
    }

    public void setConsumerId(String brandId, String consumerId) {
        ContentValues values = new ContentValues();
        values.put(UsersTable.KEY_ORIGINATOR_ID, consumerId);
        values.put(UsersTable.KEY_BRAND_ID, brandId);
        values.put(UsersTable.KEY_USER_TYPE, USER_TYPE_CONSUMER);
        // The where clause matches brand and user type, so a second call for the brand replaces
        // the id instead of adding a row.
        String where = UsersTable.KEY_BRAND_ID + "=? AND " + UsersTable.KEY_USER_TYPE + "=?";
        getDB().insertOrUpdate(values, values, where, new String[]{brandId, String.valueOf(USER_TYPE_CONSUMER)});
    }

    public String getConsumerId(String brandId) {
        Cursor cursor = getDB().query(new String[]{UsersTable.KEY_ORIGINATOR_ID},
                UsersTable.KEY_BRAND_ID + "=? AND " + UsersTable.KEY_USER_TYPE + "=?",
                new String[]{brandId, String.valueOf(USER_TYPE_CONSUMER)}, null, null, null);
        try {
            // Null when the brand has no consumer row.
            return cursor.getCount() == 0 ? null : cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}
