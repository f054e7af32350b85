package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** Test access to the stand-in map on a screen: the markers it holds, and taps as a finger makes them. */
public final class MapProbe {
    private MapProbe() {
    }

    /** The map view a screen added to the given container. */
    public static MapView mapIn(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof MapView) {
                return (MapView) container.getChildAt(i);
            }
        }
        throw new AssertionError("no map view");
    }

    /** Positions of the markers on the map. */
    public static List<LatLng> markers(MapView view) {
        List<LatLng> at = new ArrayList<>();
        for (Overlay o : view.getMap().overlaysInDrawingOrder()) {
            if (o instanceof Marker) {
                at.add(((Marker) o).getPosition());
            }
        }
        return at;
    }

    /** A finger tap just above the point (where a marker's pin is drawn). */
    public static void tap(MapView view, LatLng at) {
        Point p = view.getMap().getProjection().toScreenLocation(at);
        touch(view, MotionEvent.ACTION_DOWN, p.x, p.y - 4);
        touch(view, MotionEvent.ACTION_UP, p.x, p.y - 4);
    }

    /** A finger drag across the map by (dx, dy) pixels. */
    public static void drag(View view, float dx, float dy) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
