// Stand-in for the Baidu Map SDK's MapView, not the real SDK: written from this app's calls only.
// A plain view (see MapSurface) holding a BaiduMap; the lifecycle calls only stop the map's
// pending callbacks on destroy.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;

public final class MapView extends MapSurface {

    private Point scaleControlPosition;

    public MapView(Context context, BaiduMapOptions options) {
        super(context, options);
    }

    public void setScaleControlPosition(Point position) {
        scaleControlPosition = position;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyMap();
    }
}
