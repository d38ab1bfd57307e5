package com.evdedex.infra.utils;

import android.content.Context;

import com.evdedex.infra.log.LPMobileLog;

import java.io.File;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * The file fileName in the folder relativeDir under the app's files folder, which is created
     * when missing. Null when the folder can't be created.
     */
    public static File getFilePath(Context context, String relativeDir, String fileName) {
        File dir = new File(context.getFilesDir(), relativeDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LPMobileLog.e(TAG, "getFilePath: can't create folder " + dir.getAbsolutePath());
            return null;
        }
        return new File(dir, fileName);
    }
}
