// Stand-in for the Baidu Map SDK's InfoWindow, not the real SDK: written from this app's calls
// only. A panel shown above a map position (yOffset in pixels, negative is up). The stand-in map
// shows it as a child view, so its views can be found and clicked; a panel made from a
// BitmapDescriptor calls its OnInfoWindowClickListener when clicked.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick();
    }

    final View view;
    final BitmapDescriptor bitmap;
    final LatLng position;
    final int yOffset;
    final OnInfoWindowClickListener listener;

    public InfoWindow(View view, LatLng position, int yOffset) {
        this(view, null, position, yOffset, null);
    }

    public InfoWindow(BitmapDescriptor bitmap, LatLng position, int yOffset,
            OnInfoWindowClickListener listener) {
        this(null, bitmap, position, yOffset, listener);
    }

    private InfoWindow(View view, BitmapDescriptor bitmap, LatLng position, int yOffset,
            OnInfoWindowClickListener listener) {
        if (position == null) {
            throw new IllegalArgumentException("InfoWindow: position is null");
        }
        this.view = view;
        this.bitmap = bitmap;
        this.position = position;
        this.yOffset = yOffset;
        this.listener = listener;
    }
}
