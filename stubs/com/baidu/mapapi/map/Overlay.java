// Stand-in for the Baidu Map SDK's Overlay, not the real SDK: written from this app's calls only.
// Something drawn on the map (a marker, a line, a circle), kept by its BaiduMap until removed.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Overlay {

    final int zIndex;
    BaiduMap map;

    Overlay(int zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }

    abstract void draw(Canvas canvas, Projection projection, Paint paint);
}
