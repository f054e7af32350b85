// Stand-in for the Baidu Map SDK's Projection, not the real SDK. The app does not call it; the
// stand-in map uses it to place overlays and taps, and a test can use it (from
// BaiduMap.getProjection()) to find where a marker is drawn before tapping the map there.
// Web Mercator: at zoom z the world is 256 * density * 2^z pixels wide.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public final class Projection {

    private static final double EARTH_RADIUS_M = 6378137.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(MapStatus status, int width, int height, float density) {
        this.worldSize = 256.0 * density * Math.pow(2.0, status.zoom);
        this.width = width;
        this.height = height;
        LatLng c = status.target;
        this.centerX = worldX(c.longitude);
        this.centerY = worldY(c.latitude);
    }

    int width() {
        return width;
    }

    public Point toScreenLocation(LatLng position) {
        PointF p = toScreen(position);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    PointF toScreen(LatLng position) {
        double x = worldX(position.longitude) - centerX + width / 2.0;
        double y = worldY(position.latitude) - centerY + height / 2.0;
        return new PointF((float) x, (float) y);
    }

    LatLng fromScreen(float x, float y) {
        double wx = centerX + x - width / 2.0;
        double wy = centerY + y - height / 2.0;
        double lon = wx / worldSize * 360.0 - 180.0;
        double n = Math.PI * (1.0 - 2.0 * wy / worldSize);
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        while (lon < -180.0) {
            lon += 360.0;
        }
        while (lon > 180.0) {
            lon -= 360.0;
        }
        return new LatLng(lat, lon);
    }

    /** Pixels that a length in metres takes at the given latitude. */
    float metersToPixels(double meters, double latitude) {
        double metersPerPixel = Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS_M / worldSize;
        return (float) (meters / metersPerPixel);
    }

    /** Screen x of the first vertical line of a grid fixed to the world, every step pixels. */
    float gridOffsetX(float step) {
        return (float) (((width / 2.0 - centerX) % step + step) % step);
    }

    float gridOffsetY(float step) {
        return (float) (((height / 2.0 - centerY) % step + step) % step);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize;
    }
}
