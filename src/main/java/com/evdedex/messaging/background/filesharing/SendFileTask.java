/*
 * Runs on a background thread to send one file message for a brand. run needs an open dialog of
 * the target and the brand's account, reads the whole content Uri into memory, keeps a local copy,
 * and records the consumer's message to get its event id. upload then PUTs the bytes to the
 * brand's swift domain under a random name; on success it stores the returned relativePath, marks
 * the file COMPLETED and calls publish. publish sends a ContentEvent over the account's socket
 * and, when it succeeds, records the sequence the server gave the message.
 */
package com.evdedex.messaging.background.filesharing;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.network.http.HttpHandler;
import com.evdedex.infra.network.http.body.ByteArrayBody;
import com.evdedex.infra.network.http.request.HttpPutRequest;
import com.evdedex.infra.otel.LPTraceType;
import com.evdedex.infra.utils.DocumentUtils;
import com.evdedex.infra.utils.ImageUtils;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.controller.connection.ConnectionParamsCache;
import com.evdedex.messaging.model.AmsAccount;
import com.evdedex.messaging.model.Dialog;
import com.evdedex.messaging.network.socket.requests.PublishEventRequest;
import com.evdedex.messaging.utils.FileSharingUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

/**
 * Sends a file message: keeps the file locally, records the consumer's message and its file row,
 * uploads the bytes to the brand's file server (swift) and publishes the message with the file's
 * path and the caption to the brand's open dialog.
 */
public class SendFileTask implements Runnable {

    private static final String TAG = "SendFileTask";
    /**
     * Filled in order with the swift domain, the brand id and the generated file name.
     */
    private static final String UPLOAD_URL = "https://%s/api/account/%s/files/%s";
    /**
     * Sent as the event's contentType in publish.
     */
    public static final String CONTENT_TYPE_FILE = "hosted/file";

    private final Messaging mMessaging;
    private final FileSharingType mType;
    private final String mBrandId;
    private final String mTargetId;
    private final String mUri;
    private final String mCaption;
    private final boolean mFromCamera;

    public SendFileTask(Messaging messaging, FileSharingType type, String brandId, String targetId, String uri, String caption, boolean fromCamera) {
        mMessaging = messaging;
        mType = type;
        mBrandId = brandId;
        mTargetId = targetId;
        mUri = uri;
        mCaption = caption;
        mFromCamera = fromCamera;
    }

    @Override
    public void run() {
        Context context = mMessaging.getApplicationContext();
        Uri uri = Uri.parse(mUri);
        // Open dialogs are looked up by the target id while the account is looked up by the brand
        // id; only the first open dialog is used below.
        List<Dialog> dialogs = mMessaging.amsDialogs.getOpenDialogs(mTargetId);
        AmsAccount account = mMessaging.mAccountsController.getAccount(mBrandId);
        // With no open dialog or no account for the brand yet, nothing is recorded locally and the
        // file is dropped after a log line.
        if (dialogs.isEmpty() || account == null) {
            LPLog.INSTANCE.e(TAG, ErrorCode.ERR_00000001, "No open dialog of " + mTargetId + " to send the file to");
            return;
        }
        byte[] bytes;
        try {
            // The whole file is held in memory; the same bytes feed the local save and the upload.
            bytes = read(context, uri);
        } catch (IOException e) {
            LPLog.INSTANCE.e(TAG, ErrorCode.ERR_00000001, "Can't read " + mUri, e);
            return;
        }
        String localPath;
        // Documents are saved with their original bytes; gallery images are written as a new
        // full-size file with the type's extension, e.g. "jpg" for IMAGE.
        if (FileSharingUtils.isDocumentType(mType)) {
            localPath = DocumentUtils.saveOriginalDocument(uri, context, mBrandId, bytes);
        } else if (mFromCamera) {
            localPath = ImageUtils.getImagePath(context, uri); // the camera wrote it to the SDK's folder already
        } else {
            localPath = ImageUtils.saveBitmapToDisk(context, bytes, mBrandId, ImageUtils.ImageFolderType.FULL, mType.getExtension());
        }
        final Dialog dialog = dialogs.get(0);
        // The message is recorded before the upload, so it exists locally even when the upload or
        // publish fails; the returned event id ties the later status updates to it.
        final String eventId = mMessaging.amsDialogs.addConsumerFileMessage(dialog, mMessaging.amsUsers.getConsumerId(mBrandId),
                mCaption, mType.name(), localPath);
        upload(account, dialog, eventId, bytes);
    }

    private void upload(final AmsAccount account, final Dialog dialog, final String eventId, byte[] bytes) {
        // The upload host is the swift domain from the account's cached connection params.
        String swift = account.getConnectionParamsCache().getServiceDomain(ConnectionParamsCache.CSDS_SWIFT_DOMAIN_KEY);
        // A random UUID name with the type's extension, e.g. "<uuid>.pdf" for PDF, so two uploads
        // of the same file get distinct names.
        String name = UUID.randomUUID() + "." + mType.getExtension();
        // MimeTypeMap can know no type for an extension; the body then goes as
        // application/octet-stream.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mType.getExtension());
        HttpPutRequest request = new HttpPutRequest(String.format(UPLOAD_URL, swift, mBrandId, name), LPTraceType.HTTP_REQUEST);
        request.setBody(new ByteArrayBody(bytes, mimeType == null ? "application/octet-stream" : mimeType));
        // Authorizes with the LP token of the brand's active consumer, and pins the connection to
        // the pin halves of the host's "domain;pin" entries.
        request.addHeader("Authorization", "Bearer " + mMessaging.mAccountsController.getToken(mBrandId));
        request.setCertificatePinningKeys(mMessaging.mAccountsController.getCertificatePinningKeys(mBrandId));
        request.setCallback(new ICallback<String, Exception>() {
            @Override
            public void onSuccess(String value) {
                try {
                    // The reply must be JSON with a relativePath string; a missing key or bad JSON
                    // throws JSONException, which goes to onError and marks the file FAILED.
                    String relativePath = new JSONObject(value).getString("relativePath");
                    // COMPLETED is stored before publish; a JSONException from building the event
                    // in publish also lands in onError and turns the status to FAILED.
                    mMessaging.amsDialogs.setFileLoadStatus(eventId, FilesTable.LoadStatus.COMPLETED, relativePath);
                    publish(account, dialog, eventId, relativePath);
                } catch (JSONException e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception error) {
                LPLog.INSTANCE.e(TAG, ErrorCode.ERR_00000001, "Upload failed", error);
                mMessaging.amsDialogs.setFileLoadStatus(eventId, FilesTable.LoadStatus.FAILED, null);
            }
        });
        HttpHandler.execute(request);
    }

    private void publish(AmsAccount account, final Dialog dialog, final String eventId, String relativePath) throws JSONException {
        // The event carries the caption as its message, plus the uploaded file's relativePath and
        // the type's name, e.g. "PDF".
        JSONObject event = new JSONObject()
                .put("type", "ContentEvent")
                .put("contentType", CONTENT_TYPE_FILE)
                .put("message", mCaption)
                .put("file", new JSONObject().put("relativePath", relativePath).put("fileType", mType.name()));
        // Sent on the brand's socket to the dialog and its conversation.
        account.getSocketManager().send(new PublishEventRequest(dialog.getDialogId(), dialog.getConversationId(), event,
                new ICallback<Integer, Exception>() {
                    @Override
                    public void onSuccess(Integer sequence) {
                        // Ties the local event id to the dialog and the sequence number the server
                        // gave the message.
                        mMessaging.amsDialogs.onMessagePublished(eventId, dialog.getDialogId(), sequence);
                    }

                    @Override
                    public void onError(Exception error) {
                        // A failed publish is only logged; the file stays COMPLETED and the
                        // message is not sent again here.
                        LPLog.INSTANCE.e(TAG, ErrorCode.ERR_00000001, "Publish failed", error);
                    }
                }));
    }

    private static byte[] read(Context context, Uri uri) throws IOException {
        // try-with-resources closes the stream even when reading fails; a null stream becomes an
        // IOException so run's one catch handles both cases.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("no stream for " + uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1, so a 20000-byte file takes reads of
            // 8192, 8192 and 3616 bytes.
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
