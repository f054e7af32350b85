// Stand-in for the Baidu Map SDK's PolylineOptions, not the real SDK: written from this app's
// calls only. A line through two or more points (width in pixels, ARGB colour).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {

    private List<LatLng> points;
    private int color = 0xFF000000;
    private int width = 5;

    public PolylineOptions() {
    }

    public PolylineOptions points(List<LatLng> points) {
        this.points = points;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    @Override
    Overlay newOverlay() {
        // Too few points or none are rejected only here, when the map adds the line, unlike the
        // SDK, whose points() throws as soon as it is given them.
        if (points == null || points.size() < 2) {
            throw new IllegalArgumentException("PolylineOptions: a line needs at least two points");
        }
        return new Line(new ArrayList<>(points), color, width);
    }

    private static final class Line extends Overlay {
        private final List<LatLng> points;
        private final int color;
        private final int width;

        Line(List<LatLng> points, int color, int width) {
            super(0);
            this.points = points;
            this.color = color;
            this.width = width;
        }

        @Override
        void draw(Canvas canvas, Projection projection, Paint paint) {
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                PointF p = projection.toScreen(points.get(i));
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setColor(color);
            canvas.drawPath(path, paint);
        }
    }
}
