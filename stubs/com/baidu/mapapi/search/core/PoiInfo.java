// Stand-in for the Baidu Map SDK's PoiInfo, not the real SDK: written from this app's calls only.
// One place found by a POI search.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

    public String name;
    public String address;
    public LatLng location;

    @Override
    public String toString() {
        return "PoiInfo{" + name + ", " + address + ", " + location + "}";
    }
}
