/*
 * Describes the SQLite table that stores one row per conversation: column-name constants, the
 * CREATE statement, and an upgrade step for older databases. The CREATE statement also uses
 * KEY_ID, which Java resolves from the BaseTable interface. For any old version of 4 or lower, the
 * upgrade renames the existing table, creates the current schema, copies the rows across with one
 * INSERT … SELECT, and then drops the renamed copy.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ConversationsTable implements BaseTable {

    /**
     * Holds the simple class name, "ConversationsTable", which getName returns.
     */
    private static final String TAG = ConversationsTable.class.getSimpleName();
    /**
     * This string is also used to build the temporary table name during the upgrade, so renaming
     * it changes both.
     */
    public static final String CONVERSATION_TABLE = "conversations";

    /**
     * These strings are the stored column names, so changing any of them breaks existing databases
     * and the column lists in the upgrade copy.
     */
    public static final String KEY_CONVERSATION_ID = "conversationId";
    public static final String KEY_BRAND_ID = "brandId";
    public static final String KEY_TARGET_ID = "targetId";
    public static final String KEY_ASSIGNED_AGENT_ID = "assignedAgentId";
    public static final String KEY_REQUEST_ID = "request_id";
    public static final String KEY_TTR_TYPE = "ttr_type";
    public static final String KEY_LAST_SERVER_SEQUENCE = "last_server_sequence";
    public static final String KEY_SHOWED_CSAT = "showed_csat";
    public static final String KEY_STATE = "state";
    public static final String KEY_CLOSE_TIME = "close_time";
    public static final String KEY_CLOSE_REASON = "close_reason";
    /**
     * The schema defaults this column to -1 when an insert leaves it out, as it does for the
     * sequence, CSAT, close time and close reason columns.
     */
    public static final String KEY_UNREAD_MESSAGES = "unread_msg";
    /**
     * Declared not null, so any insert that omits a start time fails.
     */
    public static final String KEY_START_TIME = "start_time";
    public static final String KEY_UPDATE_IN_PROGRESS_SEMAPHORE = "updating_in_progress_semaphore";

    @Override
    public String getTableName() {
        return CONVERSATION_TABLE;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public String getCreateCommand() {
        // SQLite accepts the non-standard type names and assigns affinity by substring: "big int"
        // contains INT and gets INTEGER affinity, while "long" matches no rule and gets NUMERIC.
        // The trailing table constraint declares ON CONFLICT IGNORE for a repeated conversationId,
        // in addition to the column-level unique.
        return "create table "
                + CONVERSATION_TABLE
                + "("
                + KEY_ID
                + " integer primary key autoincrement,"
                + KEY_CONVERSATION_ID
                + " text unique,"
                + KEY_BRAND_ID
                + " text,"
                + KEY_TARGET_ID
                + " text,"
                + KEY_ASSIGNED_AGENT_ID
                + " text,"
                + KEY_UNREAD_MESSAGES
                + " integer default -1,"
                + KEY_START_TIME
                + " big int not null,"
                + KEY_REQUEST_ID
                + " big int,"
                + KEY_TTR_TYPE
                + " integer,"
                + KEY_LAST_SERVER_SEQUENCE
                + " integer default -1,"
                + KEY_SHOWED_CSAT
                + " long default -1,"
                + KEY_CLOSE_TIME
                + " long default -1,"
                + KEY_CLOSE_REASON
                + " integer default -1,"
                + KEY_STATE
                + " integer,"
                + KEY_UPDATE_IN_PROGRESS_SEMAPHORE
                + " integer,"
                + " UNIQUE ( "
                + KEY_CONVERSATION_ID
                + ") ON CONFLICT IGNORE"
                + ");";
    }

    @Override
    public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the old version is checked, so 3→6 runs this copy while 5→6 leaves the table
        // untouched.
        if (oldVersion <= 4) {
            // With the current table name this becomes "conversationsOld".
            String tempTableName = CONVERSATION_TABLE + "Old";

            // before update let's change the current table to tempTable name
            db.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " RENAME TO " + tempTableName);

            // create the table, this creates a table with new fields, it was created with ON CONFLICT IGNORE
            db.execSQL(getCreateCommand());

            // KEY_ID is left out of both lists, so each copied row receives a new autoincrement id
            // instead of keeping its old one.
            StringBuilder replaceTable = new StringBuilder();

            // The insert list and the select list below must name the same columns in the same
            // order, because values are matched by position.
            replaceTable.append("insert into ");
            replaceTable.append(CONVERSATION_TABLE);
            replaceTable.append(" (");
            replaceTable.append(KEY_CONVERSATION_ID);
            replaceTable.append(", ");
            replaceTable.append(KEY_BRAND_ID);
            replaceTable.append(", ");
            replaceTable.append(KEY_TARGET_ID);
            replaceTable.append(", ");
            replaceTable.append(KEY_ASSIGNED_AGENT_ID);
            replaceTable.append(", ");
            replaceTable.append(KEY_UNREAD_MESSAGES);
            replaceTable.append(", ");
            replaceTable.append(KEY_START_TIME);
            replaceTable.append(", ");
            replaceTable.append(KEY_REQUEST_ID);
            replaceTable.append(", ");
            replaceTable.append(KEY_TTR_TYPE);
            replaceTable.append(", ");
            replaceTable.append(KEY_LAST_SERVER_SEQUENCE);
            replaceTable.append(", ");
            replaceTable.append(KEY_SHOWED_CSAT);
            replaceTable.append(", ");
            replaceTable.append(KEY_CLOSE_TIME);
            replaceTable.append(", ");
            replaceTable.append(KEY_CLOSE_REASON);
            replaceTable.append(", ");
            replaceTable.append(KEY_STATE);
            replaceTable.append(", ");
            replaceTable.append(KEY_UPDATE_IN_PROGRESS_SEMAPHORE);
            replaceTable.append(") ");

            // The renamed table must already contain every column selected here, or the statement
            // throws and the migration stops.
            replaceTable.append("select ");
            replaceTable.append(KEY_CONVERSATION_ID);
            replaceTable.append(", ");
            replaceTable.append(KEY_BRAND_ID);
            replaceTable.append(", ");
            replaceTable.append(KEY_TARGET_ID);
            replaceTable.append(", ");
            replaceTable.append(KEY_ASSIGNED_AGENT_ID);
            replaceTable.append(", ");
            replaceTable.append(KEY_UNREAD_MESSAGES);
            replaceTable.append(", ");
            replaceTable.append(KEY_START_TIME);
            replaceTable.append(", ");
            replaceTable.append(KEY_REQUEST_ID);
            replaceTable.append(", ");
            replaceTable.append(KEY_TTR_TYPE);
            replaceTable.append(", ");
            replaceTable.append(KEY_LAST_SERVER_SEQUENCE);
            replaceTable.append(", ");
            replaceTable.append(KEY_SHOWED_CSAT);
            replaceTable.append(", ");
            replaceTable.append(KEY_CLOSE_TIME);
            replaceTable.append(", ");
            replaceTable.append(KEY_CLOSE_REASON);
            replaceTable.append(", ");
            replaceTable.append(KEY_STATE);
            replaceTable.append(", ");
            replaceTable.append(KEY_UPDATE_IN_PROGRESS_SEMAPHORE);
            replaceTable.append(" from ");
            replaceTable.append(tempTableName);


            // If this copy throws, the exception propagates before the drop, so the renamed table
            // and its rows remain in place.
            db.execSQL(replaceTable.toString());

            // If everything is ok drop old table
            db.execSQL("DROP TABLE " + tempTableName);
        }

    }
}
