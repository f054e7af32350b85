// Stand-in for the Baidu Map SDK's MapPoi, not the real SDK: written from this app's calls only.
// The app only names the type (OnMapClickListener.onMapPoiClick); the stand-in map shows no
// map POIs, so it never makes one.
package com.baidu.mapapi.map;

public final class MapPoi {

    private MapPoi() {
    }
}
