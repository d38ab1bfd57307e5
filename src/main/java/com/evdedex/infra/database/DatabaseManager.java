/*
 * Owns one SQLite database file and the list of table definitions used to build and upgrade it.
 * getInstance lazily creates the manager. The manager registers six tables and then opens a
 * writable database, so onCreate or onUpgrade runs at once with those tables in place.
 * Repositories reach the helper through getDBHelper. clear deletes the file and drops the
 * instance, deleteTables empties rows but keeps the schema, and shutDown closes the helper once
 * DataBaseExecutor.killAll calls back.
 */
package com.evdedex.infra.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.evdedex.infra.Clearable;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.database.tables.BaseTable;
import com.evdedex.infra.database.tables.BrandProfileTable;
import com.evdedex.infra.database.tables.ConversationsTable;
import com.evdedex.infra.database.tables.DialogsTable;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.database.tables.MessagesTable;
import com.evdedex.infra.database.tables.UsersTable;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.sdkstatemachine.shutdown.ShutDown;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager implements ShutDown, Clearable {

    private static final String TAG = "DatabaseManager";
    private static final String DATABASE_NAME = "lp_infra_tables.db";
    private static final String SQLITE_SEQUENCE_TABLE_NAME = "sqlite_sequence";
    private static final String ANDROID_METADATA_TABLE_NAME = "android_metadata";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file, which hands the old
     * and new versions to every registered table.
     */
    private static final int DATABASE_VERSION = 7;

    private DatabaseHelper mDBHelper;

    /**
     * Created lazily by getInstance and set back to null by clear.
     */
    private static DatabaseManager mInstance;

    static {
        mInstance = null;
    }

    /**
     * Filled in the constructor before the database opens; onCreate, onUpgrade and deleteTables
     * all walk it in registration order.
     */
    private List<BaseTable> tableList = new ArrayList<>();

    private DatabaseManager() {
        mDBHelper = new DatabaseHelper();
        MessagesTable mMessagesTable = new MessagesTable();
        DialogsTable mDialogsTable = new DialogsTable();
        ConversationsTable mConversationsTable = new ConversationsTable();
        BrandProfileTable brandProfileTable = new BrandProfileTable();
        UsersTable mUsersTable = new UsersTable();
        FilesTable mFilesTable = new FilesTable();

        // Tables must be registered before the getWritableDatabase call below, because onCreate
        // and onUpgrade read tableList.
        registerTable(mMessagesTable);
        registerTable(mDialogsTable);
        registerTable(mConversationsTable);
        registerTable(brandProfileTable);
        registerTable(mUsersTable);
        registerTable(mFilesTable);

        // make sure the db is created
        mDBHelper.getWritableDatabase();
    }

    /**
     * Get the Database Manager instance
     *
     * @return Global DB manager
     */
    public static DatabaseManager getInstance() {
        // The outer check avoids locking once the manager exists; the inner check keeps two
        // threads that both saw null from building two managers.
        if (mInstance == null) {
            synchronized (DatabaseManager.class) {
                if (mInstance == null) {
                    mInstance = new DatabaseManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * BaseDBRepository uses this to build each DBUtilities.
     */
    DatabaseHelper getDBHelper() {
        return mDBHelper;
    }

    /**
     * DBUtilities objects built earlier keep the helper they were given; only repositories built
     * afterwards use the replacement.
     */
    @VisibleForTesting
    void setDBHelper(DatabaseHelper dbHelper) {
        mDBHelper = dbHelper;
    }

    @VisibleForTesting
    DatabaseManager getDatabaseManagerInstance() {
        return mInstance;
    }

    private void registerTable(@NonNull BaseTable mTable) {
        tableList.add(mTable);
    }

    @Override
    public void clear() {
        LPLog.INSTANCE.d(TAG, "removing db");
        Infra.instance.getApplicationContext().deleteDatabase(DATABASE_NAME);
        mInstance = null;
    }

    /**
     * Deletes every row of each registered table, then clears sqlite_sequence so AUTOINCREMENT
     * counters restart, and clears android_metadata; the schema and version stay in place.
     */
    public void deleteTables() {
        LPLog.INSTANCE.d(TAG, "deleting db");
        for (BaseTable table : tableList) {
            mDBHelper.getWritableDatabase().delete(table.getTableName(), null, new String[0]);
        }
        mDBHelper.getWritableDatabase().delete(SQLITE_SEQUENCE_TABLE_NAME, null, new String[0]);
        mDBHelper.getWritableDatabase().delete(ANDROID_METADATA_TABLE_NAME, null, new String[0]);
    }

    /**
     * Closes the DB once all database tasks have been stopped
     */
    @Override
    public void shutDown() {
        // Closing in both callbacks means the helper is closed whether killAll succeeds or fails.
        DataBaseExecutor.killAll(new ICallback<Void, Exception>() {
            @Override
            public void onSuccess(Void value) {
                mDBHelper.close();
                LPLog.INSTANCE.i(TAG, "closed db.");
            }

            @Override
            public void onError(Exception error) {
                mDBHelper.close();
                LPLog.INSTANCE.i(TAG, "closed db.");
            }
        });
    }


    /**
     * Declared as an inner class so onCreate and onUpgrade can read the enclosing manager's
     * tableList.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {

        private final String TAG = "DatabaseHelper";

        /**
         * see {@link com.evdedex.infra.database.DatabaseManager#getInstance()}
         */
        @VisibleForTesting
        public DatabaseHelper() {
            // Takes the application context from Infra.instance, so Infra must be set up before
            // the first getInstance call.
            super(Infra.instance.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
            LPLog.INSTANCE.i(TAG, "initializing db...");
        }

        /**
         * Runs when the database file does not yet exist, executing each table's create statement
         * in registration order.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            for (BaseTable baseTable : tableList) {
                LPLog.INSTANCE.d(TAG, "Creating table " + baseTable.getName());
                db.execSQL(baseTable.getCreateCommand());
            }
        }

        /**
         * Each table handles its own migration; a file at version 5 opened with version 7 gives
         * every table the pair (5, 7) in a single call.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LPLog.INSTANCE.d(TAG, "Upgrading DB oldVersion = " + oldVersion + " newVersion = " + newVersion);
            for (BaseTable table : tableList) {
                LPLog.INSTANCE.d(TAG, "Upgrading table " + table.getName());
                table.onTableUpgrade(db, oldVersion, newVersion);
            }
        }
    }
}
