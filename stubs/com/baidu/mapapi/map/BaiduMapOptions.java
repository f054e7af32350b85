// Stand-in for the Baidu Map SDK's BaiduMapOptions, not the real SDK: written from this app's
// calls only. Kept settings; the stand-in map pans and taps, and has no zoom gestures or
// controls of its own, so the flags only record what was asked.
package com.baidu.mapapi.map;

import android.graphics.Point;

public final class BaiduMapOptions {

    boolean zoomControlsEnabled = true;
    Point zoomControlsPosition;
    boolean zoomGesturesEnabled = true;
    boolean overlookingGesturesEnabled = true;
    boolean rotateGesturesEnabled = true;
    boolean scaleControlEnabled = true;
    boolean compassEnabled = true;

    public BaiduMapOptions() {
    }

    public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        return this;
    }

    public BaiduMapOptions zoomControlsPosition(Point position) {
        zoomControlsPosition = position;
        return this;
    }

    public BaiduMapOptions zoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
        return this;
    }

    public BaiduMapOptions overlookingGesturesEnabled(boolean enabled) {
        overlookingGesturesEnabled = enabled;
        return this;
    }

    public BaiduMapOptions rotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
        return this;
    }

    public BaiduMapOptions scaleControlEnabled(boolean enabled) {
        scaleControlEnabled = enabled;
        return this;
    }

    public BaiduMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }
}
