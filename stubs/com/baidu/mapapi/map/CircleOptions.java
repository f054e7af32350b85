// Stand-in for the Baidu Map SDK's CircleOptions, not the real SDK: written from this app's calls
// only. A circle around a centre, radius in metres, with a fill colour and an outline.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {

    private LatLng center;
    private int radius;
    private Stroke stroke;
    private int fillColor = 0xFF000000;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(int radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions stroke(Stroke stroke) {
        this.stroke = stroke;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    @Override
    Overlay newOverlay() {
        if (center == null) {
            throw new IllegalArgumentException("CircleOptions: a circle needs a centre");
        }
        return new Circle(center, radius, stroke, fillColor);
    }

    private static final class Circle extends Overlay {
        private final LatLng center;
        private final int radius;
        private final Stroke stroke;
        private final int fillColor;

        Circle(LatLng center, int radius, Stroke stroke, int fillColor) {
            super(0);
            this.center = center;
            this.radius = radius;
            this.stroke = stroke;
            this.fillColor = fillColor;
        }

        /**
         * In this stub the circle is drawn on the map view's Canvas: a fill, then an outline if a
         * stroke is set. The real SDK draws circles in its native map engine.
         */
        @Override
        void draw(Canvas canvas, Projection projection, Paint paint) {
            PointF p = projection.toScreen(center);
            float r = projection.metersToPixels(radius, center.latitude);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawCircle(p.x, p.y, r, paint);
            if (stroke != null) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke.width);
                paint.setColor(stroke.color);
                canvas.drawCircle(p.x, p.y, r, paint);
            }
        }
    }
}
