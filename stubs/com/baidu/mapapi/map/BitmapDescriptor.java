// Stand-in for the Baidu Map SDK's BitmapDescriptor, not the real SDK: written from this app's
// calls only. An image for markers and info windows: a drawable resource (decoded when first
// needed, with the resources of the first map view made) or a picture of a view.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public final class BitmapDescriptor {

    private final int resourceId;
    private final View sourceView;
    private Bitmap bitmap;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
        this.sourceView = null;
    }

    BitmapDescriptor(View sourceView, Bitmap bitmap) {
        this.resourceId = 0;
        this.sourceView = sourceView;
        this.bitmap = bitmap;
    }

    public synchronized Bitmap getBitmap() {
        if (bitmap == null) {
            Context context = MapSurface.appContext;
            if (context != null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            }
            if (bitmap == null) {
                bitmap = placeholder();
            }
        }
        return bitmap;
    }

    public synchronized void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** The view this picture was taken of, or null for a resource image. */
    View sourceView() {
        return sourceView;
    }

    /** A 24 x 36 pin drawn when no resources are at hand (no map view made yet). */
    private static Bitmap placeholder() {
        Bitmap b = Bitmap.createBitmap(24, 36, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(0xE0, 0x40, 0x30));
        c.drawCircle(12, 12, 11, p);
        c.drawRect(10, 12, 14, 36, p);
        return b;
    }
}
