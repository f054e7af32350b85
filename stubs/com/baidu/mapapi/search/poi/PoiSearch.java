// Stand-in for the Baidu Map SDK's PoiSearch, not the real SDK: written from this app's calls
// only. A nearby search over a small list of places around the stand-in's default rider position
// (31.2685,120.7312): places whose name or address contains the keyword (ignoring case), within
// the radius of the location, nearest first, one page of pageCapacity places. Pages are counted
// from 1 here, as the app asks for page 1 first (0 is also the first page). The result goes to
// the listener on the main looper after the call.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PoiSearch {

    /** name, address, latitude, longitude */
    private static final Object[][] PLACES = {
        {"Dushu Lake University Library", "1 Ren'ai Road, Dushu Lake University", 31.2672, 120.7330},
        {"Dushu Lake University North Gate", "Ren'ai Road, Dushu Lake University", 31.2687, 120.7314},
        {"Dormitory 3 Canteen", "3 Ren'ai Road, Dushu Lake University", 31.2700, 120.7295},
        {"Jinji Lake College Main Gate", "99 Xinghu Street", 31.2760, 120.7418},
        {"Jinji Lake College Sports Hall", "99 Xinghu Street", 31.2772, 120.7435},
        {"Neighbourhood Centre", "288 Qiyue Street", 31.2612, 120.7402},
        {"Wenxing Square", "12 Wenxing Road", 31.2755, 120.7389},
        {"Science Park Metro Station", "Xinghu Street", 31.2587, 120.7220},
        {"Guanqian Street", "Guanqian Street, Gusu District", 31.3113, 120.6215},
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** Releases the search: its listener is dropped and no later result is delivered. */
    public void destroy() {
        listener = null;
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        if (option == null || option.location == null || option.keyword == null) {
            return false;
        }
        final PoiResult result = search(option);
        handler.post(() -> {
            if (listener != null) {
                listener.onGetPoiResult(result);
            }
        });
        return true;
    }

    private static PoiResult search(PoiNearbySearchOption option) {
        final LatLng from = option.location;
        String keyword = option.keyword.trim().toLowerCase(Locale.ROOT);
        List<PoiInfo> hits = new ArrayList<>();
        if (!keyword.isEmpty()) {
            for (Object[] place : PLACES) {
                String name = (String) place[0];
                String address = (String) place[1];
                LatLng at = new LatLng((Double) place[2], (Double) place[3]);
                boolean matches = name.toLowerCase(Locale.ROOT).contains(keyword)
                        || address.toLowerCase(Locale.ROOT).contains(keyword);
                if (matches && distance(from, at) <= option.radius) {
                    PoiInfo info = new PoiInfo();
                    info.name = name;
                    info.address = address;
                    info.location = at;
                    hits.add(info);
                }
            }
        }
        Collections.sort(hits, Comparator.comparingDouble(p -> distance(from, p.location)));
        int capacity = Math.max(1, option.pageCapacity);
        int first = Math.max(0, option.pageNum - 1) * capacity;
        List<PoiInfo> page = first < hits.size()
                ? new ArrayList<>(hits.subList(first, Math.min(hits.size(), first + capacity)))
                : new ArrayList<>();
        return new PoiResult(page.isEmpty() ? SearchResult.ERRORNO.RESULT_NOT_FOUND
                : SearchResult.ERRORNO.NO_ERROR, page);
    }

    /** Great-circle distance in metres. */
    private static double distance(LatLng a, LatLng b) {
        double p1 = Math.toRadians(a.latitude);
        double p2 = Math.toRadians(b.latitude);
        double dp = p2 - p1;
        double dl = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(Math.min(1, h)));
    }
}
