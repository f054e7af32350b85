package com.welrotec.bms.camera.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Turns a photo taken in the camera's sensor orientation upright.
 */
public class BitmapRotator {

    /**
     * Returns a copy of the bitmap rotated clockwise by the given degrees and recycles the source.
     * A rotation of 0 (or a full turn) returns the source itself.
     */
    public static Bitmap rotate(Bitmap source, float degrees) {
        if (degrees % 360 == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (rotated != source) {
            source.recycle();
        }
        return rotated;
    }
}
