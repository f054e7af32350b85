// Stand-in for the Baidu Map SDK's OverlayOptions, not the real SDK: written from this app's
// calls only. The description of something to draw on the map; BaiduMap.addOverlay turns it
// into an Overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    OverlayOptions() {
    }

    abstract Overlay newOverlay();
}
