/*
 * Runs the SDK's SQLite layer under Robolectric: a repository bound to the messages table hands
 * out a DBUtilities, and the tests cover the schema, single-row insert, update and upsert, a batch
 * of commands run by runTransaction, and DatabaseManager's deleteTables and shutDown. setUp and
 * tearDown both clear the DatabaseManager singleton, so each test works on a database opened for
 * its own application.
 */
package com.evdedex.infra.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdedex.infra.Infra;
import com.evdedex.infra.database.tables.MessagesTable;
import com.evdedex.infra.database.transaction_helper.InsertOrUpdateSQLCommand;
import com.evdedex.infra.database.transaction_helper.InsertSQLCommand;
import com.evdedex.infra.database.transaction_helper.SQLiteCommand;
import com.evdedex.infra.database.transaction_helper.UpdateSQLCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /** The SDK's repositories are subclasses of BaseDBRepository, bound to one table. */
    private static class MessagesRepository extends BaseDBRepository {
        MessagesRepository() {
            super(MessagesTable.TABLE_NAME);
        }
    }

    private DBUtilities db;

    @Before
    public void setUp() {
        Infra.instance.init(RuntimeEnvironment.getApplication());
        DatabaseManager.getInstance().clear(); // no database of an earlier test's app
        db = new MessagesRepository().getDB();
    }

    @After
    public void tearDown() {
        DatabaseManager.getInstance().clear();
    }

    /**
     * Builds a messages row that holds only the event id and the text.
     */
    private static ContentValues message(String eventId, String text) {
        ContentValues cv = new ContentValues();
        cv.put(MessagesTable.KEY_EVENT_ID, eventId);
        cv.put(MessagesTable.KEY_TEXT, text);
        return cv;
    }

    /**
     * Returns the text of the row with this event id, or null when no row matches, and always
     * closes the cursor.
     */
    private String textOf(String eventId) {
        Cursor cursor = db.query(new String[]{MessagesTable.KEY_TEXT}, MessagesTable.KEY_EVENT_ID + "=?", new String[]{eventId}, null, null, null);
        String text = cursor.getCount() == 0 ? null : cursor.getString(0);
        cursor.close();
        return text;
    }

    @Test
    public void createsAllSixTables() {
        // Lists the user tables by name, leaving out sqlite internal tables and android_metadata,
        // sorted so the comparison with the fixed list is stable.
        Cursor cursor = db.rawQuery("select name from sqlite_master where type=? and name not like ? and name != ? order by name",
                "table", "sqlite%", "android_metadata");
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        assertEquals(Arrays.asList("brand_profile", "conversations", "dialogs", "files", "messages", "users"), names);
    }

    @Test
    public void insertUpdateAndInsertOrUpdate() {
        // insert returns a positive row id, and update returns the count of changed rows, here 1.
        assertTrue(db.insert(message("e1", "hello")) > 0);
        assertEquals(1, db.update(message("e1", "hello again"), MessagesTable.KEY_EVENT_ID + "=?", new String[]{"e1"}));
        assertEquals("hello again", textOf("e1"));

        String where = MessagesTable.KEY_EVENT_ID + "=?";
        // When the where clause matches a row, insertOrUpdate applies the second ContentValues and
        // returns ROW_UPDATED; when nothing matches it inserts the first, returns the new row id,
        // and the second is never written.
        assertEquals(DBUtilities.ROW_UPDATED, db.insertOrUpdate(message("e1", "x"), message("e1", "updated"), where, new String[]{"e1"}));
        assertEquals("updated", textOf("e1"));
        assertTrue(db.insertOrUpdate(message("e2", "new"), message("e2", "unused"), where, new String[]{"e2"}) > 0);
        assertEquals("new", textOf("e2"));
    }

    @Test
    public void transactionRunsMixedCommandsAndReportsInserts() {
        // e1 exists before the transaction, so upsertOld below takes its update path.
        db.insert(message("e1", "old"));
        final List<Long> inserted = new ArrayList<>();
        // Collects the row id of each insert the commands report.
        SQLiteCommand.SQLiteCommandListener listener = new SQLiteCommand.SQLiteCommandListener() {
            @Override
            public void onInsertComplete(long rowId) {
                inserted.add(rowId);
            }
        };
        InsertSQLCommand insert = new InsertSQLCommand(message("e2", "two"));
        insert.setListener(listener);
        InsertOrUpdateSQLCommand upsertNew = new InsertOrUpdateSQLCommand(message("e3", "three"), message("e3", "three"),
                MessagesTable.KEY_EVENT_ID + "=?", new String[]{"e3"});
        upsertNew.setListener(listener);
        InsertOrUpdateSQLCommand upsertOld = new InsertOrUpdateSQLCommand(message("e1", "insert only"), message("e1", "one"),
                MessagesTable.KEY_EVENT_ID + "=?", new String[]{"e1"});
        // upsertOld also has the listener, but because e1 exists it updates, so it adds nothing to
        // inserted.
        upsertOld.setListener(listener);

        // Commands run in list order: the update of e2 only finds its row because the insert of e2
        // comes first.
        db.runTransaction(Arrays.asList(insert,
                new UpdateSQLCommand(message("e2", "two!"), MessagesTable.KEY_EVENT_ID + "=?", new String[]{"e2"}),
                upsertNew, upsertOld));

        assertEquals("two!", textOf("e2"));
        assertEquals("three", textOf("e3"));
        assertEquals("one", textOf("e1")); // an existing row takes the update values
        assertEquals(2, inserted.size()); // the insert and the new row of the upsert, not the update
    }

    @Test
    public void deleteTablesEmptiesAndShutDownCloses() {
        db.insert(message("e1", "a"));
        // deleteTables removes the rows but the table remains, since the query in textOf still
        // runs and finds nothing.
        DatabaseManager.getInstance().deleteTables();
        assertEquals(null, textOf("e1"));

        // The writable database is taken before shutDown so the test can check afterwards that it
        // was closed.
        SQLiteDatabase open = DatabaseManager.getInstance().getDBHelper().getWritableDatabase();
        DatabaseManager.getInstance().shutDown();
        assertFalse(open.isOpen());
    }
}
