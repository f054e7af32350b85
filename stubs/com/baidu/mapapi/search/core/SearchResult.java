// Stand-in for the Baidu Map SDK's SearchResult, not the real SDK: written from this app's calls
// only. The outcome of a search: NO_ERROR with results, or RESULT_NOT_FOUND.
package com.baidu.mapapi.search.core;

public class SearchResult {

    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND
    }

    public ERRORNO error;

    protected SearchResult(ERRORNO error) {
        this.error = error;
    }
}
