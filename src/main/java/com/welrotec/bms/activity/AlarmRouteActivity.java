/*
 * Shows one bike's alarm route: it reads the route passed in the launching Intent, embeds a map
 * centred on the last alarm site at zoom 17, marks each distinct site coordinate, and lists the
 * sites beside the bike's name and picture. The bike picture comes from a locally saved file when
 * the stored picture URL matches and that file has content; otherwise it is requested from the
 * network with tag 10025. onCreate must set alarmSites before initMap, because map setup and
 * marker placement both read that list. onDestroy releases both marker icons and then the map
 * view.
 */
package com.welrotec.bms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrotec.bms.R;
import com.welrotec.bms.adapter.AlarmRouteAdapter;
import com.welrotec.bms.model.AlarmBikeRouteInfo;
import com.welrotec.bms.model.AlarmSite;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.DisplayUtil;
import com.welrotec.bms.util.FileUtil;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AlarmRouteActivity extends BaseActivity implements View.OnClickListener {

    private TextureMapView mapView = null;
    private LinearLayout mapContainer = null;
    private BaiduMap baiduMap = null;
    private AlarmBikeRouteInfo routeInfo = null;
    private TextView bikeNumberView = null;

    private ListView routeListView = null;
    private AlarmRouteAdapter alarmAdapter = null;

    private ImageView bikeImage = null;

    private static final String TAG = AlarmRouteActivity.class.getSimpleName();
    /**
     * Both icons are built when the activity object is created and are recycled in onDestroy, so
     * they are not usable after that.
     */
    private BitmapDescriptor abnormalIcon = BitmapDescriptorFactory
            .fromResource(R.drawable.abnormal_map_icon);
    private BitmapDescriptor alarmIcon = BitmapDescriptorFactory
            .fromResource(R.drawable.alarm_map_icon);

    private ArrayList<AlarmSite> alarmSites = null;

    private ImageView backButton = null;

    /**
     * Marker positions that have already been drawn, keyed by coordinate; addMarker scans them to
     * skip duplicates.
     */
    private HashMap<LatLng, Marker> markers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_route);
        Intent intent = getIntent();
        // alarmSites is the same list object as routeInfo.alarmList, so the map and the adapter
        // read one list.
        routeInfo = (AlarmBikeRouteInfo) intent.getSerializableExtra("alarm_info");
        alarmSites = routeInfo.alarmList;
        markers.clear();
        initMap();
        init();
    }

    @Override
    protected void onDestroy() {
        if (abnormalIcon != null) {
            abnormalIcon.recycle();
            abnormalIcon = null;
        }

        if (alarmIcon != null) {
            alarmIcon.recycle();
            alarmIcon = null;
        }
        // mapView is only created in initMap, so this relies on onCreate having run initMap first.
        mapView.onDestroy();
        super.onDestroy();
    }

    private void initMap() {
        BaiduMapOptions mapOptions = new BaiduMapOptions();
        // These options turn off zoom controls and gestures, the scale bar, rotation and the
        // compass, so the map stays fixed at the status set below.
        mapOptions.zoomControlsEnabled(false);
        mapOptions.zoomGesturesEnabled(false);
        mapOptions.scaleControlEnabled(false);
        mapOptions.rotateGesturesEnabled(false);
        mapOptions.compassEnabled(false);
        mapView = new TextureMapView(AlarmRouteActivity.this, mapOptions);
        mapView.setVisibility(View.VISIBLE);

        mapContainer = (LinearLayout) findViewById(R.id.alarm_route_map_part);
        // Index 0 puts the map first in the container, with a height of two-fifths of the screen
        // in integer arithmetic, e.g. 1920 * 2 / 5 = 768 pixels.
        mapContainer.addView(mapView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.screenHeight * 2 / 5));

        baiduMap = mapView.getMap();

        // The last site is the centre, so alarmSites must hold at least one entry or get() throws.
        LatLng ll = new LatLng(alarmSites.get(alarmSites.size() - 1).lat,
                alarmSites.get(alarmSites.size() - 1).lon);

        MapStatus mMapStatus = new MapStatus.Builder().target(ll).zoom(17).build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        baiduMap.setMapStatus(mMapStatusUpdate);
        addAllMarkers();

        mapView.setLogoPosition(LogoPosition.logoPostionRightBottom);
    }

    private void addAllMarkers() {
        // Walking from last to first adds the last site before the others, so if an earlier site
        // has identical coordinates it is skipped and the last site keeps its abnormal icon.
        for (int i = alarmSites.size() - 1; i >= 0; i--) {
            addMarker(alarmSites.get(i), i);
        }
    }

    public void addMarker(AlarmSite site, int index) {
        if (site == null) {
            return;
        }

        double longitude = site.lon;
        double latitude = site.lat;
        LatLng markerLatLng = new LatLng(latitude, longitude);
        //判断Marker是否已添加
        if (markers != null) {
            Set<Map.Entry<LatLng, Marker>> markerSet = markers.entrySet();
            for (Map.Entry<LatLng, Marker> entry : markerSet) {
                LatLng position = entry.getKey();
                if (position != null) {
                    if (position.latitude == latitude && position.longitude ==
                            longitude) {
                        return;
                    }
                }
            }
        }

        BitmapDescriptor icon;
        // Only the last site in the list gets the abnormal icon; every other site gets the alarm
        // icon.
        if (index == alarmSites.size() - 1) {
            icon = abnormalIcon;
        } else {
            icon = alarmIcon;
        }
        // The z-index grows with the list position, e.g. index 0 gives 9 and index 4 gives 13, so
        // later sites draw above earlier ones.
        MarkerOptions markerOptions = new MarkerOptions().position(markerLatLng).icon(icon).zIndex
                (index + 9).draggable(false);
        //设置Marker出现动画：生长
        markerOptions.animateType(MarkerOptions.MarkerAnimateType.grow);
        Marker marker = (Marker) baiduMap.addOverlay(markerOptions);
        // The map key is the position reported by the added marker, which addMarker compares
        // against on later calls.
        markers.put(marker.getPosition(), marker);
    }

    @Override
    public void onResult(Object... params) {
        super.onResult(params);
        if (isFinishing()) {
            return;
        }

        if (ActivityHelper.cacheBikePicture(params, userManager)) {
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        routeListView = (ListView) findViewById(R.id.alarm_route_listview);
        bikeNumberView = (TextView) findViewById(R.id.bike_number_tv);
        backButton = (ImageView) findViewById(R.id.alarm_route_back_btn);
        backButton.setOnClickListener(this);
        bikeImage = (ImageView) findViewById(R.id.alarm_bike_img);
    }

    @Override
    protected void initData() {
        super.initData();
        // The adapter is only built when the route and its list exist.
        if (routeInfo != null && routeInfo.alarmList != null) {
            alarmAdapter = new AlarmRouteAdapter(context, routeInfo.alarmList);
        }

        routeListView.setAdapter(alarmAdapter);
        bikeNumberView.setText(routeInfo.bikename);
        // When the saved picture URL equals this bike's URL, the saved local file is used if it
        // has content; an IOException from the check is only logged and leaves the image unset.
        if (!TextUtils.isEmpty((routeInfo.bike_img))) {
            if (routeInfo.bike_img.equals(userManager.getString("bike_pic_url")) &&
                    !TextUtils.isEmpty
                            (userManager.getString("bike_pic_url"))) {
                File file = new File(userManager.getString("bike_pic_local_file_path"));
                try {
                    if (!FileUtil.hasContent(file)) {
                        ApiClient.loadImage(AlarmRouteActivity.this, 10025, routeInfo
                                .bike_img, bikeImage, resultCallback, true, true);
                    } else {
                        bikeImage.setImageBitmap(BitmapUtil.loadBitmap(file));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A different URL is stored before the download starts, so the next visit takes
                // the local-file branch above.
                userManager.putString("bike_pic_url", routeInfo
                        .bike_img);
                ApiClient.loadImage(AlarmRouteActivity.this, 10025,
                        routeInfo.bike_img, bikeImage, resultCallback, true, true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view with this listener, so it is the only case.
        switch (v.getId()) {
            case R.id.alarm_route_back_btn:
                finish();
        }
    }
}
