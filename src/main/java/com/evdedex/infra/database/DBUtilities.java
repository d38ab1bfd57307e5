/*
 * Runs SQLite reads and writes against one table, whose name init sets after construction. Every
 * call opens the database through the helper passed to the constructor. Single writes go straight
 * to SQLiteDatabase. insertOrUpdate and runTransaction wrap their work in a transaction, so an
 * exception rolls the whole step back. Query methods return cursors already moved to the first
 * row, and callers are left to close them.
 */
package com.evdedex.infra.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdedex.infra.database.transaction_helper.InsertOrUpdateSQLCommand;
import com.evdedex.infra.database.transaction_helper.SQLiteCommand;
import com.evdedex.infra.database.transaction_helper.UpdateSQLCommand;
import com.evdedex.infra.log.LPLog;

import java.util.List;

public class DBUtilities implements Cloneable {
    private static final String TAG = "DBUtilities";

    /**
     * insertOrUpdate returns this when it updated an existing row; an insert that SQLite ignores
     * on a conflict also yields -1, so both look the same to callers.
     */
    public static final long ROW_UPDATED = -1;
    private final DatabaseManager.DatabaseHelper mDBHelper;
    /**
     * Set by init, which must run before any other method because every operation names this
     * table.
     */
    private String mTableName;

    DBUtilities(DatabaseManager.DatabaseHelper dbHelper) {
         mDBHelper = dbHelper;
    }

    void init(String tableName){
        this.mTableName = tableName;
    }

    /**
     * Returns the new row id, or -1 when SQLite reports an error.
     */
    public long insert(ContentValues cv) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        return db.insert(mTableName, null, cv);

    }

    /**
     * A row that breaks a constraint is skipped rather than thrown, and the call returns -1 for
     * it.
     */
    public long insertWithOnConflict(ContentValues cv) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        return db.insertWithOnConflict(mTableName, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * A row that clashes on a unique key is deleted and the new one inserted; returns the row id,
     * or -1 on error.
     */
    public long replace(ContentValues cv) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        return db.replace(mTableName, null, cv);

    }

    /**
     * Same as the full form with no row limit.
     */
    public Cursor query(final String[] projection, final String selection,
                        final String[] selectionArgs, final String groupBy,
                        final String having, final String sortOrder) {

        return query(projection, selection, selectionArgs, groupBy, having, sortOrder, null);
    }

    public Cursor query(final String[] projection, final String selection,
                        final String[] selectionArgs, final String groupBy,
                        final String having, final String sortOrder, final String limit) {

        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        Cursor cursor = db.query(mTableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);

        // Positions the cursor on its first row so callers can read it directly; the result of
        // moveToFirst is ignored, so callers must check getCount for an empty result.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }

    /**
     * The join text is appended after the table name as raw SQL, not bound; for a table named
     * messages, the join "LEFT JOIN users ON ..." makes the source "messages LEFT JOIN users ON
     * ...".
     */
    public Cursor query( final String join,final String[] projection, final String selection,
                        final String[] selectionArgs, final String groupBy,
                        final String having, final String sortOrder,final String limit) {

        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        Cursor cursor = db.query(mTableName+" "+ join, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }

    public Cursor rawQuery(String query, Object... selectionArgs) {
        final SQLiteDatabase readableDatabase = mDBHelper.getReadableDatabase();
        // Each argument is turned into a string with String.valueOf, so 42 binds as "42" and a
        // null argument binds as the text "null".
        String[] args = new String[selectionArgs.length];
        for (int i = 0; i < selectionArgs.length; i++) {
            args[i] = String.valueOf(selectionArgs[i]);
        }
        return readableDatabase.rawQuery(query, args);
    }

    public Cursor rawQuery(String query, List<Object> selectionArgs) {
        final SQLiteDatabase readableDatabase = mDBHelper.getReadableDatabase();
        String[] args = new String[selectionArgs.size()];
        for (int i = 0; i < selectionArgs.size(); i++) {
            // Uses toString, so unlike the varargs form a null element throws
            // NullPointerException.
            args[i] = selectionArgs.get(i).toString();
        }
        return readableDatabase.rawQuery(query, args);
    }


    /**
     * inserts or updates an existed elements in the DB.
     * if is not exists -> then Insert contentValuesForInsert
     * if exists -> update it with contentValuesForUpdate
     */
    public long insertOrUpdate(final ContentValues contentValuesForInsert, final ContentValues contentValuesForUpdate, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        long rowId;
        try {
            db.beginTransaction();
            LPLog.INSTANCE.d(TAG, "insertOrUpdate started");
            rowId = insertOrUpdate(db, contentValuesForInsert, contentValuesForUpdate, whereClause, whereArgs);
            // Reached only if the inner call did not throw; without this call endTransaction rolls
            // the write back.
            db.setTransactionSuccessful();
        } finally {
            try {
                // A failure while ending the transaction is only logged, and the row id is still
                // returned.
                db.endTransaction();
            } catch (Exception e) {
                LPLog.INSTANCE.w(TAG, "Error while ending transaction: ", e);
            }
        }
        return rowId;
    }

    /**
     * Takes the database from the caller so it can run inside a transaction the caller already
     * opened. Example: with where "id=?" and args {"7"}, an existing row with id 7 is updated with
     * contentValuesForInsert ignored, and the method returns ROW_UPDATED. With no match, it
     * inserts and returns the new row id, or -1 if a conflict made the insert be ignored.
     */
    private long insertOrUpdate(SQLiteDatabase db, final ContentValues contentValuesForInsert, final ContentValues contentValuesForUpdate, String whereClause, String[] whereArgs) {
        long rowId = ROW_UPDATED;
        Cursor c = db.query(mTableName, null, whereClause, whereArgs, null, null, null);
        try {
            // One matching row or several both take the update path, and update changes every row
            // that matches.
            if (c.moveToFirst() && c.getCount() > 0) {
                LPLog.INSTANCE.d(TAG, "insertOrUpdate: update");
                db.update(mTableName, contentValuesForUpdate, whereClause, whereArgs);
            } else {
                LPLog.INSTANCE.d(TAG, "insertOrUpdate: insert");
                rowId = db.insertWithOnConflict(mTableName, null, contentValuesForInsert, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } finally {
            // Closing in finally frees the cursor even when update or insert throws.
            c.close();
        }
        return rowId;
    }


    /**
     * Applies the commands in list order inside one transaction. An exception from any command
     * skips setTransactionSuccessful, so every earlier write in the batch rolls back. An empty
     * list just opens and ends an empty transaction.
     */
    public void runTransaction(final List<SQLiteCommand> sqliteCommands) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            LPLog.INSTANCE.d(TAG, "Transaction started");

            long rowId;
            for (SQLiteCommand sqLiteCommand : sqliteCommands) {
                // Any other type is skipped silently.
                switch (sqLiteCommand.getType()) {
                    case SQLiteCommand.CommandType.INSERT:
                        rowId = db.insertWithOnConflict(mTableName, null, sqLiteCommand.getContentValues(), SQLiteDatabase.CONFLICT_IGNORE);
                        // onInserted gets the new row id, or -1 when the conflict was ignored.
                        sqLiteCommand.onInserted(rowId);
                        break;
                    case SQLiteCommand.CommandType.UPDATE:
                        // An UPDATE command must be an UpdateSQLCommand, or the cast throws and the
                        // batch rolls back.
                        UpdateSQLCommand currentItem = (UpdateSQLCommand) sqLiteCommand;
                        db.update(mTableName, currentItem.getContentValues(), currentItem.getUpdateWhereClause(), currentItem.getUpdateWhereArgs());
                        break;
                    case SQLiteCommand.CommandType.INSERT_OR_UPDATE:
                        // As with UPDATE, the cast requires an InsertOrUpdateSQLCommand here, and
                        // any other class throws and rolls back the batch.
                        InsertOrUpdateSQLCommand currentInsertOrUpdateItem = (InsertOrUpdateSQLCommand) sqLiteCommand;
                        ContentValues contentValuesForInsert = currentInsertOrUpdateItem.getContentValuesForInsert();
                        ContentValues contentValuesForUpdate = currentInsertOrUpdateItem.getContentValuesForUpdate();

                        // An existing row takes the update values alone, as in insertOrUpdate above.
                        rowId = insertOrUpdate(db, contentValuesForInsert, contentValuesForUpdate, currentInsertOrUpdateItem.getUpdateWhereClause(), currentInsertOrUpdateItem.getUpdateWhereArgs());
                        // onInserted is skipped both for an update and for an ignored insert,
                        // because both return -1.
                        if (rowId != ROW_UPDATED) {// row was inserted
                            sqLiteCommand.onInserted(rowId);
                        }
                        break;
                }
            }
            // Commits only after every command in the list ran without throwing.
            db.setTransactionSuccessful();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                LPLog.INSTANCE.w(TAG, "Error while ending transaction: ", e);
            }
        }
    }

    /**
     * Returns the number of rows changed; a null where clause updates every row in the table.
     */
    public int update(final ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        return db.update(mTableName, values, where, whereArgs);
    }

    /**
     * Removes multiple items from DB
     *
     * @param whereClause   The optional WHERE clause to apply when deleting.
     *                      Passing null will delete all rows.
     * @param whereArgs     You may include ?s in the where clause, which
     *                      will be replaced by the values from whereArgs. The values
     *                      will be bound as Strings.
     * @return the number of rows affected if a whereClause is passed in, 0
     * otherwise. To remove all rows and get a count pass "1" as the
     * whereClause.
     */
    public int removeAll(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        return db.delete(mTableName, whereClause, whereArgs);
    }
}
