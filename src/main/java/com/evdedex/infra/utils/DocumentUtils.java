package com.evdedex.infra.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.evdedex.infra.log.LPMobileLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * <h1>DocumentUtils</h1>
 * Class that helps with Documents
 */
public class DocumentUtils {

    private static final String DOCUMENTS_FOLDER = "documents/";
    private static final String TAG = "DocumentUtils";

    private static final List<String> knownExtensions = Arrays.asList(new String[]{"pdf", "docx", "pptx", "xlsx"});

    /**
     * Calculate document size
     * @param uri document Uri
     * @param context Context
     * @return size in bytes (returns 0 in case something went wrong)
     */
    public static int getDocumentSize(Uri uri, Context context) {

        int size = 0;

        boolean fromLocalStorage = true;
        String fileScheme = uri.getScheme();
        // Any scheme other than content, including a missing scheme, is treated as a local file
        // path.
        if (ContentResolver.SCHEME_CONTENT.equals(fileScheme)) {
            fromLocalStorage = false;
        }

        if (fromLocalStorage) {
            try {
                File file = new File(uri.getPath());
                // File.length returns 0 for a missing file, so a bad path also yields 0. The value
                // is cast to int.
                size = (int) file.length();
                LPMobileLog.d(TAG, "File size: " + size);
            } catch (Exception e) {
                LPMobileLog.e(TAG, "Failed to calculate file size", e);
            }
        } else {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // If the provider has no SIZE column, the index is -1 and the next call
                    // throws. The catch below then leaves size at 0.
                    int fileSizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    // Providers may report an unknown size as null, and then the result stays 0. A
                    // value outside int range makes parseInt throw, which also gives 0.
                    if (!cursor.isNull(fileSizeIndex)) {
                        String fileSize = cursor.getString(fileSizeIndex);
                        size = Integer.parseInt(fileSize);
                    }
                }
            } catch (Exception e) {
                LPMobileLog.e(TAG, "Failed to get document size", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return size;
    }

    /**
     * Get document name from Uri
     *
     * @param uri     document Uri
     * @param context Context
     * @return Document name
     */
    public static String getDocumentName(Uri uri, Context context) {
        boolean fromLocalStorage = true;
        String fileScheme = uri.getScheme();
        String result = null;

        if (ContentResolver.SCHEME_CONTENT.equals(fileScheme)) {
            fromLocalStorage = false;
        }

        if (fromLocalStorage) {
            try {
                File file = new File(uri.getPath());
                result = file.getName();
            } catch (Exception e) {
                LPMobileLog.e(TAG, "Failed to retrieve file name", e);

            }
        } else {
            // This branch has no catch, so query errors reach the caller. The cursor is still
            // closed in every case.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Stays null when the provider returns no rows.
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    LPMobileLog.i(TAG, "File Name: " + result);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }


    /**
     * Saves the original document file to Disk
     *
     * @param documentUri       document URI
     * @param context           Context
     * @param brandId           Brand ID
     * @param documentByteArray document bytes
     * @return file path to the saved file
     */
    public static String saveOriginalDocument(Uri documentUri, Context context, String brandId, byte[] documentByteArray) {

        // The name is only used to pick an extension, and may be null. The file itself gets a
        // random UUID name, so repeated saves never overwrite each other.
        String documentName = getDocumentName(documentUri, context);

        String fileName = UUID.randomUUID().toString();
        String fileExtension = getDocumentExtension(documentUri, context, documentName);

        // A null extension saves the file with no suffix at all.
        if (fileExtension != null) {
            fileName += "." + fileExtension;
        }

        LPMobileLog.d(TAG, "new file name: " + fileName);
        return saveDocumentToDisk(context, fileName, brandId, documentByteArray);
    }

    /**
     * Retrieve document extension
     * This method will firstly try to pull the extension out from document name
     * If the extension is not a known one, will use context content resolver
     *
     * @param documentUri  document Uri
     * @param context      Context
     * @param documentName document name
     * @return document extension
     */
    private static String getDocumentExtension(Uri documentUri, Context context, String documentName) {
        String fileExtension;
        // Splits on literal dots and keeps the last part. "a.b.PDF" gives "PDF", which is kept in
        // its original case. A name without a dot gives the whole name, which is not a known
        // extension, so the MIME lookup is used. An empty or missing name gives "" and returns
        // null.
        String[] splittedDocumentName = (documentName == null ? "" : documentName).split("\\.");
        fileExtension = splittedDocumentName[splittedDocumentName.length - 1];
        if (!TextUtils.isEmpty(fileExtension) && knownExtensions.contains(fileExtension.toLowerCase())) {
            return fileExtension;

        } else if (!TextUtils.isEmpty(fileExtension)) {
            // Unknown extensions are replaced with the one mapped from the provider's MIME type,
            // for example text/plain gives "txt". Either lookup may return null.
            String mimeType = context.getContentResolver().getType(documentUri);
            fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

            return fileExtension;

        }
        return null;
    }

    /**
     * Save document bytes to Disk
     * @param context Context
     * @param fileName file name - this is the full name with extension
     * @param brandId brand ID
     * @param documentByteArray document bytes
     * @return file path to the saved file
     */
    private static String saveDocumentToDisk(Context context, String fileName, String brandId, byte[] documentByteArray) {
        // Saves under "/documents/<brandId>" with the given file name.
        String relativePath = File.separator + DOCUMENTS_FOLDER + brandId;
        File filePath = FileUtils.getFilePath(context, relativePath, fileName);

        if (filePath == null) {
            return null;
        }
        return saveDocumentToDisk(documentByteArray, filePath);
    }

    /**
     * Takes document bytes and saves the file to disk. Returns path to the saved file
     * @param documentByteArray document bytes
     * @param filePath          The filePath to save the file to.
     * @return path to the saved file
     */
    private static String saveDocumentToDisk(byte[] documentByteArray, File filePath) {
        LPMobileLog.d(TAG, "saveDocumentToDisk: filePath: " + filePath.getAbsolutePath());
        FileOutputStream fos = null;
        try {
            // Overwrites any existing file at this path.
            fos = new FileOutputStream(filePath);
            fos.write(documentByteArray);
        } catch (FileNotFoundException e) {
            LPMobileLog.e(TAG, "saveDocumentToDisk: File not found", e);
            return null;
        } catch (IOException e) {
            LPMobileLog.e(TAG, "saveDocumentToDisk: IOException", e);
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                LPMobileLog.e(TAG, "saveDocumentToDisk: error closing file", e);
                return null;
            }
        }

        // Returns path to the saved file
        LPMobileLog.d(TAG, "saveDocumentToDisk: file absolute path: " + filePath.getAbsolutePath());
        return filePath.getAbsolutePath();
    }
}
