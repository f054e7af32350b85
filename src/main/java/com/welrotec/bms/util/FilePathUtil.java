package com.welrotec.bms.util;

import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * 图片路径: turns picked images and stored names into local file paths.
 */
public class FilePathUtil {

    /** The local path of the image a gallery pick returned, or null when there is none. */
    public static String getPathFromIntent(Intent data, Context context) {
        if (data == null || data.getData() == null) {
            return null;
        }
        return FileUtil.getPathFromUri(context, data.getData());
    }

    /**
     * The absolute path of a file, e.g. "temp.jpg" read against the working folder. The result
     * serves both as a File path and, through Uri.parse, as a uri whose path is the file's.
     */
    public static String getAbsolutePath(String path) {
        return new File(path).getAbsolutePath();
    }
}
