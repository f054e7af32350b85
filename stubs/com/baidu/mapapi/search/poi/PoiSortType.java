// Stand-in for the Baidu Map SDK's PoiSortType, not the real SDK: written from this app's calls
// only.
package com.baidu.mapapi.search.poi;

public enum PoiSortType {
    distance_from_near_to_far
}
