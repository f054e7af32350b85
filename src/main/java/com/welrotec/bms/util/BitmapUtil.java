package com.welrotec.bms.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片的读取与保存.
 */
public class BitmapUtil {

    private static final String TAG = BitmapUtil.class.getSimpleName();
    /** Longest side a decoded picture keeps; bigger files are sampled down by powers of two. */
    private static final int MAX_SIDE = 2048;
    private static final int SAVE_QUALITY = 90;

    /**
     * Decodes a picture file for display, sampled down to at most MAX_SIDE pixels a side and
     * turned upright by its EXIF orientation. Returns null when the file is missing or not a
     * picture.
     */
    public static Bitmap loadBitmap(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return null;
        }
        int degrees = exifRotation(file);
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Writes the bitmap over the file as a JPEG (PNG for a .png name) at quality 90. */
    public static File saveBitmap(Bitmap bitmap, File file) {
        return compressBitmapToFile(bitmap, file, SAVE_QUALITY);
    }

    /**
     * Writes the bitmap over the file, creating its folder, as a JPEG (PNG for a .png name) at the
     * given quality (0-100). Returns the file, or null when nothing could be written.
     */
    public static File compressBitmapToFile(Bitmap bitmap, File file, int quality) {
        if (bitmap == null || file == null) {
            return null;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(format, quality, out)) {
                Logger.warn(TAG, "could not encode bitmap to " + file);
                return null;
            }
            out.flush();
            return file;
        } catch (IOException e) {
            Logger.warn(TAG, "could not write " + file + ": " + e.getMessage());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.warn(TAG, "could not close " + file + ": " + e.getMessage());
                }
            }
        }
    }

    private static int exifRotation(File file) {
        try {
            int orientation = new ExifInterface(file.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
