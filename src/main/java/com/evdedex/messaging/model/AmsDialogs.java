/*
 * Reads and writes the dialogs table and, through two extra repositories, the messages and files
 * tables. Incoming dialog events become upsert or status-update commands, which are encrypted and
 * run in one transaction on the messages table; the dialog's last server sequence then moves on. A
 * consumer's file message is first stored under a local event id, with an uploading file row
 * linked by message row id. onMessagePublished later renames it to the dialogId:sequence id that
 * server events use, so the later notification updates that row instead of adding a second one.
 * saveMessagesResult and onMessagePublished run on the database executor; the other methods run on
 * the calling thread.
 */
package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.evdedex.api.response.events.ContentEventNotification;
import com.evdedex.api.response.model.Event;
import com.evdedex.api.response.types.DeliveryStatus;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.controller.DBEncryptionServiceUtilsKt;
import com.evdedex.infra.database.BaseDBRepository;
import com.evdedex.infra.database.DBUtilities;
import com.evdedex.infra.database.DataBaseExecutor;
import com.evdedex.infra.database.tables.DialogsTable;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.database.tables.MessagesTable;
import com.evdedex.infra.database.transaction_helper.InsertOrUpdateSQLCommand;
import com.evdedex.infra.database.transaction_helper.SQLiteCommand;
import com.evdedex.infra.database.transaction_helper.UpdateSQLCommand;
import com.evdedex.infra.log.LPLog;
import com.evdedex.messaging.background.filesharing.SendFileTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The dialogs of the brands' conversations (dialogs table) and their messages (messages table).
 */
public class AmsDialogs extends BaseDBRepository {

    private static final String TAG = "AmsDialogs";
    private static final String BY_DIALOG_ID = DialogsTable.KEY_DIALOG_ID + "=?";
    /**
     * Ids with this prefix mark messages stored before the server assigned a sequence; a UUID
     * never matches the dialogId:sequence form that eventId builds.
     */
    private static final String LOCAL_EVENT_PREFIX = "local:";
    private static final String BY_EVENT_ID = MessagesTable.KEY_EVENT_ID + "=?";

    /** Another table of the SDK database, next to the dialogs. */
    private static class Table extends BaseDBRepository {
        Table(String tableName) {
            super(tableName);
        }

        /**
         * Declaring the override here, in this package, makes getDB callable from AmsDialogs on a
         * Table, which the protected method inherited from another package would not allow.
         */
        @Override
        protected DBUtilities getDB() {
            return super.getDB();
        }
    }

    /**
     * Handles to the messages and files tables, taken once when the repository is built.
     */
    private final DBUtilities mMessages = new Table(MessagesTable.TABLE_NAME).getDB();
    private final DBUtilities mFiles = new Table(FilesTable.TABLE_NAME).getDB();

    public AmsDialogs() {
        super(DialogsTable.TABLE_NAME);
    }

    public Dialog getDialogById(String dialogId) {
        Cursor cursor = getDB().query(null, BY_DIALOG_ID, new String[]{dialogId}, null, null, null);
        try {
            // Null when no row has this dialog id; the cursor is closed on every path.
            return cursor.getCount() == 0 ? null : Dialog.fromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    public List<Dialog> getOpenDialogs(String brandId) {
        List<Dialog> dialogs = new ArrayList<>();
        Cursor cursor = getDB().query(null, DialogsTable.KEY_BRAND_ID + "=? AND " + DialogsTable.KEY_STATE + "=?",
                new String[]{brandId, String.valueOf(Dialog.STATE_OPEN)}, null, null, null);
        try {
            // The loop adds a dialog for each row while moveToNext succeeds; an empty result gives
            // an empty list.
            for (boolean more = cursor.getCount() > 0; more; more = cursor.moveToNext()) {
                dialogs.add(Dialog.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return dialogs;
    }

    public boolean isDialogClosed(String dialogId) {
        Dialog dialog = getDialogById(dialogId);
        // An unknown dialog counts as not closed, so false means the dialog is either open or
        // absent.
        return dialog != null && !dialog.isOpen();
    }

    /**
     * Stores the dialog's message events (encrypted) and their delivery statuses, moves its last
     * server sequence on, and answers the dialog. Runs on the database thread.
     */
    public void saveMessagesResult(final String dialogId, final List<ContentEventNotification> events, final boolean firstNotification,
                                   final boolean shouldUpdateUi, final ICallback<Dialog, Exception> callback) {
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = getDialogById(dialogId);
                // For an unknown dialog this stops with an error, and nothing is written.
                if (dialog == null) {
                    callback.onError(new IllegalStateException("unknown dialog " + dialogId));
                    return;
                }
                LPLog.INSTANCE.d(TAG, "saving " + events.size() + " events of " + dialogId + " (first: " + firstNotification + ", shown: " + shouldUpdateUi + ")");
                List<SQLiteCommand> commands = new ArrayList<>();
                // lastSequence only grows: with a stored 10 and content events 11 and 13 it ends
                // at 13, and a replayed 8 leaves it at 13.
                int lastSequence = dialog.getLastServerSequence();
                for (ContentEventNotification notification : events) {
                    Event event = notification.getEvent();
                    // Content events are upserted by event id, and accept status events update the
                    // status of each listed sequence in this dialog; every other event type is
                    // skipped.
                    if (event.getType() == Event.Types.ContentEvent) {
                        commands.add(messageRow(notification));
                        lastSequence = Math.max(lastSequence, notification.getSequence());
                    } else if (event.getType() == Event.Types.AcceptStatusEvent) {
                        for (int sequence : event.getSequenceList()) {
                            ContentValues status = new ContentValues();
                            // valueOf throws IllegalArgumentException for a status name that
                            // DeliveryStatus lacks. The status is stored as its ordinal, so
                            // reordering DeliveryStatus changes what stored rows mean.
                            status.put(MessagesTable.KEY_STATUS, DeliveryStatus.valueOf(event.getStatus()).ordinal());
                            commands.add(new UpdateSQLCommand(status, MessagesTable.KEY_DIALOG_ID + "=? AND " + MessagesTable.KEY_SERVER_SEQUENCE + "=?",
                                    new String[]{dialogId, String.valueOf(sequence)}));
                        }
                    }
                }
                // Every command of the batch is encrypted before the transaction runs.
                for (SQLiteCommand command : commands) {
                    DBEncryptionServiceUtilsKt.encryptTransactionData(command);
                }
                // Messages are written in one transaction; the sequence update below is a separate
                // write on the dialogs table.
                mMessages.runTransaction(commands);
                ContentValues sequence = new ContentValues();
                sequence.put(DialogsTable.KEY_LAST_SERVER_SEQUENCE, lastSequence);
                getDB().update(sequence, BY_DIALOG_ID, new String[]{dialogId});
                // The callback gets the dialog read again, carrying the new last server sequence.
                callback.onSuccess(getDialogById(dialogId));
            }
        });
    }

    /**
     * Records the consumer's file message (not yet published; its caption encrypted) and its file
     * row, uploading. Returns the message's local event id.
     */
    public String addConsumerFileMessage(Dialog dialog, String originatorId, String caption, String fileType, String localPath) {
        // setFileLoadStatus and onMessagePublished find the row by this local id until the server
        // sequence is known.
        String eventId = LOCAL_EVENT_PREFIX + UUID.randomUUID();
        ContentValues message = new ContentValues();
        message.put(MessagesTable.KEY_EVENT_ID, eventId);
        message.put(MessagesTable.KEY_DIALOG_ID, dialog.getDialogId());
        message.put(MessagesTable.KEY_CONVERSATION_ID, dialog.getConversationId());
        message.put(MessagesTable.KEY_ORIGINATOR_ID, originatorId);
        message.put(MessagesTable.KEY_TEXT, caption);
        message.put(MessagesTable.KEY_CONTENT_TYPE, SendFileTask.CONTENT_TYPE_FILE);
        message.put(MessagesTable.KEY_STATUS, DeliveryStatus.SENT.ordinal());
        message.put(MessagesTable.KEY_TIMESTAMP, System.currentTimeMillis());
        // Only the message values pass through encrypt; the file row below is stored as given.
        DBEncryptionServiceUtilsKt.encrypt(message);
        long messageRowId = mMessages.insert(message);

        ContentValues file = new ContentValues();
        file.put(FilesTable.KEY_FILE_TYPE, fileType);
        file.put(FilesTable.KEY_LOCAL_URL, localPath);
        file.put(FilesTable.KEY_LOAD_STATUS, FilesTable.LoadStatus.UPLOADING.ordinal());
        // The file row points to the message by the row id that insert returned, and
        // setFileLoadStatus finds it that way.
        file.put(FilesTable.KEY_RELATED_MESSAGE_ROW_ID, messageRowId);
        file.put(FilesTable.KEY_TIMESTAMP, System.currentTimeMillis());
        mFiles.insert(file);
        return eventId;
    }

    public void setFileLoadStatus(String eventId, FilesTable.LoadStatus status, String swiftPath) {
        Cursor message = mMessages.query(new String[]{MessagesTable.KEY_ID}, BY_EVENT_ID, new String[]{eventId}, null, null, null);
        try {
            // An unknown event id changes nothing.
            if (message.getCount() == 0) {
                return;
            }
            ContentValues file = new ContentValues();
            file.put(FilesTable.KEY_LOAD_STATUS, status.ordinal());
            // A null swiftPath leaves the stored path as it is, so only the load status changes.
            if (swiftPath != null) {
                file.put(FilesTable.KEY_SWIFT_PATH, swiftPath);
            }
            // Column 0 is the message row id, the only column the query asked for.
            mFiles.update(file, FilesTable.KEY_RELATED_MESSAGE_ROW_ID + "=?", new String[]{String.valueOf(message.getLong(0))});
        } finally {
            message.close();
        }
    }

    /**
     * The published message takes its place in the dialog: the event id and sequence that the
     * dialog's notification of it carries. Runs on the database thread, before that notification.
     */
    public void onMessagePublished(final String eventId, final String dialogId, final int sequence) {
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues published = new ContentValues();
                // Dialog "d1" and sequence 7 give "d1:7", the id that messageRow builds for that
                // event's notification, which then updates this row instead of inserting a new
                // one.
                published.put(MessagesTable.KEY_EVENT_ID, eventId(dialogId, sequence));
                published.put(MessagesTable.KEY_SERVER_SEQUENCE, sequence);
                published.put(MessagesTable.KEY_STATUS, DeliveryStatus.ACCEPT.ordinal());
                // Only the row with the given local id changes; an id that was already replaced,
                // or never stored, matches no row.
                mMessages.update(published, BY_EVENT_ID, new String[]{eventId});
            }
        });
    }

    /** The event id of the dialog's event with this sequence. */
    private static String eventId(String dialogId, int sequence) {
        return dialogId + ":" + sequence;
    }

    private static SQLiteCommand messageRow(ContentEventNotification notification) {
        String eventId = eventId(notification.getDialogId(), notification.getSequence());
        ContentValues row = new ContentValues();
        row.put(MessagesTable.KEY_EVENT_ID, eventId);
        row.put(MessagesTable.KEY_DIALOG_ID, notification.getDialogId());
        row.put(MessagesTable.KEY_CONVERSATION_ID, notification.getConversationId());
        row.put(MessagesTable.KEY_ORIGINATOR_ID, notification.getOriginatorId());
        row.put(MessagesTable.KEY_TEXT, notification.getEvent().getMessage());
        row.put(MessagesTable.KEY_CONTENT_TYPE, notification.getEvent().getContentType());
        row.put(MessagesTable.KEY_STATUS, DeliveryStatus.SENT.ordinal());
        row.put(MessagesTable.KEY_TIMESTAMP, notification.getServerTimestamp());
        row.put(MessagesTable.KEY_SERVER_SEQUENCE, notification.getSequence());
        // Insert and update use the same values in two instances, keyed by event id, so a repeated
        // notification for a sequence rewrites its row instead of adding one.
        return new InsertOrUpdateSQLCommand(row, new ContentValues(row), BY_EVENT_ID, new String[]{eventId});
    }
}
