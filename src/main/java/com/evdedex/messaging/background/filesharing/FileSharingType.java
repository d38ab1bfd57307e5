package com.evdedex.messaging.background.filesharing;

/**
 * The kinds of file a consumer can send, with their file extension.
 */
public enum FileSharingType {
    IMAGE("jpg"), PDF("pdf"), DOCX("docx"), XLSX("xlsx"), PPTX("pptx");

    private final String mExtension;

    FileSharingType(String extension) {
        mExtension = extension;
    }

    public String getExtension() {
        return mExtension;
    }

    /**
     * The kind of a file by its extension (any case); images for any other extension.
     */
    public static FileSharingType getFileTypeFromExtension(String extension) {
        for (FileSharingType type : values()) {
            if (type.mExtension.equalsIgnoreCase(extension)) {
                return type;
            }
        }
        return IMAGE;
    }
}
