// Stand-in for the Baidu Map SDK's PoiDetailResult, not the real SDK: written from this app's
// calls only. The app only names the type; the stand-in search makes no detail searches.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {

    private PoiDetailResult() {
        super(ERRORNO.RESULT_NOT_FOUND);
    }
}
