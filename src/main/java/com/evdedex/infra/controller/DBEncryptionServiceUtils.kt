/*
 * Encrypts message columns in place before database writes. Each row is tagged with the encryption
 * version used, so it can later be read back with the matching scheme.
 */
package com.evdedex.infra.controller

import android.content.ContentValues

import com.evdedex.infra.database.transaction_helper.InsertOrUpdateSQLCommand
import com.evdedex.infra.database.transaction_helper.InsertSQLCommand
import com.evdedex.infra.database.transaction_helper.SQLiteCommand
import com.evdedex.infra.database.transaction_helper.UpdateSQLCommand

/**
 * Mutates and returns the same ContentValues. encryptVer is always written as the enum ordinal,
 * even when neither text nor metadata is present. Absent or null columns are left untouched.
 */
internal fun encrypt(messageValues: ContentValues): ContentValues? {
    val messageEncryptionVersion = DBEncryptionService.getAppEncryptionVersion()
    messageValues.put("encryptVer", messageEncryptionVersion.ordinal)
    messageValues.getAsString("text")?.let { message ->
        val encryptedMessage =
            DBEncryptionHelper.encrypt(messageEncryptionVersion, message)
        messageValues.put("text", encryptedMessage)
    }
    messageValues.getAsString("metadata")?.let { metadata ->
        val encryptedMetadata =
            DBEncryptionHelper.encrypt(messageEncryptionVersion, metadata)
        messageValues.put("metadata", encryptedMetadata)
    }
    return messageValues
}

/**
 * Encrypts every ContentValues the command carries, including both sets for insert-or-update.
 * Other type values pass through unchanged.
 */
internal fun encryptTransactionData(command: SQLiteCommand) {
    when (command.type) {
        SQLiteCommand.CommandType.INSERT -> (command as? InsertSQLCommand)?.also {
            it.contentValues?.let { encrypt(it) }
        }
        SQLiteCommand.CommandType.UPDATE -> (command as? UpdateSQLCommand)?.also {
            it.contentValues?.let { encrypt(it) }
        }

        SQLiteCommand.CommandType.INSERT_OR_UPDATE -> {
            (command as? InsertOrUpdateSQLCommand)?.also {
                it.contentValuesForInsert?.let { encrypt(it) }
            }
            (command as? InsertOrUpdateSQLCommand)?.also {
                it.contentValuesForUpdate?.let { encrypt(it) }
            }
        }
        else -> {
            // do nothing
        }
    }
}
