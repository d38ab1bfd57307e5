/*
 * Works out a file's sharing type from its uri, and tells whether a type is one of the four
 * document types.
 */
package com.evdedex.messaging.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.evdedex.infra.utils.DocumentUtils;
import com.evdedex.messaging.background.filesharing.FileSharingType;

public class FileSharingUtils {

    /**
     * The kind of the file at the uri, from its name's extension, else from its MIME type.
     */
    public static FileSharingType getFileSharingTypeFromUri(String uri, Context context) {
        Uri fileUri = Uri.parse(uri);
        String name = DocumentUtils.getDocumentName(fileUri, context);
        // The extension is the text after the last dot, so "report.final.pdf" gives "pdf". A null
        // name, or one without a dot, falls back to the extension that MimeTypeMap gives for the
        // resolver's MIME type.
        String extension = name == null || !name.contains(".") ? null : name.substring(name.lastIndexOf('.') + 1);
        if (extension == null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(fileUri));
        }
        return FileSharingType.getFileTypeFromExtension(extension);
    }

    public static boolean isDocumentType(FileSharingType type) {
        // PDF, DOCX, XLSX and PPTX count as documents; any other type, null included, does not.
        return type == FileSharingType.PDF || type == FileSharingType.DOCX || type == FileSharingType.XLSX || type == FileSharingType.PPTX;
    }
}
