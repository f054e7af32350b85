/*
 * Runs the main map screen: a Baidu map showing school, bike-site and Bluetooth-bike markers, a
 * side drawer of account menus, and the entry points for renting, locking and reporting problems.
 * Location fixes arrive every 5 seconds in LocationReceiver, and finished map moves go through
 * onZoomChanged; both pick which marker layer to refetch by comparing the new centre with
 * lastLatLng and the zoom with lastZoom. Every server call goes through ApiClient with a numeric
 * request code, and onResult dispatches on that code, so one action often chains several calls,
 * e.g. rent button → 10033 → 10053 → deposit checks → scan. The marker lists are paired by index
 * with the data lists they were built from, and outTradeNo, payStatus and paymentChecked carry an
 * unfinished trade from the server reply to the next location fix.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.BluetoothUtil;
import com.welrotec.bms.util.DisplayUtil;
import com.welrotec.bms.util.FileUtil;
import com.welrotec.bms.util.GeoUtils;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.NetworkUtils;
import com.welrotec.bms.util.PermissionUtils;
import com.welrotec.bms.util.ProgressUtils;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.model.AlarmBikeRouteInfo;
import com.welrotec.bms.model.AlarmSite;
import com.welrotec.bms.model.AuthenticationStatus;
import com.welrotec.bms.model.BikeSite;
import com.welrotec.bms.model.BleBike;
import com.welrotec.bms.model.BoundBikeInfo;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.model.RentInfo;
import com.welrotec.bms.model.SchoolInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.scan.CaptureActivity;
import com.welrotec.bms.widget.BikeStatusDialog;
import com.welrotec.bms.widget.CommonDialog;
import com.welrotec.bms.widget.CustomImageView;
import com.welrotec.bms.widget.PushAlarmDialog;
import com.welrotec.bms.widget.ToastUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the click listener for the buttons, drawer menus and info-window panels, and as a
 * touch listener whose onTouch consumes touches on a fixed set of view ids.
 */
public class MapViewActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = MapViewActivity.class.getSimpleName();

    private DrawerLayout drawerLayout = null;
    private MapView mapView;
    private BaiduMap baiduMap;
    private LocationClient locationClient;
    private BDLocationListener locationListener;
    private CustomImageView headImage;
    private User currentUser;
    private TextView accountText;
    /**
     * Trade number from the latest 10053 or 10054 reply that carried out_trade_no; the location
     * receiver reads it to open the riding screen once a fix arrives.
     */
    private String outTradeNo;
    /**
     * pay_status of that trade; reset to 0 before each read, and only 1 (unpaid ride still open)
     * and 2 (waiting for payment) lead anywhere.
     */
    private int payStatus;
    /**
     * Null until the first fix reaches LocationReceiver; the rent flow and the location button
     * wait on it.
     */
    private BDLocation currentLocation;
    /**
     * Set once the riding screen has been opened for the pending trade, so fixes arriving every 5
     * seconds don't open it again.
     */
    private boolean paymentChecked = false;
    /**
     * Refreshed in onResume from whether userManager holds a user, and read by the 10030 handler.
     */
    public boolean loggedIn = false;

    /**
     * 学校的标志物<br/>
     */
    private BitmapDescriptor schoolIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_school_pos);

    /**
     * When true, loadHeadImage downloads the head image again instead of trusting the cached file,
     * then clears the flag.
     */
    public boolean headImgChanged = false;

    /**
     * The three site icons come from the same resource; addBikeSiteMarker picks one by site.type,
     * and this one's height also sets the site info window offset.
     */
    private BitmapDescriptor bikeSiteIconOne = BitmapDescriptorFactory.fromResource(R.mipmap.bike_site_rent);
    private BitmapDescriptor bikeSiteIconThree = BitmapDescriptorFactory.fromResource(R.mipmap.bike_site_rent);
    private BitmapDescriptor bikeSiteIconTwo = BitmapDescriptorFactory.fromResource(R.mipmap.bike_site_rent);

    private BitmapDescriptor currentPosIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_current_pos);

    /**
     * Drawn for every Bluetooth bike by addBleMarker.
     */
    private BitmapDescriptor bleBikeIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_blebike);

    /**
     * 侧边栏菜单按钮<br/>
     */
    private ImageView menuButton = null;

    /**
     * 我的位置按钮<br/>
     */
    private ImageView locationButton = null;

    /**
     * 租车按钮<br/>
     */
    private ImageView rentButton = null;

    /**
     * 我的信息侧边栏菜单<br/>
     */
    private TextView myInfoMenu = null;

    /**
     * 我的钱包侧边栏菜单<br/>
     */
    private TextView walletMenu;

    /**
     * 我的锁侧边栏菜单<br/>
     */
    private TextView lockMenu = null;

    /**
     * 向导侧边栏菜单<br/>
     */
    private TextView guideMenu;

    /**
     * 关于我们侧边栏菜单<br/>
     */
    private TextView aboutUsMenu;

    /**
     * 我的行程侧边栏菜单<br/>
     */
    private TextView tripsMenu;

    /**
     * 锁车按钮<br/>
     */
    private ImageView lockBikeButton;

    /**
     * 地图放大按钮
     */
    private ImageView zoomInButton = null;

    /**
     * 地图缩小按钮
     */
    private ImageView zoomOutButton = null;

    /**
     * Integer part of the zoom after the last onZoomChanged, or 17 after a jump to a school or
     * site; compared with the new zoom to spot crossings of level 17.
     */
    private float lastZoom = 0f;

    /**
     * schoolMarkers and bikeSiteMarkers hold exactly one entry per item of schoolInfos or
     * bikeSites, null where no marker was drawn, so a tapped marker's index is its data index.
     */
    private ArrayList<Marker> schoolMarkers = new ArrayList<Marker>();
    private ArrayList<Marker> bikeSiteMarkers = new ArrayList<Marker>();
    /**
     * Holds only real markers; addBleMarker adds no null for a bike without coordinates.
     */
    private ArrayList<Marker> bleMarkers = new ArrayList<Marker>();

    /**
     * Null until the first successful 10013 reply; refreshSchoolMarkers falls back to fetching
     * while it is null or empty.
     */
    private ArrayList<SchoolInfo> schoolInfos;
    private ArrayList<BikeSite> bikeSites;
    /**
     * Cleared before each Bluetooth-bike request and replaced by the 10080 reply.
     */
    private ArrayList<BleBike> bleBikes = new ArrayList<BleBike>();

    /**
     * 地图主布局
     */
    private FrameLayout mainPart;

    /**
     * 标注窗口
     */
    private InfoWindow infoWindow;

    /**
     * 为true时允许自由缩放地图
     */
    private boolean detailedMode = true;

    /**
     * 保存上一次的地图中心位置<br/>
     */
    private LatLng lastLatLng = null;

    /**
     * Drawer content view passed to openDrawer and closeDrawer.
     */
    private LinearLayout navView;
    private TextView sloganText;
    private TextView mobilePhoneText;
    /**
     * Set when locating started with location services off; the 10054 trade query is then sent
     * from onActivityResult after the settings screen instead of from startLocating.
     */
    private boolean locationSettingPending;
    /**
     * True from onCreate until LocationReceiver handles the first fix, which centres the map and
     * seeds lastLatLng.
     */
    private boolean firstLocation;
    private ImageView alarmButton;
    /**
     * "longitude,latitude" string from the last gps_bikesite intent; the 10015 reply opens the
     * info window of the marker whose position prints to the same text.
     */
    private String gpsBikeSite;
    /**
     * Static handle set in onCreate and cleared in onDestroy, so other screens can reach the live
     * map screen.
     */
    public static MapViewActivity activeInstance;

    /**
     * From Android M on, location permissions are checked at run time; earlier versions got them
     * at install, so locating starts at once.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showPermissionQuest(mapView);
        } else {
            startLocating();
        }
    }

    /**
     * 请求获取定位权限
     */
    private void requestLocationPermission() {
        // Both branches send the same request with code 10001, whose answer comes back to
        // onRequestPermissionsResult and re-runs checkLocationPermission when granted.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.info(TAG, "Displaying contacts permission rationale to provide additional context.");
            ActivityCompat.requestPermissions(this, AppConstants.locationPermissions, 10001);
        } else {
            ActivityCompat.requestPermissions(this, AppConstants.locationPermissions, 10001);
        }
    }

    /**
     * 显示相机权限被拒绝的提示框
     */
    private void showCameraPermissionDenied() {
        final String des = getString(R.string.str_dialog_prompt_need_grant_permission_camera);
        final String yes = getString(R.string.str_dialog_btn_ok);
        final String no = "";
        // The 60 passed to CommonDialog here and in the other prompts is handed through unchanged.
        final CommonDialog dialog = new CommonDialog(MapViewActivity.this, des, yes, no, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 显示权限被拒绝后的提示框
     */
    private void showLocationPermissionDenied() {

        // The spinner from a pending request is closed first so the prompt is not left under it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        final String des = getString(R.string.str_dialog_prompt_need_grant_permission);
        final String yes = getString(R.string.str_dialog_btn_ok);
        final String no = "";

        final CommonDialog dialog = new CommonDialog(MapViewActivity.this, des, yes, no, 60);
        dialog.show();

        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                dialog.dismiss();
                // Confirming closes the map screen, since without location permission it cannot
                // locate; cancelling only closes the dialog.
                finish();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Needs baiduMap, so initMap must have run; with location services off it only shows the
     * settings prompt and marks the query as pending.
     */
    private void startLocating() {
        if (!ActivityHelper.isLocationEnabled(this)) {
            locationSettingPending = true;
            showLocationSettingPrompt();
        } else {
            // Turns on the my-location layer that setMyLocationData in the receiver feeds.
            baiduMap.setMyLocationEnabled(true);
            // A client from an earlier start is stopped, so only one listener takes the fixes.
            if (locationClient != null) {
                locationClient.stop();
            }
            // The application context is given to the client, so it does not hold on to this
            // activity.
            locationClient = new LocationClient(getApplicationContext());
            locationListener = new LocationReceiver();
            locationClient.registerLocationListener(locationListener);
            // The option must be set before start, since start begins the 5-second fix cycle.
            setLocationOption();
            locationClient.start();

            // With no logged-in user no trade query is sent.
            if (userManager.getUser() != null && !locationSettingPending) {
                // 10054 asks the server about an unfinished trade as soon as locating starts; its
                // handler may wait for the first fix. After a detour to the location settings the
                // return path sends it instead, once.
                ApiClient.queryRentStatus(this, 10054, userManager.getUser().id, progressDialog);
            }
        }
    }

    /**
     * bd09ll asks for coordinates in the Baidu map's own system, so fixes can go to the map
     * without conversion; a 5000 ms scan span delivers a fix about every 5 seconds to
     * LocationReceiver, with GPS allowed.
     */
    private void setLocationOption() {
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        option.setScanSpan(5000);
        option.setOpenGps(true);
        option.setProdName("lock_bite_demo");

        locationClient.setLocOption(option);
    }

    /**
     * Map View
     */
    private void initMap() {
        // 地图初始化
        BaiduMapOptions mapOption = new BaiduMapOptions();
        mapOption.zoomControlsEnabled(false);
        // The zoom control position sits 146 px left of the screen's right edge and 360 px from
        // the top, in pixels rather than dp.
        int x = DisplayUtil.screenWidth - 146;
        int y = 360;
        mapOption.zoomControlsPosition(new Point(x, y));

        // detailedMode starts true, so pinch zoom stays on; in stepped mode only the 6/13/17
        // buttons change zoom.
        if (!detailedMode) {
            mapOption.zoomGesturesEnabled(false);
        }
        mapOption.overlookingGesturesEnabled(false);// 设置是否允许俯视手势
        mapOption.rotateGesturesEnabled(false);// 设置是否允许旋转手势

        mapView = new MapView(this, mapOption);
        mapView.setLogoPosition(LogoPosition.logoPostionRightBottom);
        // Inserted at index 0 of the FrameLayout so the map is drawn under the buttons and other
        // children of mainPart.
        mainPart.addView(mapView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        baiduMap = mapView.getMap();

        // Starts at level 17, the threshold at which onZoomChanged switches to the bike-site
        // layer.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(17f);
        baiduMap.setMapStatus(msu);

        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public boolean onMapPoiClick(MapPoi poi) {

                // Returning true swallows taps on the map's own points of interest.
                return true;
            }

            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map closes any open school or site panel.
                baiduMap.hideInfoWindow();
            }
        });

        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                // The scale bar can only be placed once the map has loaded; it sits 46 dp from the
                // right and 56 dp from the bottom.
                mapView.setScaleControlPosition(new Point(DisplayUtil.screenWidth - DisplayUtil.dpToPx(46, context), DisplayUtil.screenHeight - DisplayUtil.dpToPx(56, context)));
            }
        });
        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus status) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus status) {
                // Refreshes the school or site layer for the new zoom and centre, then checks
                // whether the Bluetooth bikes need refetching; each call compares the centre with
                // lastLatLng and stores status.target in it.
                onZoomChanged(status);

                handleLocationUpdate(2, status, null);

                if (detailedMode) {

                }

                if (!detailedMode && !(status.zoom >= 17) && status.zoom <= 6) {

                }

            }

            @Override
            public void onMapStatusChange(MapStatus status) {
            }
        });

        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Bluetooth-bike taps return false, so the map's default marker handling runs and
                // no panel opens.
                if (bleMarkers.indexOf(marker) != -1) {
                    return false;
                }

                // Any marker not in the school list is taken to be a bike-site marker.
                if (schoolMarkers.indexOf(marker) != -1) {
                    showSchoolInfoWindow(marker);
                } else {
                    showBikeSiteInfoWindow(marker);
                }
                return true;
            }
        });
    }

    private void initZoomButtons() {

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy()) {
                    return;
                }

                // zoom is read before the update, so the stepped branch below decides from the
                // level the map was at when tapped.
                float zoom = baiduMap.getMapStatus().zoom;
                Logger.debug(TAG, Float.toString(zoom));
                if (detailedMode) {
                    // Free mode caps zoom-in at 21; at 21 or above only the toast shows.
                    if (zoom < 21) {
                        MapStatusUpdate u = MapStatusUpdateFactory.zoomIn();
                        baiduMap.setMapStatus(u);
                    } else {// 放大到最大，提示用户
                        ToastUtils.showShort(context, getString(R.string.str_map_zoom_in_max));
                    }
                    // The layer refresh is run with the status read back after the update, not
                    // left to the status-change listener alone.
                    onZoomChanged(baiduMap.getMapStatus());

                }

                if (!detailedMode) {

                    // Stepped mode knows only three exact levels: 6 → 13 → 17 on zoom-in; any
                    // other level, or 17 itself, leaves the map as it is.
                    if (zoom == 17) {

                    } else if (zoom == 13) {
                        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(17f);
                        baiduMap.setMapStatus(u);
                    } else if (zoom == 6) {
                        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(13f);
                        baiduMap.setMapStatus(u);

                    }
                    onZoomChanged(baiduMap.getMapStatus());
                }
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy()) {
                    return;
                }

                float zoom = baiduMap.getMapStatus().zoom;
                if (detailedMode) {
                    // Zoom-out works down to level 4; at 3.x the toast shows instead.
                    if (zoom >= 4) {
                        MapStatusUpdate u = MapStatusUpdateFactory.zoomOut();
                        baiduMap.setMapStatus(u);
                    } else {// 缩小到最小，提示用户
                        ToastUtils.showShort(context, getString(R.string.str_map_zoom_out_max));
                    }
                    onZoomChanged(baiduMap.getMapStatus());

                }

                if (!detailedMode) {

                    // Stepped zoom-out goes 17 → 13 → 6; at 6 or any other level nothing changes.
                    if (zoom == 17) {
                        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(13f);
                        baiduMap.setMapStatus(u);
                    } else if (zoom == 13) {
                        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(6f);
                        baiduMap.setMapStatus(u);
                    }
                    onZoomChanged(baiduMap.getMapStatus());

                }
            }
        });
    }

    /**
     * Clears both the school and the site markers, so only one of the two layers is on the map;
     * schoolInfos must be non-null here.
     */
    private void addSchoolMarkers() {

        clearSchoolAndSiteMarkers();
        for (int i = 0, len = schoolInfos.size(); i < len; i++) {
            SchoolInfo info = schoolInfos.get(i);
            addSchoolMarker(info, i);
        }
    }

    /**
     * Site results arrive from a request that may have shown the spinner, so it is closed before
     * drawing.
     */
    private void addBikeSiteMarkers() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The index i becomes the marker's zIndex offset and its place in bikeSiteMarkers.
        clearSchoolAndSiteMarkers();
        for (int i = 0, len = bikeSites.size(); i < len; i++) {
            BikeSite info = bikeSites.get(i);
            addBikeSiteMarker(info, i);
        }
    }

    private void addBleMarkers() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Old Bluetooth markers go first, so repeated replies don't stack markers.
        clearBleMarkers();
        for (int i = 0, len = bleBikes.size(); i < len; i++) {
            BleBike info = bleBikes.get(i);
            addBleMarker(info, i);
        }
    }

    /**
     * Null checks are needed because both lists keep null placeholders for items without
     * coordinates.
     */
    private void clearSchoolAndSiteMarkers() {
        for (Marker marker : schoolMarkers) {
            if (marker != null) {
                marker.remove();
            }
        }
        // Clearing after removal keeps the lists empty for the next add pass, which rebuilds the
        // index pairing from zero.
        schoolMarkers.clear();

        for (Marker marker : bikeSiteMarkers) {
            if (marker != null) {
                marker.remove();
            }
        }
        bikeSiteMarkers.clear();
    }

    /**
     * No null check here: bleMarkers only ever receives markers returned by addOverlay.
     */
    private void clearBleMarkers() {
        for (Marker marker : bleMarkers) {
            marker.remove();
        }
        bleMarkers.clear();
    }

    /**
     * Falls back to the default nickname string when the stored one is blank; with no user the
     * text is left unchanged.
     */
    private void refreshNickname() {
        if (userManager.getUser() == null) {

        } else {

            String text = userManager.getUser().nickname;
            if (StringUtil.isBlank(text)) {

                accountText.setText(getString(R.string.str_nickname));
            } else {
                accountText.setText(userManager.getUser().nickname);
            }
        }
    }

    /**
     * Reuses the cached list when it has entries; otherwise 10013 fetches it, and its handler in
     * onResult only stores schoolInfos, to be drawn on the next call here.
     */
    private void refreshSchoolMarkers() {
        if (schoolInfos != null && schoolInfos.size() > 0) {
            addSchoolMarkers();
        } else {
            ApiClient.fetchSchoolList(this, 10013, progressDialog, false);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        navView = (LinearLayout)findViewById(R.id.nav_view);
        navView.setOnClickListener(this);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The drawer is locked closed whenever it closes and unlocked while open, so an edge swipe
        // cannot open it and only the menu button does.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int drawerState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        mainPart = (FrameLayout)findViewById(R.id.main_part);

        menuButton = (ImageView)findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(this);

        locationButton = (ImageView)findViewById(R.id.btn_location);
        locationButton.setOnClickListener(this);

        alarmButton = (ImageView)findViewById(R.id.btn_alarm_handling);
        alarmButton.setOnClickListener(this);

        zoomInButton = (ImageView)findViewById(R.id.btn_zoom_in);
        zoomOutButton = (ImageView)findViewById(R.id.btn_zoom_out);

        // Must follow the two findViewById calls above, since it sets listeners on those buttons.
        initZoomButtons();

        lockBikeButton = (ImageView)findViewById(R.id.btn_map_lock_bike);
        lockBikeButton.setOnClickListener(this);

        rentButton = (ImageView)findViewById(R.id.btn_rent_bike);
        rentButton.setOnClickListener(this);

        myInfoMenu = (TextView)findViewById(R.id.menu_my_information);
        myInfoMenu.setOnClickListener(this);

        walletMenu = (TextView)findViewById(R.id.menu_wallet);
        walletMenu.setOnClickListener(this);

        lockMenu = (TextView)findViewById(R.id.menu_lock);
        lockMenu.setOnClickListener(this);

        guideMenu = (TextView)findViewById(R.id.menu_guide);
        guideMenu.setOnClickListener(this);

        aboutUsMenu = (TextView)findViewById(R.id.menu_about_us);
        aboutUsMenu.setOnClickListener(this);

        tripsMenu = (TextView)findViewById(R.id.menu_trips);
        tripsMenu.setOnClickListener(this);

        headImage = (CustomImageView)findViewById(R.id.head_iv);

        accountText = (TextView)findViewById(R.id.nav_top_account);
        mobilePhoneText = (TextView)findViewById(R.id.nav_top_mobile_phone);

        sloganText = (TextView)findViewById(R.id.nav_top_slogan);

        findViewById(R.id.btn_map_search).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();

        if (detailedMode) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Top margin 18 dp and right margin 12 dp, converted with the screen density, below
            // the tab bar on the right.
            params.setMargins(0, (int)(18 * DisplayUtil.density), (int)(12 * DisplayUtil.density), 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.BELOW, R.id.tab_part);
            lockBikeButton.setLayoutParams(params);

            View view = findViewById(R.id.center_marker);
            view.setVisibility(View.VISIBLE);
        }

        // currentUser is set here first; onCreate reads it right after init() to decide on the
        // push-alarm dialog.
        currentUser = userManager.getUser();

        if (currentUser != null) {
            mobilePhoneText.setText(currentUser.phone);
            sloganText.setVisibility(View.GONE);
            if (StringUtil.isBlank(currentUser.nickname)) {

                accountText.setText(getString(R.string.str_nickname));
            } else {

                accountText.setText(currentUser.nickname);
                // The lock button is shown only to users with a bound bike; onResume sets it again
                // on each return.
                if (!currentUser.isBindBike) {
                    lockBikeButton.setVisibility(View.GONE);
                } else {
                    lockBikeButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Logged-out users get a login hint in place of the phone number.
            lockBikeButton.setVisibility(View.GONE);
            accountText.setText(getString(R.string.str_click_to_login));
            mobilePhoneText.setVisibility(View.GONE);
            sloganText.setVisibility(View.VISIBLE);
            // 设置跳转登录界面
            accountText.setOnClickListener(this);
        }
    }

    /**
     * Accessors for code that works with this map screen from outside.
     */
    public BaiduMap getBaiduMap() {
        return baiduMap;
    }

    /**
     * Stays null until the first fix; the 10053 and 10054 handlers check it before going on.
     */
    public BDLocation getCurrentLocation() {
        return currentLocation;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 2 is the return from the location settings screen opened by
        // showLocationSettingPrompt.
        if (requestCode == 2) {
            if (ActivityHelper.isLocationEnabled(this)) {
                // Re-runs the permission check, which starts locating now that location is on,
                // then redraws the school layer.
                checkLocationPermission();
                onMapStatusMoved(null);

                // This is the pending trade query that startLocating skipped while location was
                // off.
                if (locationSettingPending) {
                    if (userManager.getUser() != null) {
                        ApiClient.queryRentStatus(this, 10054, userManager.getUser().id, progressDialog);
                    }
                }
            } else {
                ToastUtils.showShort(this, getString(R.string.str_dialog_prompt_need_open_location_function));
                // With location still off after the settings screen, the app is left.
                exitApp();
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String scanResult = data.getStringExtra("codedContent");
                    ToastUtils.showLongCentered(context, "" + scanResult, true);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Two presses within 2000 ms exit; e.g. a press at t=0 shows the toast, one at 1500 ms
        // exits, and one at 2500 ms only re-arms the timer.
        long backTime = System.currentTimeMillis();

        if (lastBackPressTime > 0) {
            if (backTime - lastBackPressTime < 2000) {
                exitApp();
            } else {
                lastBackPressTime = backTime;

                ToastUtils.showShort(this, getString(R.string.str_prompt_back_key_exit));
            }
        } else {
            lastBackPressTime = backTime;
            ToastUtils.showShort(this, getString(R.string.str_prompt_back_key_exit));
        }
    }

    @Override
    public void onClick(View v) {
        // The rent button is handled before the busy check and debounced for 1200 ms; it starts
        // the chain 10033 → 10053 whose replies decide between an unfinished trade, the deposit
        // prompts and the scanner.
        if (v.getId() == R.id.btn_rent_bike) {
            if (isFastClick(1200L)) {
                return;
            }
            // isLoggedIn comes from the base class; only a non-null currentUser sends the query.
            if (isLoggedIn()) {
                if (currentUser != null) {
                    ProgressUtils.show(progressDialog, context);
                    ApiClient.queryUserInfo(this, 10033, null, currentUser.phone);
                }
            }
        }

        if (this.isBusy()) {
            return;
        }

        // Any open panel is closed before a click is acted on.
        baiduMap.hideInfoWindow();
        switch (v.getId()) {
            case R.id.btn_menu:
                openDrawer();
                break;
            case R.id.btn_map_search:
                startActivity(new Intent(context, MapSearchActivity.class));
                break;
            case R.id.btn_map_lock_bike:
                sendLockBikeRequest();
                break;
            case R.id.btn_location:
                if (!ActivityHelper.isLocationEnabled(this)) {
                    showLocationSettingPrompt();
                } else if (currentLocation != null) {

                    baiduMap.hideInfoWindow();

                    moveToLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
                }
                break;
            case R.id.btn_alarm_handling:
                // Problem feedback needs a logged-in user whose certification is 3; other values
                // show the certification prompt.
                if (userManager.getUser() == null) {
                    goToLogin();
                    break;
                }

                if (userManager.getUser() != null && userManager.getUser().certification != 3) {
                    showCertificationPrompt();
                    break;
                }

                startActivity(new Intent(context, ProblemFeedbackActivity.class));
                break;
            case R.id.map_panel_school_part:
                baiduMap.hideInfoWindow();
                break;
            case R.id.to_bike_site_mode:
                baiduMap.hideInfoWindow();
                // The school panel stores the school's gps_point string under this tag.
                if (v.getTag(R.id.tag_school_gps_location) instanceof String) {
                    String gpsPoint = (String)v.getTag(R.id.tag_school_gps_location);
                    searchSchoolArea(gpsPoint);
                    // lastZoom 17 means a later zoom-out below 17 counts as leaving the site layer
                    // and reloads the schools.
                    lastZoom = 17f;
                }
                break;
            case R.id.to_school_detail_view:

                Intent intent = new Intent(MapViewActivity.this, SchoolDetailActivity.class);
                SchoolInfo schoolInfo = (SchoolInfo)v.getTag(R.id.tag_school_info);
                intent.putExtra("school_info", schoolInfo);
                startActivity(intent);
                break;
            case R.id.menu_my_information:
                if (isLoggedIn()) {
                    // The 10031 reply goes on to 10055, whose reply opens MyInformationActivity
                    // with a refund flag.
                    ApiClient.queryUserInfo(this, 10031, progressDialog, currentUser.phone);
                }

                drawerLayout.closeDrawer(navView);
                break;
            case R.id.menu_wallet:
                if (isLoggedIn()) {
                    startActivity(new Intent(context, MyWalletActivity.class));
                    drawerLayout.closeDrawer(navView);
                }
                break;
            case R.id.menu_lock:
                if (isLoggedIn()) {
                    // Both the token and the id must be present; 10017 opens the bike number card
                    // rather than the lock flow.
                    if (!TextUtils.isEmpty(currentUser.remember_token) && !TextUtils.isEmpty(currentUser.id)) {

                        ApiClient.queryBoundBike(this, 10017, currentUser.id, progressDialog, true);
                    }
                }

                drawerLayout.closeDrawer(navView);
                break;
            case R.id.menu_trips:
                if (isLoggedIn()) {
                    startActivity(new Intent(this, MyTripsActivity.class));
                }

                drawerLayout.closeDrawer(navView);
                break;
            case R.id.menu_guide:
                drawerLayout.closeDrawer(navView);
                // The FAQ text comes back in the 10061 reply, which opens the guide screen.
                ApiClient.fetchFaqList(context, 10061, progressDialog);
                break;
            case R.id.menu_about_us:
                drawerLayout.closeDrawer(navView);
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.nav_top_account:
                // Shown only for logged-out users (initData registers the listener); this screen
                // finishes after opening login.
                Intent loginIntent = new Intent(context, LoginActivity.class);

                context.startActivity(loginIntent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_view);
        // Only warns; startup goes on without a network.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showLongCentered(context, "未连接到网络，请检查网络设置");
        }

        activeInstance = this;

        // Makes the first fix centre the map and seed lastLatLng.
        firstLocation = true;

        // initMap needs mainPart already bound, and initLocation needs the baiduMap that initMap
        // creates, so this order must hold.
        init();
        initMap();
        initLocation();

        if (currentUser != null) {
            String type = getIntent().getStringExtra("push_type");
            String time = getIntent().getStringExtra("time");
            String position = getIntent().getStringExtra("position");
            String serialId = getIntent().getStringExtra("serial_ID");
            // A push alarm dialog opens only when position, time and serial id are all present;
            // the type may be missing.
            if (!TextUtils.isEmpty(position) && !TextUtils.isEmpty(time) && !TextUtils.isEmpty(serialId)) {
                PushAlarmDialog alarm = new PushAlarmDialog(this, type, time, position, serialId);
                alarm.show();

            }

            // Binds the phone number as push alias when both a token and a user exist.
            if (userManager.getToken() != null && userManager.getUser() != null) {
                ActivityHelper.bindPushAlias(context.getApplicationContext(), userManager.getUser().phone);
            }

        }

        // A bike still bound in the Bluetooth records means a trade was not closed, so the user is
        // told on startup.
        if (BluetoothUtil.isBikeBound(context)) {
            showUnfinishedBleTradePrompt(userManager.getString(BluetoothUtil.bikeTradeNumKey));
        }
        Logger.debug(TAG, "LoginActivity is = " + LoginActivity.instance);

    }

    private void initLocation() {

        checkLocationPermission();

        onMapStatusMoved(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onDestroy() {

        if (schoolIcon != null) {
            schoolIcon.recycle();
        }

        if (bikeSiteIconTwo != null) {
            bikeSiteIconTwo.recycle();
        }

        if (bikeSiteIconThree != null) {
            bikeSiteIconThree.recycle();
        }

        if (currentPosIcon != null) {
            currentPosIcon.recycle();
        }

        activeInstance = null;
        if (mapView != null) {
            mapView.onDestroy();
        }
        // Stopping the client ends the fixes that would reach a destroyed screen.
        if (locationClient != null) {
            locationClient.stop();
        }
        if (baiduMap != null) {
            baiduMap.setMyLocationEnabled(false);
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent below return this new intent instead of the one that started
        // the activity.
        setIntent(intent);

        refreshNickname();

        // gps_schoolarea wins; gps_bikesite is looked at only when it is empty.
        String gpsPoint = intent.getStringExtra("gps_schoolarea");
        if (!TextUtils.isEmpty(gpsPoint)) {
            Logger.debug(TAG, "gps_schoolarea=" + gpsPoint);
            searchSchoolArea(gpsPoint);
            lastZoom = 17f;
        } else {
            gpsBikeSite = intent.getStringExtra("gps_bikesite");
            if (!TextUtils.isEmpty(gpsBikeSite)) {
                Logger.debug(TAG, "gps_bikesite=" + gpsBikeSite);
                // true selects request 10015, whose reply opens the panel of the site matching
                // gpsBikeSite.
                searchNearbySites(gpsBikeSite, true);
                lastZoom = 17f;
            }
        }

        // All four extras must be present, unlike onCreate, which allows a missing type.
        if (intent.hasExtra("push_type") && intent.hasExtra("serial_ID")
                && intent.hasExtra("position") && intent.hasExtra("time")) {
            String type = getIntent().getStringExtra("push_type");
            String time = getIntent().getStringExtra("time");
            String position = getIntent().getStringExtra("position");
            String serialId = getIntent().getStringExtra("serial_ID");
            PushAlarmDialog alarm = new PushAlarmDialog(this, type, time, position, serialId);
            alarm.show();

        }
    }

    @Override
    protected void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10001) {
            if (PermissionUtils.isAllGranted(grantResults)) {
                // Re-checking after a grant starts locating through showPermissionQuest.
                checkLocationPermission();
            } else {
                showLocationPermissionDenied();
            }
        } else if (requestCode == 10003) {
            if (PermissionUtils.isAllGranted(grantResults)) {
                openScanScreen();
            } else {
                // The first denied permission in array order decides which dialog appears, and
                // only one dialog is shown.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (permissions[i].equals(Manifest.permission.CAMERA)) {

                            showCameraPermissionDenied();
                            return;
                        } else if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showStorageDeniedDialog();

                            return;
                        }
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {

        if (userManager.getUser() == null) {
            loggedIn = false;
        } else {
            loggedIn = true;
        }

        //在activity执行onResume时执行mapView.onResume ()，实现地图生命周期管理
        if (mapView != null) {
            mapView.onResume();
        }

        super.onResume();

        currentUser = userManager.getUser();
        if (currentUser != null) {
            String text = currentUser.nickname;
            // A blank nickname leaves the text set earlier in place.
            if (!StringUtil.isBlank(text)) {
                accountText.setText(currentUser.nickname);
            }

            if (!currentUser.isBindBike) {
                lockBikeButton.setVisibility(View.GONE);
            } else {
                lockBikeButton.setVisibility(View.VISIBLE);
            }

        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed;
        switch (v.getId()) {
            case R.id.tab_part:
            case R.id.btn_map_lock_bike:
            case R.id.btn_location:
            case R.id.btn_zoom_in:
            case R.id.btn_zoom_out:
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    public void showPermissionQuest(View view) {
        // Both coarse and fine location must be granted before locating starts; otherwise both are
        // requested.
        Logger.info(TAG, "Show contacts button pressed. Checking permissions.");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Logger.info(TAG, "Contact permissions have already been granted. Displaying contact details.");
            startLocating();
        } else {
            Logger.info(TAG,
                    "Contact permissions has NOT been granted. Requesting permissions.");
            requestLocationPermission();
        }
    }

    /**
     * 学校标记被点击后显示信息浮窗
     */
    private void showSchoolInfoWindow(Marker marker) {
        // The marker's position in schoolMarkers is used as the index into schoolInfos. The two
        // lists line up because addSchoolMarker keeps a null place for any gps_point that is
        // empty or has no comma.
        SchoolInfo schoolInfo = schoolInfos.get(schoolMarkers.indexOf(marker));
        // The panel offers two actions: to_bike_site_mode jumps to the school's sites,
        // to_school_detail_view opens the detail screen with the SchoolInfo stored in its tag.
        View view = getLayoutInflater().inflate(
                R.layout.map_panel_school, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(layoutParams);

        TextView seeBikeSiteView = (TextView)view
                .findViewById(R.id.to_bike_site_mode);
        // Clicks come back to onClick, which reads the tags set here.
        seeBikeSiteView.setOnClickListener(this);

        Logger.debug(TAG, "schoolInfo.gps_point=" + schoolInfo.gps_point);
        seeBikeSiteView.setTag(R.id.tag_school_gps_location,
                schoolInfo.gps_point);

        TextView seeDetailView = (TextView)view
                .findViewById(R.id.to_school_detail_view);
        seeDetailView.setOnClickListener(this);

        seeDetailView.setTag(R.id.tag_school_info, schoolInfo);
        Logger.debug(TAG, "info = " + schoolInfo.toString());

        TextView bikeInfo = (TextView)view.findViewById(R.id.bike_site_number);
        // Fills the site count into the formatted resource string.
        bikeInfo.setText(String.format(
                getString(R.string.str_panel_bike_site_number),
                schoolInfo.site_count));

        view.setOnClickListener(this);

        TextView nameText = (TextView)view.findViewById(R.id.school_area_name);
        nameText.setText(schoolInfo.name);
        // Width is the name's measured width plus 16 dp each side, clamped between half and
        // four-fifths of the screen; e.g. on a 1080 px screen at density 3, a 200 px name gives
        // 296 → raised to 540, and a 900 px name gives 996 → cut to 864.
        float textWidth = ActivityHelper.measureView(nameText)[0];
        int windowWidth = (int)(textWidth + 16f * DisplayUtil.density * 2);
        if (windowWidth > DisplayUtil.screenWidth * 4 / 5) {
            windowWidth = DisplayUtil.screenWidth * 4 / 5;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = windowWidth;
            view.requestLayout();
        } else if (windowWidth < DisplayUtil.screenWidth / 2) {
            windowWidth = DisplayUtil.screenWidth / 2;
            view.setMinimumWidth(windowWidth);
        }

        // Fresh params carry the final width whichever branch ran.
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.width = windowWidth;
        view.setLayoutParams(layoutParams);

        // Wrapping in a full-width LinearLayout gives the info window a parent layout for the
        // panel's params.
        final LinearLayout wrapper = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        wrapper.setLayoutParams(lp);
        wrapper.addView(view);

        InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick() {
                baiduMap.hideInfoWindow();
            }
        };

        LatLng ll = marker.getPosition();

        // The negative y offset of the icon height minus 20 px puts the panel above the marker's
        // icon instead of on it.
        infoWindow = new InfoWindow(wrapper, ll,
                -schoolIcon.getBitmap().getHeight() + 20);

        baiduMap.showInfoWindow(infoWindow);
    }

    /**
     * gpsStr is "longitude,latitude", so index 1 is the latitude; e.g. "116.40,39.91" centres on
     * LatLng(39.91, 116.40) at zoom 17 before requesting the nearby sites.
     */
    private void searchNearbySites(String gpsStr, boolean isAlarmSite) {
        String[] array = gpsStr.split(",");
        LatLng centerPoint = new LatLng(Double.parseDouble(array[1]),
                Double.parseDouble(array[0]));

        MapStatus.Builder builder = new MapStatus.Builder();

        MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newMapStatus(builder.target(centerPoint).zoom(17f).build());
        baiduMap.setMapStatus(statusUpdate);

        // The code decides what the reply does: 10015 also looks for the marker matching
        // gpsBikeSite, 10014 only draws the sites.
        if (isAlarmSite) {
            Logger.debug(TAG,
                    "sendRequest_getNearbyBikeSiteInfo  -- 1 --");

            ApiClient.getNearbyBikeSiteInfo(this, 10015,
                    centerPoint.latitude, centerPoint.longitude, progressDialog, false);
        } else {
            Logger.debug(TAG,
                    "sendRequest_getNearbyBikeSiteInfo  -- 2 --");
            ApiClient.getNearbyBikeSiteInfo(this, 10014,
                    centerPoint.latitude, centerPoint.longitude, progressDialog, false);
        }
    }

    private void showUnfinishedRentDialog(final boolean isUnsettledForPayment,
                                          final String outTradeNo) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        final String des = getString(R.string.str_have_a_rent_not_finish);
        final String yes = getString(R.string.str_dialog_rent_not_finish_right);
        final String no = getString(R.string.str_dialog_rent_not_finish_left);

        final CommonDialog dialog = new CommonDialog(MapViewActivity.this, des, yes, no, 60);
        dialog.show();

        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                dialog.dismiss();

                if (isUnsettledForPayment) {
                    ApiClient.fetchPaymentInfo(MapViewActivity.this, 10050, outTradeNo, currentUser.id, progressDialog);
                } else {// unfinished rent
                    openUsingBike(outTradeNo);
                }
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * The confirm opens the system location settings with code 2, which onActivityResult handles.
     */
    private void showLocationSettingPrompt() {
        String des = getString(R.string.str_dialog_prompt_need_open_location);
        String yes = getString(R.string.str_dialog_btn_open_location);
        String no = getString(R.string.str_dialog_btn_cancel);

        final CommonDialog dialog = new CommonDialog(this, des, yes, no, 60);
        dialog.show();

        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                dialog.dismiss();
                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 2);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Truncates the zoom to an int, so 16.8 counts as 16 and goes to onMapStatusMoved; 17.0 and
     * above go to onMapZoomedIn.
     */
    private void onZoomChanged(MapStatus status) {

        int intZoom = (int)status.zoom;

        Logger.debug(TAG, "zoom is " + status.zoom);

        if (intZoom >= 17) {
            onMapZoomedIn(status);
        } else if (intZoom < 17) {
            onMapStatusMoved(status);
        }
        baiduMap.hideInfoWindow();

        // Stored after the callees run, so they still see the previous level when checking for a
        // crossing of 17.
        lastZoom = intZoom;
    }

    /**
     * 显示自行车站点信息浮窗
     */
    private void showBikeSiteInfoWindow(Marker marker) {

        // The marker's position in bikeSiteMarkers is used as the index into bikeSites. The
        // pairing holds because addBikeSiteMarker keeps a null place for a site without a marker.
        BikeSite bikeSite = bikeSites.get(bikeSiteMarkers.indexOf(marker));

        // The site panel shows only the site's name.
        View view = getLayoutInflater().inflate(R.layout.map_panel_bike_site, null);

        TextView title = (TextView)view.findViewById(R.id.bike_site_name);
        title.setText(String.valueOf(bikeSite.name));

        InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick() {
                baiduMap.hideInfoWindow();
            }
        };

        LatLng ll = marker.getPosition();

        // The panel is rendered to a bitmap and given a click listener that closes it; the offset
        // uses the first site icon whatever type the marker has.
        infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(view), ll,
                -bikeSiteIconOne.getBitmap().getHeight() + 20, listener);

        baiduMap.showInfoWindow(infoWindow);
    }

    private void searchSchoolArea(String gpsStr) {
        // Schools show their sites with request 10014, so no single site panel is opened
        // afterwards.
        searchNearbySites(gpsStr, false);
    }

    /**
     * 地图按照特定级别放大的时候触发
     */
    private void onMapZoomedIn(MapStatus status) {

        // Nothing happens until lastLatLng has been seeded by the first fix or an earlier status
        // change.
        if (status.target != null && lastLatLng != null) {
            double moveDistance = GeoUtils.distance(
                    status.target.longitude, status.target.latitude, lastLatLng.longitude,
                    lastLatLng.latitude);
            Logger.debug(TAG, "moveDistance 2=" + moveDistance);
            // A move beyond shortMoveDistance refetches sites for the new centre whatever the zoom
            // history.
            if (moveDistance > AppConstants.shortMoveDistance) {
                baiduMap.hideInfoWindow();
                ApiClient.getNearbyBikeSiteInfo(this,
                        10014,
                        status.target.latitude,
                        status.target.longitude, progressDialog, false);

            } else if (status.zoom >= 17 && lastZoom < 17) {
                baiduMap.hideInfoWindow();
                ApiClient.getNearbyBikeSiteInfo(this,
                        10014,
                        status.target.latitude,
                        status.target.longitude, progressDialog, false);
            }
            // The new centre becomes the reference for the next comparison.
            lastLatLng = status.target;
        }
    }

    private void sendLockBikeRequest() {
        // The 10030 reply checks certification and then calls checkBindBike, whose 10016 reply
        // leads to handleBoundBike.
        if (currentUser != null) {
            ApiClient.queryUserInfo(MapViewActivity.this, 10030, progressDialog, currentUser.phone);
        }
    }

    private void checkBindBike() {

        User user = userManager.getUser();
        // Without a token or id the user is sent to login instead.
        if (user != null && !TextUtils.isEmpty(user.remember_token) && !TextUtils.isEmpty(user.id)) {

            ApiClient.queryBoundBike(this, 10016, user.id, progressDialog, true);
        } else {
            goToLogin();
        }
    }

    private void checkCertification() {
        // Reads a fresh user; certification 1 asks to certify, 2 shows that it is in progress, 4
        // asks to reapply, and 3 or any other value shows nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        currentUser = userManager.getUser();
        if (currentUser.certification == 1) {
            showCertificationPrompt();
        } else if (currentUser.certification == 2) {
            showApplyingCertificationPrompt();
        } else if (currentUser.certification == 4) {
            showReapplyCertificationPrompt();
        }
    }

    /**
     * 显示需要认证的提示框
     */
    private void showCertificationPrompt() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The confirm opens AuthenticationActivity to start certification.
        String des = getString(R.string.str_dialog_lockBike_apply_authentication);
        String yes = getString(R.string.str_dialog_certificate_now);
        String no = getString(R.string.str_dialog_btn_cancel);

        final CommonDialog dialog = new CommonDialog(MapViewActivity.this, des, yes, no, 60);
        dialog.show();

        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                dialog.dismiss();
                startActivity(new Intent(MapViewActivity.this.context, AuthenticationActivity.class));
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 显示认证被拒绝后的提示框
     */
    private void showReapplyCertificationPrompt() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Both this and the in-progress prompt open AuthenticationResultActivity on confirm.
        String des = getString(R.string.str_prompt_need_reApply_authentication);
        String yes = getString(R.string.str_dialog_btn_lookover);
        String no = getString(R.string.str_dialog_btn_cancel);

        final CommonDialog dialog = new CommonDialog(MapViewActivity.this, des, yes, no, 60);
        dialog.show();

        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                dialog.dismiss();
                MapViewActivity.this.startActivity(new Intent(MapViewActivity.this.context, AuthenticationResultActivity.class));
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 显示正在认证中的提示框
     */
    private void showApplyingCertificationPrompt() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String des = getString(R.string.str_prompt_applying_authentication);
        String yes = getString(R.string.str_dialog_btn_lookover);
        String no = getString(R.string.str_dialog_btn_cancel);

        final CommonDialog dialog = new CommonDialog(MapViewActivity.this, des, yes, no, 60);
        dialog.show();

        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                dialog.dismiss();
                MapViewActivity.this.startActivity(new Intent(MapViewActivity.this.context, AuthenticationResultActivity.class));
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Only informs; the confirm and cancel both close the dialog.
     */
    private void showUnfinishedBleTradePrompt(String tradeNum) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String des = getString(R.string.str_notfinish_bletrade);
        String yes = getString(R.string.str_sure);
        String no = "";

        final CommonDialog dialog = new CommonDialog(MapViewActivity.this, des, yes, no, 60);

        dialog.show();

        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    private void openUsingBike(String outTradeNo) {
        // clickItemStatus 5 and out_trade_no open the riding screen for an existing trade.
        Intent intent = new Intent(this, UsingBikeActivity.class);
        intent.putExtra("clickItemStatus", 5);
        intent.putExtra("out_trade_no", outTradeNo);
        startActivity(intent);
    }

    /**
     * 位置改变处理<br/>
     * type = 1：定位结果更新<br/>
     * type = 2：地图状态改变<br/>
     * type = 3：当前定位位置<br/>
     */
    public void handleLocationUpdate(int type, MapStatus status, BDLocation bdLocation) {

        // Case 1 needs lastLatLng non-null, which holds because only fixes after the first, which
        // seeds it, come here.
        switch (type) {
            case 1: {
                Log.e(TAG, "------>当前位置的经纬度"
                        + " lon:" + bdLocation.getLongitude()
                        + ";lat:" + bdLocation.getLatitude());

                Log.e(TAG, "------>上一次位置的经纬度"
                        + " lon:" + lastLatLng.longitude
                        + ";lat:" + lastLatLng.latitude);

                double moveDistance = GeoUtils.distance(
                        bdLocation.getLongitude(), bdLocation.getLatitude(), lastLatLng.longitude,
                        lastLatLng.latitude);

                Logger.debug(TAG,
                        "--------------》modistance 4 = " + moveDistance);
                // lastLatLng moves only when the jump exceeds longMoveDistance, so many small
                // moves add up until one fix is far enough from the last fetch point.
                if (moveDistance > AppConstants.longMoveDistance) {
                    bleBikes.clear();
                    baiduMap.hideInfoWindow();
                    ApiClient.getNearbyBleBikes(MapViewActivity.this.context,
                            10080,
                            bdLocation.getLatitude(),
                            bdLocation.getLongitude(), null);

                    lastLatLng = new LatLng(bdLocation.getLatitude(),
                            bdLocation.getLongitude());
                }
                break;
            }
            // Case 2 comes from the status-change listener and compares the map centre against
            // middleMoveDistance.
            case 2:
                // 首次定位之前没有上一次的位置
                if (lastLatLng != null) {
                    double moveDistance = GeoUtils.distance(
                            status.target.longitude, status.target.latitude, lastLatLng.longitude,
                            lastLatLng.latitude);

                    Logger.debug(TAG,
                            "--------------》modistance 3 = " + moveDistance);
                    if (moveDistance > AppConstants.middleMoveDistance) {
                        bleBikes.clear();
                        baiduMap.hideInfoWindow();
                        ApiClient.getNearbyBleBikes(MapViewActivity.this.context, 10080,
                                status.target.latitude,
                                status.target.longitude, null);
                    }
                }

                // Unlike case 1, the centre is stored after every status change, far or not.
                lastLatLng = status.target;
                break;
            // Case 3 refetches at currentLocation with no distance check and needs currentLocation
            // non-null.
            case 3:
                Log.e(TAG, "--------------------->lat" + currentLocation.getLatitude()
                        + "lon:" + currentLocation.getLongitude());
                bleBikes.clear();
                baiduMap.hideInfoWindow();
                ApiClient.getNearbyBleBikes(MapViewActivity.this.context, 10080,
                        currentLocation.getLatitude(),
                        currentLocation.getLongitude(), null);
                lastLatLng = new LatLng(currentLocation.getLatitude(),
                        currentLocation.getLongitude());
                break;

            default:
                break;
        }
    }

    public void addBikeSiteMarker(BikeSite site, int index) {
        // Parses "longitude,latitude"; e.g. "116.40,39.91" gives LatLng(39.91, 116.40).
        String gpsPoint = site.gps_point;
        // Entries without a "longitude,latitude" pair get no marker, only a null place in
        // bikeSiteMarkers, which keeps the index pairing used when a marker is tapped.
        if (site != null && !TextUtils.isEmpty(gpsPoint) && gpsPoint.contains(",")) {
            double longitude = Double.parseDouble(site.gps_point.split(",")[0]);
            double latitude = Double.parseDouble(site.gps_point.split(",")[1]);
            LatLng position = new LatLng(latitude, longitude);
            MarkerOptions options;
            // Types 1, 2 and 3 pick their icon; any other type gets the first icon.
            switch (site.type) {
                case 1:
                    // zIndex index + 9 stacks later sites above earlier ones.
                    options = new MarkerOptions().position(position).icon(bikeSiteIconOne).zIndex(index + 9).draggable(false);
                    break;
                case 2:
                    options = new MarkerOptions().position(position).icon(bikeSiteIconTwo).zIndex(index + 9).draggable(false);
                    break;
                case 3:
                    options = new MarkerOptions().position(position).icon(bikeSiteIconThree).zIndex(index + 9).draggable(false);
                    break;
                default:
                    options = new MarkerOptions().position(position).icon(bikeSiteIconOne).zIndex(index + 9).draggable(false);
                    break;
            }
            options.animateType(MarkerOptions.MarkerAnimateType.grow);
            Marker marker = (Marker)baiduMap.addOverlay(options);
            bikeSiteMarkers.add(marker);
        } else {
            bikeSiteMarkers.add(null);
        }
    }

    public void addBleMarker(BleBike bike, int index) {
        // Bikes without a "longitude,latitude" gps string are skipped without a placeholder, so
        // bleMarkers is not index-paired with bleBikes.
        String gps = bike.gps;
        if (bike != null && !TextUtils.isEmpty(gps) && gps.contains(",")) {
            double longitude = Double.parseDouble(bike.gps.split(",")[0]);
            double latitude = Double.parseDouble(bike.gps.split(",")[1]);
            LatLng position = new LatLng(latitude, longitude);
            MarkerOptions options = new MarkerOptions().position(position).icon(bleBikeIcon).zIndex(index + 9).draggable(false);
            options.animateType(MarkerOptions.MarkerAnimateType.grow);
            Marker marker = (Marker)baiduMap.addOverlay(options);
            bleMarkers.add(marker);
        }
    }

    public void addSchoolMarker(SchoolInfo info, int index) {
        String gpsPoint = info.gps_point;
        // As for sites, a school without usable coordinates keeps a null place so the index
        // pairing with schoolInfos holds.
        if (info != null && !TextUtils.isEmpty(gpsPoint) && gpsPoint.contains(",")) {
            double longitude = Double.parseDouble(gpsPoint.split(",")[0]);
            double latitude = Double.parseDouble(gpsPoint.split(",")[1]);
            LatLng position = new LatLng(latitude, longitude);
            MarkerOptions options = new MarkerOptions().position(position).icon(schoolIcon).zIndex(index + 9).draggable(false);
            options.animateType(MarkerOptions.MarkerAnimateType.grow);
            Marker marker = (Marker)baiduMap.addOverlay(options);
            schoolMarkers.add(marker);
        } else {
            schoolMarkers.add(null);
        }
    }

    /**
     * Keeps the current zoom and only moves the centre; with no fix yet it does nothing.
     */
    private void moveToLocation(double latitude, double longitude) {
        if (currentLocation != null) {
            LatLng target = new LatLng(latitude, longitude);
            float zoom = baiduMap.getMapStatus().zoom;
            Logger.debug(TAG, "mBaiduMap.getMapStatus.zoom = " + zoom);
            MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(target)
                    .zoom(baiduMap.getMapStatus().zoom).build());
            baiduMap.setMapStatus(statusUpdate);
            // The my-location layer is shown for 3000 ms and then turned off again by the posted
            // runnable.
            baiduMap.setMyLocationEnabled(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    baiduMap.setMyLocationEnabled(false);
                }
            }, 3000L);
        }
    }

    /**
     * 按站点名去重
     */
    private ArrayList<AlarmSite> getAlarmBikeSites(ArrayList<AlarmSite> alarmSites) {
        // Keys on sitename, so a later entry with the same name replaces an earlier one; e.g.
        // sites A, B, A' give A' and B, in HashMap order rather than input order.
        HashMap<Object, AlarmSite> siteMap = new HashMap<>();
        ArrayList<AlarmSite> bikeSiteList = new ArrayList<>();
        for (AlarmSite site : alarmSites) {
            siteMap.put(site.sitename, site);
        }
        for (AlarmSite site : siteMap.values()) {
            bikeSiteList.add(site);
        }
        return bikeSiteList;
    }

    /**
     * A null status always refreshes the school layer. Otherwise it refreshes after moving beyond
     * shortMoveDistance, or when zooming out below 17 from the site layer.
     */
    private void onMapStatusMoved(MapStatus status) {
        if (status == null) {
            refreshSchoolMarkers();
        } else {

            if (status.target != null && lastLatLng != null) {
                double moveDistance = GeoUtils.distance(
                        status.target.longitude, status.target.latitude, lastLatLng.longitude,
                        lastLatLng.latitude);
                Logger.debug(TAG, "moveDistance 1=" + moveDistance);
                if (moveDistance > AppConstants.shortMoveDistance) {
                    baiduMap.hideInfoWindow();
                    refreshSchoolMarkers();
                } else {
                    // A short move still reloads the schools when the zoom drops below 17 from a
                    // level at or above 17.
                    if (status.zoom < 17 && lastZoom >= 17) {
                        baiduMap.hideInfoWindow();
                        refreshSchoolMarkers();
                    }
                }
                // Only reached when both centres exist; a null target leaves lastLatLng as it was.
                lastLatLng = status.target;
            }
        }
    }

    private void showBindLockPrompt() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The confirm opens the bind-lock screen.
        String des = getString(R.string.str_dialog_prompt_need_bind_lock);
        String yes = getString(R.string.str_dialog_btn_to_bind);
        String no = getString(R.string.str_dialog_btn_cancel);

        final CommonDialog dialog = new CommonDialog(MapViewActivity.this, des, yes, no, 60);
        dialog.show();

        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                dialog.dismiss();
                Intent intent = new Intent(MapViewActivity.this, BindBikeLockActivity.class);
                startActivity(intent);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    private void handleBoundBike(BoundBikeInfo bikeInfo) {
        // vlock_status 3 or 4 opens status dialog type 3 and 5 opens type 4; 0 or 2 opens the lock
        // page as type 1 unless insite_status is 2, which shows dialog type 5; 1 opens it as type
        // 2; other values open the page without a type.
        int vlockStatus = bikeInfo.vlock_status;
        if (vlockStatus == 3 || vlockStatus == 4) {
            new BikeStatusDialog(this, bikeInfo, 3).show();
        } else if (vlockStatus == 5) {
            new BikeStatusDialog(this, bikeInfo, 4).show();
        } else {
            Intent intent = new Intent(this, LockBikeActivity.class);
            switch (vlockStatus) {
                case 0:
                case 2:
                    if (bikeInfo.insite_status == 2) {
                        new BikeStatusDialog(this, bikeInfo, 5).show();
                        return;
                    }
                    intent.putExtra("lockPageType", 1);
                    break;
                case 1:
                    intent.putExtra("lockPageType", 2);
                    break;
                default:
                    break;
            }
            Bundle bundle = new Bundle();
            // The bound bike goes to LockBikeActivity as a Serializable under BindBikeInfo.
            bundle.putSerializable("BindBikeInfo", bikeInfo);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * 我的锁侧边栏菜单的布局（显示车牌号）
     */
    private void openBindBikeCard(BoundBikeInfo bikeInfo) {

        // Passes the bike under the same BindBikeInfo key that handleBoundBike uses.
        Intent intent = new Intent(this, MyBikeNumberCardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("BindBikeInfo", bikeInfo);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 打开左侧侧边栏
     */
    private void openDrawer() {

        // The head image is loaded each time before the drawer opens.
        loadHeadImage();

        drawerLayout.openDrawer(navView);
    }

    /**
     * 加载头像，本地缓存有效时直接使用本地文件
     */
    private void loadHeadImage() {
        currentUser = userManager.getUser();
        if (currentUser != null) {
            Logger.debug(TAG, "user.headimg = " + currentUser.headimg);
            Logger.debug(TAG, "sp.getString(BikeConstant.USER_HEAD_PORTRAIT_PIC_URL_KEY) = "
                    + userManager.getString("user_head_portrait_pic_url"));
            // Downloads (10024) when the flag is set or when the stored URL differs from the
            // user's, saving the new URL first; reuses the local file when the URLs match and the
            // file has content, and downloads when it is empty.
            if (!StringUtil.isBlank(currentUser.headimg)) {
                if (headImgChanged) {
                    headImgChanged = false;
                    ApiClient.loadImage(this, 10024, currentUser.headimg, headImage, progressDialog, false);
                } else if (currentUser.headimg.equals(userManager.getString("user_head_portrait_pic_url"))
                        && !TextUtils.isEmpty(userManager.getString("user_head_portrait_pic_url"))) {
                    File file = new File(userManager.getString("user_head_portrait_pic_local_file_path"));
                    try {
                        if (FileUtil.hasContent(file)) {
                            headImage.setSrcDrawable(BitmapUtil.loadBitmap(file));
                            headImage.postInvalidate();
                            Logger.warn(TAG, "load local pic !!");
                        } else {
                            headImgChanged = false;
                            ApiClient.loadImage(this, 10024, currentUser.headimg, headImage, progressDialog, false);
                        }
                    } catch (IOException e) {
                        // A failed read only logs; the header keeps its current image.
                        e.printStackTrace();
                    }
                } else {
                    userManager.putString("user_head_portrait_pic_url", currentUser.headimg);
                    headImgChanged = false;
                    ApiClient.loadImage(this, 10024, currentUser.headimg, headImage, progressDialog, false);
                }
            }
        }
    }

    private void openScanScreen() {
        // Result code 1 brings the scanned text back to onActivityResult.
        startActivityForResult(new Intent(context, CaptureActivity.class), 1);
    }

    @Override
    public void onResult(Object... args) {

        if (isFinishing()) {
            return;
        }

        // Image downloads are handled first because their payload is not a String.
        if (args.length > 1 && Integer.parseInt(args[1].toString()) == 10024) {
            if (args[0] == null) {
                Logger.debug(TAG, "image download error!");
                return;
            }

            if (args[0] instanceof Bitmap) {
                // The default path is stored once and reused by loadHeadImage to find the cached
                // file.
                if (TextUtils.isEmpty(userManager.getString("user_head_portrait_pic_local_file_path"))) {
                    userManager.putString("user_head_portrait_pic_local_file_path",
                            AppConstants.headPortraitPicPath);
                }

                File file = new File(
                        userManager.getString("user_head_portrait_pic_local_file_path"));
                // An existing file is deleted before saveBitmap writes the new image to the same
                // path.
                if (file.exists()) {
                    file.delete();
                } else {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                BitmapUtil.saveBitmap((Bitmap)args[0], file);
                headImage.setSrcDrawable((Bitmap)args[0]);
                headImage.postInvalidate();
                headImage.invalidate();
                return;
            }
        }

        String responseStr = (String)args[0];
        Logger.debug(TAG, "result=" + responseStr);

        // A null reply with an error message shows that message, or the generic failure text when
        // it is blank.
        if (responseStr == null && args.length > 2) {
            String errMsg = (String)args[2];

            Toast.makeText(this, StringUtil.isBlank(errMsg) ? getString(R.string.str_net_request_fail) : errMsg, Toast.LENGTH_SHORT).show();
            return;
        }

        // An expired session closes this screen.
        if (ActivityHelper.isSessionExpired(this, responseStr)) {
            finish();
            return;
        }

        // Replies that don't parse to an object are dropped here.
        JSONObject json = JSON.parseObject(responseStr);

        if (json == null) {
            return;
        }

        int request_type = Integer.parseInt(args[1].toString());

        switch (request_type) {
            case 10013:
                if (json.containsKey("success")) {
                    boolean success = json.getBoolean("success");
                    if (success) {
                        if (json.containsKey("result")) {
                            // Stores the list only; refreshSchoolMarkers draws it on its next
                            // call.
                            schoolInfos = (ArrayList<SchoolInfo>)JSONArray.parseArray(json.getString("result"), SchoolInfo.class);
                        }
                    } else {
                        showError(json);
                    }
                }
                break;
            case 10014:
            case 10015:
                if (json.containsKey("success")) {
                    boolean success = json.getBoolean("success");
                    if (success) {
                        if (json.containsKey("result")) {
                            // The new list replaces the old one, and addBikeSiteMarkers rebuilds
                            // bikeSiteMarkers in the same order.
                            bikeSites = (ArrayList<BikeSite>)JSONArray.parseArray(json.getString("result"), BikeSite.class);
                            addBikeSiteMarkers();

                            if (request_type == 10015) {

                                // Builds each marker's "longitude,latitude" text and compares it
                                // with gpsBikeSite, so the strings must match exactly; e.g.
                                // "116.4,39.91" matches a marker at longitude 116.4 and latitude
                                // 39.91 but not "116.40,39.91".
                                for (int i = 0; i < bikeSiteMarkers.size(); i++) {
                                    if (bikeSiteMarkers.get(i) != null && (bikeSiteMarkers.get(i).getPosition().longitude + ","
                                            + bikeSiteMarkers.get(i).getPosition().latitude)
                                            .equals(gpsBikeSite)) {
                                        showBikeSiteInfoWindow(bikeSiteMarkers.get(i));
                                        MapStatusUpdate statusUpdate = MapStatusUpdateFactory
                                                .zoomTo(17f);
                                        baiduMap.setMapStatus(statusUpdate);
                                        // lastZoom follows the jump to 17 so the next zoom-out
                                        // below 17 reloads schools.
                                        lastZoom = baiduMap.getMapStatus().zoom;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        showError(json);
                    }
                }
                break;
            case 10016:
            case 10017:
                if (json.containsKey("success")) {
                    boolean success = json.getBoolean("success");
                    if (success) {
                        Logger.debug(TAG, "result ->" + responseStr);
                        if (json.containsKey("result")) {
                            JSONObject result = json.getJSONObject("result");
                            // isBindBike false means no bike is bound, for both request codes.
                            boolean isBindBike = result.getBoolean("isBindBike");
                            if (isBindBike) {
                                BoundBikeInfo boundBikeInfo = JSON.parseObject(result.getString("bike"), BoundBikeInfo.class);

                                if (request_type == 10017) {
                                    openBindBikeCard(boundBikeInfo);// 我的锁页面显示
                                } else {
                                    handleBoundBike(boundBikeInfo);// 判断车锁状态开始使用车辆
                                }
                            } else {// 用户没绑定车辆，提示用户去绑定车锁
                                showBindLockPrompt();
                            }
                        }
                    } else {
                        showError(json);
                    }
                }
                break;
            case 10019:
                if (json.containsKey("success")) {
                    boolean success = json.getBoolean("success");
                    if (success) {
                        // Clears the stored user info and returns to login.
                        userManager.remove("userInfo");
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                    } else {
                        showError(json);
                    }
                }
                break;
            case 10030:
                if (json.containsKey("success")) {
                    boolean success = json.getBoolean("success");
                    // The user data is read from the reply before success is checked, so showError
                    // gets the parsed result on failure.
                    JSONObject result = parseUserResult(json, currentUser);
                    if (success) {
                        // Certification 3 goes on to the bound-bike check; any other value shows a
                        // certification prompt.
                        if (currentUser.certification == 3) {
                            if (loggedIn) {
                                checkBindBike();
                            } else if (currentUser == null || TextUtils.isEmpty(currentUser.remember_token)
                                    || TextUtils.isEmpty(currentUser.id)) {
                                goToLogin();
                            }
                        } else {
                            checkCertification();
                        }
                    } else {
                        showError(result);
                    }
                }
                break;
            case 10031:
                if (json.containsKey("success")) {
                    boolean success = json.getBoolean("success");
                    JSONObject result = parseUserResult(json, currentUser);
                    if (success) {
                        if (currentUser != null) {
                            ApiClient.queryRentStatus(this, 10055, currentUser.id, null);
                        }
                    } else {
                        showError(result);
                    }
                }
                break;
            case 10033:
                if (json.containsKey("success")) {
                    boolean success = json.getBoolean("success");
                    JSONObject result = parseUserResult(json, currentUser);
                    if (success) {
                        // Certified users get the trade check 10053; others see the prompt and the
                        // spinner is closed.
                        if (currentUser.certification == 3) {
                            ApiClient.queryRentStatus(this, 10053, currentUser.id, null);
                        } else {
                            checkCertification();
                            ProgressUtils.dismiss(progressDialog);
                        }
                    } else {
                        ProgressUtils.dismiss(progressDialog);
                        showError(result);
                    }
                }
                break;
            case 10034:
                if (json.containsKey("success")) {
                    boolean success = json.getBoolean("success");
                    if (success) {
                        if (json.containsKey("result")) {
                            JSONObject result = json.getJSONObject("result");
                            // The alarm list, its de-duplicated site list, the bike name and image
                            // all go to AlarmRouteActivity as one Serializable.
                            ArrayList<AlarmSite> alarmSites = (ArrayList<AlarmSite>)JSONArray.parseArray(result.getString("alarmlist"),
                                    AlarmSite.class);
                            Logger.debug(TAG, "alarmSites = " + alarmSites);
                            String bikeName = result.getString("bikename");
                            String bikeImg = result.getString("bikeimg");
                            AlarmBikeRouteInfo alarmInfo = new AlarmBikeRouteInfo(bikeName, bikeImg, alarmSites,
                                    getAlarmBikeSites(alarmSites));
                            Logger.debug(TAG, "getAlarmBikeSites(alarmSites) = " + getAlarmBikeSites(alarmSites));
                            Intent intent = new Intent(context, AlarmRouteActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("alarm_info", alarmInfo);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                    } else {
                        showError(json);
                    }
                }
                break;
            case 10041:
                if (json.containsKey("success")) {
                    boolean success = json.getBoolean("success");
                    if (success) {
                        JSONObject result = json.getJSONObject("result");

                        Logger.debug(TAG, "responseStr = " + result.toString());

                        // The status object is handed to the deposit payment screen.
                        AuthenticationStatus authenticationStatus = JSON.parseObject(result.toJSONString(), AuthenticationStatus.class);
                        Intent depositPayIntent = new Intent(this, RealNameAuthenticationPayActivity.class);
                        depositPayIntent.putExtra("authenticationStatus", authenticationStatus);

                        startActivity(depositPayIntent);
                    } else {
                        showError(json);
                    }
                }
                break;
            case 10046:
                if (json.containsKey("success")) {
                    boolean success = json.getBoolean("success");
                    if (success) {
                        if (json.containsKey("result")) {
                            RentInfo rent = JSON.parseObject(
                                    json.getString("result"), RentInfo.class);

                            User u = userManager.getUser();
                            // The stored user is marked as paid before the riding screen opens.
                            u.payed = 1;
                            userManager.saveUser(u);

                            Intent intent = new Intent(this, UsingBikeActivity.class);
                            intent.putExtra("clickItemStatus", 5);
                            ActivityHelper.applyRentResult(json, rent);
                            intent.putExtra("rentInfo", rent);
                            startActivity(intent);
                        }
                    } else {
                        showError(json);
                    }
                }
                break;
            case 10050:
                if (json.containsKey("success")) {
                    boolean success = json.getBoolean("success");
                    if (success) {
                        PaymentInfo paymentInfo = JSON.parseObject(
                                json.getString("result"), PaymentInfo.class);

                        Intent intent = new Intent(this, RouteSettlementActivity.class);
                        intent.putExtra("paymentInfo", paymentInfo);
                        startActivity(intent);
                    } else {
                        showError(json);
                    }
                }
                break;
            case 10053:
            case 10054:
                if (json.containsKey("success")) {
                    boolean success = json.getBoolean("success");
                    if (success) {
                        if (json.containsKey("result")) {

                            JSONObject result = json.getJSONObject("result");
                            // outTradeNo only changes when the reply holds out_trade_no, so an
                            // earlier trade number stays in place otherwise.
                            if (result.containsKey("out_trade_no")) {
                                outTradeNo = null;
                                outTradeNo = result.getString("out_trade_no");
                            }
                            if (!StringUtil.isBlank(outTradeNo)) {

                                // 10053 was sent with no spinner of its own, so the one from the
                                // rent button is closed here.
                                if (request_type == 10053) {
                                    ProgressUtils.dismiss(progressDialog);
                                }

                                // pay_status defaults to 0, which matches no case and leaves
                                // nothing to do.
                                payStatus = 0;
                                if (result.containsKey("pay_status")) {
                                    payStatus = result.getInteger("pay_status");
                                }
                                switch (payStatus) {
                                    case 1:// non-payment
                                        // For 10054 with no fix yet, a spinner shows for up to
                                        // 10000 ms; the location receiver then opens the riding
                                        // screen on the first fix, since outTradeNo is set,
                                        // payStatus is 1 and paymentChecked is false.
                                        if (request_type == 10054) {
                                            if (getCurrentLocation() == null) {// 尚未定位成功，先显示等待框
                                                ProgressUtils.show(progressDialog, this.context);

                                                (new Handler()).postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressUtils.dismiss(progressDialog);
                                                    }
                                                }, 10000L);

                                            } else {
                                                openUsingBike(outTradeNo);
                                                paymentChecked = true;
                                            }

                                        } else {
                                            // From the rent button an unpaid ride shows the
                                            // unfinished-rent dialog, whose confirm reopens the
                                            // riding screen.
                                            showUnfinishedRentPrompt();
                                        }
                                        break;

                                    case 2:// to payment

                                        // At startup a trade awaiting payment goes straight to
                                        // settlement; from the rent button the dialog asks first.
                                        if (request_type == 10054) {

                                            ApiClient.fetchPaymentInfo(MapViewActivity.this, 10050,
                                                    outTradeNo, currentUser.id, progressDialog);
                                        } else {
                                            showUnfinishedRentDialog(true, outTradeNo);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (request_type == 10053) {
                                ProgressUtils.dismiss(progressDialog);
                                if (userManager.getUser() != null && userManager.getUser().certification != 3) {
                                    checkCertification();
                                } else {
                                    if (!ActivityHelper.isLocationEnabled(this)) {
                                        ToastUtils.showLongCentered(this, getString(R.string.str_please_open_location), true);
                                    } else {
                                        if (getCurrentLocation() == null) {
                                            checkLocationPermission();
                                            ToastUtils.showLongCentered(this, getString(R.string.str_wait_location), true);
                                        } else {

                                            // deposit is a string parsed as a float; e.g. "0.00"
                                            // gives 0 and shows the deposit prompt, "99" goes on
                                            // to the refund check.
                                            if (userManager.getUser() != null && Float.parseFloat(userManager.getUser().deposit) <= 0f) {// 未交保证金
                                                showNoDepositPrompt();
                                            } else if (userManager.getUser() != null && Float.parseFloat(userManager.getUser().deposit) > 0f
                                                    && (currentUser.refound_status == 1 || currentUser.refound_status == 3)) {// 退款中或已退款，不能再租车
                                                showNoDepositRefundPrompt();
                                            } else {
                                                startScan();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (request_type == 10053) {
                            ProgressUtils.dismiss(progressDialog);
                        }
                        showError(json);

                    }
                }
                break;
            // refund is false only when a successful reply carries out_trade_no and the deposit is
            // above 0; the break inside then leaves the switch, and every other case reaches the
            // true intent below.
            case 10055:
                if (json.containsKey("success") && json.getBoolean("success")
                        && json.containsKey("result")) {
                    JSONObject result = json.getJSONObject("result");
                    if (result.containsKey("out_trade_no")) {
                        result.getString("out_trade_no");
                        if (currentUser != null && Float.parseFloat(currentUser.deposit) > 0f) {
                            startActivity(new Intent(this, MyInformationActivity.class).putExtra("refund", false));
                            break;
                        }
                    }
                }
                startActivity(new Intent(this, MyInformationActivity.class).putExtra("refund", true));
                break;
            case 10061:
                if (json.containsKey("success")) {
                    boolean success = json.getBoolean("success");
                    if (success) {
                        String faqInfo = json.getString("result");
                        Intent intent = new Intent(this, GuideActivity.class);
                        intent.putExtra("faqInfo", faqInfo);
                        startActivity(intent);
                    } else {
                        showError(json);
                    }
                }
                break;
            case 10080:
                if (json.containsKey("success")) {
                    boolean success = json.getBoolean("success");
                    if (success) {
                        // An empty list draws nothing, leaving the Bluetooth markers drawn earlier
                        // on the map.
                        String result = json.getString("result");
                        if (!TextUtils.isEmpty(result)) {
                            bleBikes = (ArrayList<BleBike>)JSONArray.parseArray(result, BleBike.class);
                            if (bleBikes.size() != 0) {
                                addBleMarkers();
                            }
                        }
                    } else {
                        showError(json);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only informs that renting is blocked; both buttons close the dialog.
     */
    private void showNoDepositRefundPrompt() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String des = getString(R.string.str_rentbike_no_deposit_refund_prompt);
        String yes = getString(R.string.str_dialog_btn_ok);
        String no = "";

        final CommonDialog dialog = new CommonDialog(MapViewActivity.this, des, yes, no, 60);
        dialog.show();

        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    private void showNoDepositPrompt() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String des = getString(R.string.str_rentbike_no_deposit_prompt);
        String yes = getString(R.string.str_dialog_btn_deposit_pay);
        String no = getString(R.string.str_dialog_btn_cancel);

        final CommonDialog dialog = new CommonDialog(MapViewActivity.this, des, yes, no, 60);

        dialog.show();

        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                dialog.dismiss();

                // The confirm asks for the authentication status (10041), whose reply opens the
                // deposit payment screen.
                final User user = userManager.getUser();
                if (user != null) {
                    ApiClient.queryAuthenticationStatus(MapViewActivity.this.context, 10041, user.id, null);
                }
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    private void showUnfinishedRentPrompt() {
        showUnfinishedRentDialog(false, "");
    }

    protected void startScan() {

        ActivityHelper.reset();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkStoragePermission();
        } else {
            openScanScreen();
        }
    }

    protected void checkStoragePermission() {

        Logger.info(TAG, "Show contacts button pressed. Checking permissions.");

        // All three of read storage, write storage and camera must be granted to open the scanner
        // directly.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Logger.info(TAG, "Contact permissions have already been granted. Displaying contact details.");
            openScanScreen();
        } else {
            Logger.info(TAG,
                    "Contact permissions has NOT been granted. Requesting permissions.");
            requestStoragePermission();
        }
    }

    /**
     * 请求存储和相机权限<br/>
     */
    protected void requestStoragePermission() {
        // Code 10003 routes the user's answer to the scan branch of onRequestPermissionsResult,
        // which opens the scanner or explains the denial.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    AppConstants.storageCameraPermissions,
                    10001);

        } else {
            Logger.info(TAG,
                    "Displaying contacts permission rationale to provide additional context.");

            ActivityCompat.requestPermissions(this, AppConstants.storageCameraPermissions, 10003);
        }
    }

    /**
     * Receives each location fix, pushes it to the map and to a running UsingBikeActivity, centres
     * the map on the first fix and later checks for Bluetooth-bike refetches.
     */
    public class LocationReceiver implements BDLocationListener {

        @Override
        protected Object clone() throws CloneNotSupportedException {

            return super.clone();
        }

        @Override
        public void onReceiveLocation(final BDLocation location) {
            // When the fix or the map is missing but the client is running, a new fix is
            // requested.
            if (location != null && mapView != null && baiduMap != null) {

                currentLocation = location;

                // Accuracy 0 draws the my-location marker without an accuracy circle.
                MyLocationData locationData = new MyLocationData.Builder()
                        .accuracy(0f).direction(location.getDirection())
                        .latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                baiduMap.setMyLocationData(locationData);
                // The riding screen, when open, gets the same location data.
                if (UsingBikeActivity.currentInstance != null) {
                    UsingBikeActivity.currentInstance.updateMyLocation(locationData);
                }

                LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                TextView gpsTextView = (TextView)findViewById(R.id.gps_tv);
                // For the four phone numbers listed, the raw coordinates are shown in large red
                // text.
                if (userManager != null && userManager.getUser() != null
                        && (userManager.getUser().phone.equals("10000000001")
                        || userManager.getUser().phone.equals("10000000002")
                        || userManager.getUser().phone.equals("10000000003")
                        || userManager.getUser().phone.equals("10000000004"))) {

                    gpsTextView.setVisibility(View.VISIBLE);
                    gpsTextView.setText(location.getLatitude() + "         "
                            + location.getLongitude());
                    gpsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
                    gpsTextView.setTextColor(Color.parseColor("#FF0000"));
                }

                MapStatus.Builder builder = new MapStatus.Builder();
                if (baiduMap == null || baiduMap.getMapStatus() == null) {
                    return;
                }
                // The camera target is the fix, keeping the current zoom.
                builder.target(currentLatLng).zoom(baiduMap.getMapStatus().zoom);

                if (firstLocation) {

                    // lastLatLng is seeded here, which makes the distance checks in the other
                    // paths work.
                    lastLatLng = currentLatLng;
                    firstLocation = false;

                    baiduMap.animateMapStatus(
                            MapStatusUpdateFactory.newMapStatus(builder.build()));

                    // The layer refresh uses the status read right after the animation starts.
                    onZoomChanged(baiduMap.getMapStatus());

                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // A second, non-animated move 1000 ms later centres on the fix and
                            // flashes the my-location marker for 3 seconds.
                            moveToLocation(location.getLatitude(), location.getLongitude());
                        }
                    }, 1000L);

                    // The first fix fetches Bluetooth bikes around it without any distance check.
                    bleBikes.clear();
                    ApiClient.getNearbyBleBikes(context, 10080,
                            location.getLatitude(),
                            location.getLongitude(), null);
                } else {
                    // Later fixes go through case 1, which refetches only after a long move.
                    handleLocationUpdate(1, null, location);
                }

                // A pending unpaid trade found before the first fix opens the riding screen here
                // once, after which paymentChecked stops further openings.
                if (!StringUtil.isBlank(outTradeNo) && !paymentChecked
                        && payStatus == 1) {
                    openUsingBike(outTradeNo);
                    ProgressUtils.dismiss(progressDialog);
                    paymentChecked = true;
                }
            } else if (locationClient != null && locationClient.isStarted()) {
                locationClient.requestLocation();
            }

        }
    }

}
