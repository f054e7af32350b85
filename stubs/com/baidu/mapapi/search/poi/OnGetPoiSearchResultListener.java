// Stand-in for the Baidu Map SDK's OnGetPoiSearchResultListener, not the real SDK: written from
// this app's calls only.
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {
    void onGetPoiResult(PoiResult result);

    void onGetPoiDetailResult(PoiDetailResult result);
}
