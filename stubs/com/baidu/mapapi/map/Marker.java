// Stand-in for the Baidu Map SDK's Marker, not the real SDK: written from this app's calls only.
// An icon at a position, drawn with its bottom centre on the position; a tap on it calls the
// map's OnMarkerClickListener.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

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

    /** Whether view pixel (x, y) is on the icon, drawn with its bottom centre on the position. */
    boolean covers(Projection projection, float x, float y) {
        Bitmap b = icon.getBitmap();
        PointF p = projection.toScreen(position);
        float halfWidth = b.getWidth() / 2f;
        return x >= p.x - halfWidth && x <= p.x + halfWidth && y >= p.y - b.getHeight() && y <= p.y;
    }

    @Override
    void draw(Canvas canvas, Projection projection, Paint paint) {
        Bitmap b = icon.getBitmap();
        if (b.isRecycled()) {
            return;
        }
        PointF p = projection.toScreen(position);
        float left = p.x - b.getWidth() / 2f;
        // An icon wholly beside the view shows nothing and is not drawn.
        if (left + b.getWidth() < 0 || left > projection.width()) {
            return;
        }
        canvas.drawBitmap(b, left, p.y - b.getHeight(), paint);
    }
}
