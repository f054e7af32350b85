// Stand-in for the Baidu Map SDK's Marker, not the real SDK: written from this app's calls only.
// An icon at a position, drawn with its bottom centre on the position; a tap on it calls the
// map's OnMarkerClickListener.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

    private final LatLng position;
    private final BitmapDescriptor icon;

    Marker(LatLng position, BitmapDescriptor icon, int zIndex) {
        super(zIndex);
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Where the icon is drawn, in map view pixels. */
    RectF bounds(Projection projection) {
        Bitmap b = icon.getBitmap();
        PointF p = projection.toScreen(position);
        float w = b.getWidth();
        float h = b.getHeight();
        return new RectF(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
    }

    @Override
    void draw(Canvas canvas, Projection projection, Paint paint) {
        Bitmap b = icon.getBitmap();
        if (b.isRecycled()) {
            return;
        }
        RectF r = bounds(projection);
        canvas.drawBitmap(b, r.left, r.top, paint);
    }
}
