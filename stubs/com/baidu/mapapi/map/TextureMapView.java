// Stand-in for the Baidu Map SDK's TextureMapView, not the real SDK: written from this app's calls
// only. The same plain map view as MapView (see MapSurface).
package com.baidu.mapapi.map;

import android.content.Context;

public final class TextureMapView extends MapSurface {

    public TextureMapView(Context context, BaiduMapOptions options) {
        super(context, options);
    }

    public void onDestroy() {
        destroyMap();
    }
}
