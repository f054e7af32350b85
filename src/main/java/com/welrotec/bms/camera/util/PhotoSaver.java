package com.welrotec.bms.camera.util;

import android.graphics.Bitmap;

import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.util.BitmapUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps each photo taken in a row under its own name in the app folder, so a later shot does not
 * overwrite an earlier one.
 */
public class PhotoSaver {

    /**
     * Writes the photo as appDir/photo_yyyyMMdd_HHmmss_SSS.jpg. Returns the file, or null when it
     * could not be written.
     */
    public static File save(Bitmap photo) {
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return BitmapUtil.saveBitmap(photo, new File(AppConstants.appDir, "photo_" + name + ".jpg"));
    }
}
