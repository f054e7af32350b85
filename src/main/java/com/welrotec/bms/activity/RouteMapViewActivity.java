/*
 * Shows a Baidu map of schools and bike sites, follows the device location, and routes the user to
 * the lock, number card, login, bike binding and authentication screens. Map status changes, the
 * zoom buttons and the first location fix all lead to onZoomChanged or onZoomChangedTarget, which
 * split on zoom 16: at or above it, sites near the center are requested with code 10014, and below
 * it the school list is requested with code 10013. ApiClient replies come back through onResult,
 * keyed by request code, and replace schoolInfos or bikeSites before the markers are redrawn.
 * schoolMarkers and bikeSiteMarkers hold one entry per list item, null where no marker was drawn,
 * so a clicked marker's index finds its item. lastTarget and lastZoom are shared by every load
 * check and record where the last check was made from.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.model.BikeSite;
import com.welrotec.bms.model.BoundBikeInfo;
import com.welrotec.bms.model.SchoolInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.DisplayUtil;
import com.welrotec.bms.util.GeoUtils;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.PermissionUtils;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.BikeStatusDialog;
import com.welrotec.bms.widget.CommonDialog;
import com.welrotec.bms.widget.CommonDialog.ConfirmCallback;
import com.welrotec.bms.widget.PushAlarmDialog;
import com.welrotec.bms.widget.ToastUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.InfoWindow.OnInfoWindowClickListener;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click and touch listener. onClick tells the lock button apart by identity,
 * because that button is built in code without an id, and tells every other view apart by resource
 * id.
 */
public class RouteMapViewActivity extends BaseActivity implements OnClickListener, OnTouchListener
{
	private static final String TAG = RouteMapViewActivity.class.getSimpleName();

	/**
	 * Set to this activity in onCreate and set back to null in onDestroy.
	 */
	public static RouteMapViewActivity instance = null;
	private MapView mapView;

	private BaiduMap baiduMap;
	private DrawerLayout drawerLayout = null;

	private User user;

	// 定位相关
	private LocationClient locationClient;
	/**
	 * When true, the next location fix seeds lastTarget, animates the camera there at zoom 17 and
	 * runs a bike-site check. It is set in onCreate and by the location button, and cleared by
	 * that fix.
	 */
	private boolean isFirstLocation;
	/**
	 * Newest fix stored by LocationReceiver. It is null until the first fix, and moveTo does
	 * nothing while it is null.
	 */
	private BDLocation lastLocation;

	private LinearLayout navView;
	/**
	 * Recomputed in onResume from whether userManager holds a user. It gates the drawer, the rent
	 * button and the bound-bike query that follows a user info reply.
	 */
	public boolean isLoggedIn = false;

	private FrameLayout mainPart;

	/**
	 * Popup last shown for a marker. Map taps, clicks and load checks close it through
	 * hideInfoWindow.
	 */
	private InfoWindow infoWindow;

	/**
	 * Replaced as a whole by the parsed 10013 and 10014 replies. Positions match those in
	 * schoolMarkers and bikeSiteMarkers, so a marker's index finds its item.
	 */
	private ArrayList<SchoolInfo> schoolInfos;
	private ArrayList<BikeSite> bikeSites;

	private BDLocationListener locationListener;

	/**
	 * Marker icons are decoded once when the activity object is built. The bitmap heights of
	 * schoolIcon and bikeSiteNormalIcon also set how far the info windows sit from their markers.
	 */
	private BitmapDescriptor schoolIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_school_pos);
	private BitmapDescriptor bikeSiteNormalIcon = BitmapDescriptorFactory.fromResource(R.mipmap.bike_site_normal);
	private BitmapDescriptor bikeSiteRentIcon = BitmapDescriptorFactory.fromResource(R.mipmap.bike_site_rent);
	private BitmapDescriptor bikeSiteSecurityIcon = BitmapDescriptorFactory.fromResource(R.mipmap.bike_site_security);
	private BitmapDescriptor currentPosIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_current_pos);

	private ImageView menuButton = null;
	private ImageView locationButton = null;
	private ImageView myLockButton = null;
	private ImageView rentBikeButton = null;

	private TextView myInformationMenuItem = null;
	private TextView lockMenuItem = null;

	private TextView hintText = null;

	private ImageView zoomInButton = null;
	private ImageView zoomOutButton = null;
	
	private RelativeLayout otherPart = null;

	/**
	 * Zoom recorded at the last check. It is compared with 16 so that crossing the threshold
	 * triggers a reload even when the map barely moved.
	 */
	private float lastZoom = 0;

	/**
	 * Index i holds the marker for item i of the matching list, or null when that item had no
	 * usable gps_point. The marker click handler depends on this pairing.
	 */
	private ArrayList<Marker> schoolMarkers = new ArrayList<Marker>();
	private ArrayList<Marker> bikeSiteMarkers = new ArrayList<Marker>();

	/**
	 * Map center from the last check. It stays null until the first location fix, and the distance
	 * checks neither request nor track anything while it is null.
	 */
	private LatLng lastTarget = null;

	/**
	 * Builds the lock button in code and pins it horizontally centred, 36 dp above the bottom of
	 * other_part. initViews calls it, and onResume calls it again if the button does not exist
	 * yet. onPause detaches the button, so it must never be added while it still has a parent.
	 */
	private void addMyLockButton()
	{
		otherPart=(RelativeLayout)findViewById(R.id.other_part);
		myLockButton = new ImageButton(this);
		myLockButton.setBackgroundResource(R.drawable.btn_map_view_bottom_bg_color);
		myLockButton.setImageResource(R.drawable.btn_my_lock_label);
		// Half the screen width after removing 8 dp per side. For example, a 1080 px screen at
		// density 3 gives (1080 - 48) / 2 = 516 px.
		int width = (int) ((DisplayUtil.screenWidth - 16 * DisplayUtil.density) / 2);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.width = width;
		myLockButton.setPadding(0, (int) (12 * DisplayUtil.density), 0, (int) (12 * DisplayUtil.density));
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		lp.bottomMargin = (int) (36 * DisplayUtil.density);
		myLockButton.setLayoutParams(lp);
		myLockButton.setOnClickListener(this);
		otherPart.addView(myLockButton);
	}

	/**
	 * 初始化地图
	 */
	private void initMap()
	{
		// Builds the map view in code and inserts it at index 0 of main_part. Because FrameLayout
		// draws children in order, the buttons declared in the layout draw above the map.
		BaiduMapOptions options = new BaiduMapOptions();
		options.zoomControlsEnabled(false);
		// The SDK's zoom controls are turned off, and the activity's own zoom buttons wired in
		// setZoomListeners are used instead.
		options.zoomControlsPosition(new Point(DisplayUtil.screenWidth - 146, 360));
		mapView = new MapView(this, options);
		mainPart.addView(mapView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		baiduMap = mapView.getMap();

		// Zoom 17 is at or above the 16 threshold, so the map opens in bike-site range.
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(17.0f);
		baiduMap.setMapStatus(msu);

		// Three fixed points are drawn as a 7 px grey polyline, with an outlined circle on each
		// point. The first point is the starting center until a location fix moves the camera.
		LatLng pt1 = new LatLng(31.268536, 120.731157);
		LatLng pt2 = new LatLng(31.269902, 120.731427);
		LatLng pt3 = new LatLng(31.2701118, 120.732783);

		// 设置中心点
		MapStatusUpdate u2 = MapStatusUpdateFactory.newLatLng(pt1);
		baiduMap.setMapStatus(u2);
		List<LatLng> pts = new ArrayList<LatLng>();
		pts.add(pt1);
		pts.add(pt2);
		pts.add(pt3);
		// 设定折线的坐标数组
		OverlayOptions polylineOptions = new PolylineOptions().points(pts).color(Color.parseColor("#FFCCCCCC")).width(7);
		baiduMap.addOverlay(polylineOptions);

		// 显示线路的点
		List<OverlayOptions> display = new ArrayList<OverlayOptions>();
		Stroke stroke = new Stroke(2, 0xFF666666);
		// A fill of 0x00 has zero alpha, so only the 2 px grey stroke of each circle is visible.
		CircleOptions co1 = new CircleOptions().radius(10).center(pt1).stroke(stroke).fillColor(0x00);
		CircleOptions co2 = new CircleOptions().radius(10).center(pt2).stroke(stroke).fillColor(0x00);
		CircleOptions co3 = new CircleOptions().radius(10).center(pt3).stroke(stroke).fillColor(0x00);
		display.add(co1);
		display.add(co2);
		display.add(co3);

		baiduMap.addOverlays(display);

		// 设置地图点击事件监听者
		OnMapClickListener mapClickListener = new OnMapClickListener()
		{
			@Override
			public boolean onMapPoiClick(MapPoi poi)
			{
				return true;
			}

			@Override
			public void onMapClick(LatLng latLng)
			{
				// Tapping empty map closes any open marker popup.
				baiduMap.hideInfoWindow();
			}
		};
		baiduMap.setOnMapClickListener(mapClickListener);

		OnMapStatusChangeListener mapStatusChangeListener = new OnMapStatusChangeListener()
		{

			@Override
			public void onMapStatusChangeStart(MapStatus status)
			{
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status)
			{
				// Checks run only when a status change finishes, not while it is in progress. The
				// finished status supplies both the zoom and the target.
				onZoomChanged(status.zoom, status);
			}

			@Override
			public void onMapStatusChange(MapStatus status)
			{
			}
		};

		baiduMap.setOnMapStatusChangeListener(mapStatusChangeListener);

		OnMarkerClickListener markerClickListener = new OnMarkerClickListener()
		{
			@Override
			public boolean onMarkerClick(Marker marker)
			{
				// The marker's position in schoolMarkers is also its index into schoolInfos. Any
				// marker not found there is treated as a bike site, and its index is looked up in
				// bikeSiteMarkers.
				if (schoolMarkers.indexOf(marker) != -1)
				{
					SchoolInfo si = schoolInfos.get((schoolMarkers.indexOf(marker)));
					LayoutInflater layoutInflater = getLayoutInflater();
					View mapPanelView = layoutInflater.inflate(R.layout.map_panel_school, null);
					mapPanelView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

					TextView toBikeSiteModeTV = ((TextView) mapPanelView.findViewById(R.id.to_bike_site_mode));
					toBikeSiteModeTV.setOnClickListener(RouteMapViewActivity.this);
					Logger.debug(TAG, "schoolInfo.gps_point="+si.gps_point);
					// The school's gps_point and the SchoolInfo are attached as view tags. onClick
					// reads them back for to_bike_site_mode and for to_school_detail_view.
					toBikeSiteModeTV.setTag(R.id.tag_school_gps_location, si.gps_point);

					TextView toSchoolDetailTV = ((TextView) mapPanelView.findViewById(R.id.to_school_detail_view));
					toSchoolDetailTV.setOnClickListener(RouteMapViewActivity.this);
					toSchoolDetailTV.setTag(R.id.tag_school_info, si);
					Logger.debug(TAG, "info = "+si.toString());

					TextView numberTV = ((TextView) mapPanelView.findViewById(R.id.bike_site_number));
					numberTV.setText(String.format(RouteMapViewActivity.this.getString(R.string.str_panel_bike_site_number), si.site_count));

					mapPanelView.setOnClickListener(RouteMapViewActivity.this);

					TextView schoolAreaNameTV = (TextView) mapPanelView.findViewById(R.id.school_area_name);
					schoolAreaNameTV.setText(si.name);
					// Panel width is the measured name width plus 16 dp of padding on each side,
					// clamped between half and four fifths of the screen. For example, on a 1080
					// px screen at density 3, a 300 px name gives 300 + 96 = 396. That is below
					// 540, so 540 is used.
					int width = (int) (ActivityHelper.measureView(schoolAreaNameTV)[0] + 16 * DisplayUtil.density * 2);
					if (width > (DisplayUtil.screenWidth * 4 / 5))
					{
						width = DisplayUtil.screenWidth * 4 / 5;
						mapPanelView.getLayoutParams().width = width;
						mapPanelView.requestLayout();
					}
					else if (width < (DisplayUtil.screenWidth / 2))
					{
						width = DisplayUtil.screenWidth / 2;
						mapPanelView.setMinimumWidth(width);
					}
					// Whichever branch ran, the clamped width is written into fresh params, so it
					// always takes effect.
					LinearLayout.LayoutParams mpLayoutParams = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					mpLayoutParams.width = width;
					mapPanelView.setLayoutParams(mpLayoutParams);
					// mapPanelView carries LinearLayout params, so it is placed inside a
					// full-width LinearLayout before going into the info window.
					LinearLayout wrapper = new LinearLayout(context);
					wrapper.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					wrapper.addView(mapPanelView);
					OnInfoWindowClickListener listener = new OnInfoWindowClickListener()
					{

						@Override
						public void onInfoWindowClick()
						{
							baiduMap.hideInfoWindow();
						}
					};
					LatLng ll = marker.getPosition();
					// This window is built from the view itself and has no click listener. Its y
					// offset is minus the icon height plus 20 px; for example, a 60 px icon gives
					// -40.
					infoWindow = new InfoWindow(wrapper, ll, -schoolIcon.getBitmap().getHeight() + 20);
					baiduMap.showInfoWindow(infoWindow);
				}
				else
				{
					// Bike-site branch: the marker's index in bikeSiteMarkers selects the
					// BikeSite, and the offset below uses the normal icon's height whatever the
					// site type.
					BikeSite bs = bikeSites.get(bikeSiteMarkers.indexOf(marker));
					LayoutInflater layoutInflater = getLayoutInflater();
					View mapPanelView = layoutInflater.inflate(R.layout.map_panel_bike_site, null);
					TextView bikeSiteNameTV = (TextView) mapPanelView.findViewById(R.id.bike_site_name);
					bikeSiteNameTV.setText(String.valueOf(bs.name));

					TextView securityStatusTV = (TextView) mapPanelView.findViewById(R.id.security_status);
					securityStatusTV.setText(String.valueOf(bs.bike_count));

					TextView canRentBikeCountTV = (TextView) mapPanelView.findViewById(R.id.can_rent_bike_count);
					canRentBikeCountTV.setText(String.valueOf(bs.available_count));
					// Type 1 hides both counts, type 2 keeps only bike_count, and type 3 keeps
					// only available_count. Any other type shows both counts.
					switch (bs.type)
					{
						case 1: //普通车辆
							securityStatusTV.setVisibility(View.GONE);
							canRentBikeCountTV.setVisibility(View.GONE);
							break;
						case 2: //安全点
							canRentBikeCountTV.setVisibility(View.GONE);
							break;
						case 3: //投放点
							securityStatusTV.setVisibility(View.GONE);
							break;
					}

					OnInfoWindowClickListener listener = new OnInfoWindowClickListener()
					{
						@Override
						public void onInfoWindowClick()
						{
							baiduMap.hideInfoWindow();
						}
					};
					LatLng ll = marker.getPosition();
					// Here the window is built from a bitmap of the panel, and it takes the
					// listener that hides it when tapped.
					infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(mapPanelView), ll, -bikeSiteNormalIcon
							.getBitmap().getHeight() + 20, listener);
					baiduMap.showInfoWindow(infoWindow);
				}

				return true;
			}
		};

		baiduMap.setOnMarkerClickListener(markerClickListener);
	}

	/**
	 * Zoom in steps only while the zoom is below 21, and zoom out only while it is 4 or more. At a
	 * limit, a toast is shown and that button is disabled; stepping the other way enables it
	 * again. For example, at 20.5 zoom in still steps, and at 21 it disables itself.
	 */
	private void setZoomListeners()
	{
		zoomInButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A tap that isFastClick rejects does nothing at all, not even the load check.
				if (!isFastClick())
				{
					float zoom = baiduMap.getMapStatus().zoom;
					Logger.debug(TAG, Float.toString(zoom));
					if (zoom < 21.0f)
					{
						baiduMap.setMapStatus(MapStatusUpdateFactory.zoomIn());
						zoomOutButton.setEnabled(true);
					}
					else
					{
						ToastUtils.showShort(context, getString(R.string.str_map_zoom_in_max));
						zoomInButton.setEnabled(false);
					}

					// The check gets the zoom read before the step, together with the status after
					// it. The status listener also runs its own check once the step finishes.
					onZoomChanged(zoom, baiduMap.getMapStatus());
				}
			}
		});

		zoomOutButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!isFastClick())
				{
					float zoom = baiduMap.getMapStatus().zoom;
					if (zoom >= 4.0f)
					{
						baiduMap.setMapStatus(MapStatusUpdateFactory.zoomOut());

						zoomInButton.setEnabled(true);
					}
					else
					{
						ToastUtils.showShort(context, getString(R.string.str_map_zoom_out_max));
						zoomOutButton.setEnabled(false);
					}

					onZoomChanged(zoom, baiduMap.getMapStatus());
				}
			}
		});
	}

	/**
	 * Clears both marker lists before drawing, so school and bike-site markers never show at the
	 * same time, and indexes restart at 0 to match schoolInfos.
	 */
	private void showSchoolMarkers()
	{
		clearMarkers();

		int size = schoolInfos.size();
		for (int i = 0; i < size; i++)
		{
			addSchoolMarker(schoolInfos.get(i), i);
		}

	}

	private void showBikeSiteMarkers()
	{
		// Closes any progress dialog still open from the site request before redrawing.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		clearMarkers();

		int size = bikeSites.size();

		for (int i = 0; i < size; i++)
		{
			addBikeSiteMarker(bikeSites.get(i), i);
		}
	}

	/**
	 * Null entries left by skipped items are passed over. Both lists are then emptied, so the next
	 * list drawn starts its indexes at 0.
	 */
	private void clearMarkers()
	{
		for (Marker marker : schoolMarkers)
		{
			if (marker != null)
			{
				marker.remove();
			}
		}
		schoolMarkers.clear();

		for (Marker marker : bikeSiteMarkers)
		{
			if (marker != null)
			{
				marker.remove();
			}
		}
		bikeSiteMarkers.clear();

	}

	/**
	 * Requests the profile with code 10030. In onResult, that reply leads to the authentication
	 * prompt, the bound-bike query or the login prompt. Without a stored user, only a toast is
	 * shown and nothing is requested.
	 */
	private void requestUserInfo()
	{
		user = userManager.getUser();
		if (user == null)
		{
			ToastUtils.showLongCentered(RouteMapViewActivity.this, "no user info!", true);
			return;
		}
		ApiClient.queryUserInfo(RouteMapViewActivity.this, 10030, progressDialog, user.phone);
	}

	/**
	 * A user counts as signed in only when remember_token and id are both non-empty. Otherwise
	 * login is offered instead of sending request 10016.
	 */
	private void queryBoundBike()
	{
		User user = userManager.getUser();
		if (user == null || TextUtils.isEmpty(user.remember_token) || TextUtils.isEmpty(user.id))
		{
			showLoginDialog();
		}
		else
		{
			ApiClient.queryBoundBike(RouteMapViewActivity.this, 10016, user.id, progressDialog,
					true);
		}
	}

	/**
	 * Confirming opens LoginActivity and finishes this activity; cancelling only closes the
	 * dialog.
	 */
	private void showLoginDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		String prompt = getString(R.string.str_dialog_prompt_need_login);
		String confirmButton = getString(R.string.str_dialog_btn_to_login);
		String cancelButton = getString(R.string.str_dialog_btn_cancel);
		final CommonDialog dialog = new CommonDialog(RouteMapViewActivity.this, prompt, confirmButton, cancelButton, 60);
		dialog.show();
		dialog.setConfirmCallback(new ConfirmCallback()
		{
			@Override
			public void onConfirm()
			{
				dialog.dismiss();
				Intent intent = new Intent(RouteMapViewActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}

			@Override
			public void onCancel()
			{
				dialog.dismiss();
			}
		});
	}

	/**
	 * Starts locating, after a permission check on Android 6 and later, and takes the null-status
	 * path of checkMoveDistance to request the school list at once.
	 */
	private void initLocation()
	{
		initLocationIfPermitted();
		checkMoveDistance(null);
	}

	/**
	 * 显示设置对话框
	 */
	private void showLocationSettingDialog()
	{
		// Confirming opens the system location settings with request code 0. onActivityResult
		// handles that code by retrying location or exiting.
		String prompt = getString(R.string.str_dialog_prompt_need_open_location);
		String confirmButton = getString(R.string.str_dialog_btn_open_location);
		String cancelButton = getString(R.string.str_dialog_btn_cancel);
		final CommonDialog dialog = new CommonDialog(RouteMapViewActivity.this, prompt, confirmButton, cancelButton, 60);
		dialog.show();
		dialog.setConfirmCallback(new ConfirmCallback()
		{
			@Override
			public void onConfirm()
			{
				dialog.dismiss();
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, 0);
			}

			@Override
			public void onCancel()
			{
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shown when a bound-bike reply reports no bound bike. Confirming opens BindBikeLockActivity
	 * and leaves this screen running.
	 */
	private void showBindLockDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		String prompt = getString(R.string.str_dialog_prompt_need_bind_lock);
		String confirmButton = getString(R.string.str_dialog_btn_to_bind);
		String cancelButton = getString(R.string.str_dialog_btn_cancel);
		final CommonDialog dialog = new CommonDialog(this, prompt, confirmButton, cancelButton, 60);
		dialog.show();
		dialog.setConfirmCallback(new ConfirmCallback()
		{
			@Override
			public void onConfirm()
			{
				dialog.dismiss();
				Intent intent = new Intent(RouteMapViewActivity.this, BindBikeLockActivity.class);
				startActivity(intent);
			}

			@Override
			public void onCancel()
			{
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shown when a successful user info reply has a certification other than 3. Confirming opens
	 * AuthenticationActivity.
	 */
	private void showAuthenticationDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		String prompt = getString(R.string.str_prompt_need_apply_authentication);
		String confirmButton = getString(R.string.str_dialog_apply_authentication_now);
		String cancelButton = getString(R.string.str_dialog_btn_cancel);
		final CommonDialog dialog = new CommonDialog(this, prompt, confirmButton, cancelButton, 60);
		dialog.show();
		dialog.setConfirmCallback(new ConfirmCallback()
		{
			@Override
			public void onConfirm()
			{
				dialog.dismiss();
				startActivity(new Intent(RouteMapViewActivity.this.context, AuthenticationActivity.class));
			}

			@Override
			public void onCancel()
			{
				dialog.dismiss();
			}
		});
	}

	/**
	 * When the reply has a result key, it parses result, reads userDto from it into user, and
	 * stores that user. The value returned is then the inner result object, which onResult passes
	 * to showError on failure. Without a result key, the reply object comes back unchanged and
	 * user is not touched.
	 */
	private JSONObject handleUserResponse(String result, JSONObject jsonObj)
	{
		Logger.debug(TAG, "result xxxx ->" + result);
		if (jsonObj.containsKey("result"))
		{
			// jsonObj is reassigned here, which is why the caller gets the inner object rather
			// than the outer reply.
			jsonObj = JSON.parseObject(jsonObj.getString("result"));
			String userStr = jsonObj.getString("userDto");
			Logger.debug(TAG, "map view response json user->" + userStr);
			user = null;

			user = JSONObject.parseObject(userStr, User.class);

			userManager.saveUser(user);
			userManager.getUser();
		}

		return jsonObj;
	}

	/**
	 * Recenters on the point without changing the zoom, and only once a fix exists. The
	 * coordinates passed in are used, not lastLocation.
	 */
	private void moveTo(double latitude, double longitude)
	{
		if (lastLocation != null)
		{
			LatLng latlng = new LatLng(latitude, longitude);
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(latlng).build());
			baiduMap.setMapStatus(u);
		}
	}

	/**
	 * Zoom 16 or more goes to bike-site loading and anything below goes to school loading.
	 * lastZoom is then set to this zoom, even when the check itself skipped tracking because
	 * lastTarget was null.
	 */
	private void onZoomChanged(float zoom, MapStatus status)
	{
		Logger.debug(TAG, "zoom is " + zoom);

		if (zoom >= 16)
		{
			checkMoveDistanceAndLoad(status);
		}
		else if (zoom < 16)
		{
			checkMoveDistance(status);
		}

		lastZoom = zoom;
	}

	/**
	 * Same split as onZoomChanged, but for a zoom and LatLng pair. The first location fix is its
	 * only caller.
	 */
	private void onZoomChangedTarget(float zoom, LatLng target)
	{
		Logger.debug(TAG, "zoom is " + zoom);
		if (zoom >= 16)
		{
			checkMoveDistanceFromLocation(zoom, target);
		}
		else if (zoom < 16)
		{
			checkMoveDistanceLatLng(zoom, target);
		}

		lastZoom = zoom;
	}

	/**
	 * Either branch requests the permissions in AppConstants.locationPermissions with code 10001,
	 * and onRequestPermissionsResult handles the answer.
	 */
	private void requestLocationPermission(final View anchor)
	{
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			// 直接请求定位权限
			ActivityCompat.requestPermissions(this, AppConstants.locationPermissions, 10001);
		}
		else
		{
			Logger.info(TAG, "Displaying contacts permission rationale to provide additional context.");
			ActivityCompat.requestPermissions(this, AppConstants.locationPermissions, 10001);
		}
	}

	/**
	 * Receives ApiClient replies. objects[0] is the reply string or null, objects[1] is the
	 * request code, and objects[2] is read as an error message when the reply is null. Replies
	 * that arrive while the activity is finishing are dropped.
	 */
	@Override
	public void onResult(Object... objects)
	{
		if (!this.isFinishing())
		{
			String result = (String) objects[0];
			Logger.debug(TAG, "result=" + result);
			if (result == null)
			{
				String errorMsg = (String) objects[2];
				Toast.makeText(
						RouteMapViewActivity.this,
						StringUtil.isBlank(errorMsg) ? this.getString(R.string.str_net_request_fail) : errorMsg,
						Toast.LENGTH_SHORT).show();
			}
			else
			{

				// An expired session finishes this activity before the reply is parsed.
				if (ActivityHelper.isSessionExpired(this, result))
				{
					finish();
					return;
				}

				JSONObject jsonObj = JSON.parseObject(result);
				// The request code passed to ApiClient selects the branch; codes without a case
				// are parsed and then ignored.
				int reqType = Integer.parseInt(objects[1].toString());

				switch (reqType)
				{
					// A successful logout removes the stored userInfo, opens the login screen and
					// finishes this one.
					case 10019: // 退出登录
						if (jsonObj.containsKey("success"))
						{
							boolean success = jsonObj.getBoolean("success");
							if (success)
							{
								userManager.remove("userInfo");
								startActivity(new Intent(this,LoginActivity.class));
				                finish();
							}
							else
							{
								showError(jsonObj);
							}
						}
						break;

					case 10014: // 车点列表
						if (jsonObj.containsKey("success"))
						{
							boolean success = jsonObj.getBoolean("success");
							if (success)
							{
								if (jsonObj.containsKey("result"))
								{
									// The result array replaces bikeSites as a whole, and the
									// markers are redrawn from it.
									bikeSites = (ArrayList<BikeSite>) JSONArray.parseArray(
											jsonObj.getString("result"), BikeSite.class);
									showBikeSiteMarkers();
								}
							}
							else
							{
								showError(jsonObj);
							}
						}
						break;
					case 10013: // 学校列表
						if (jsonObj.containsKey("success"))
						{
							boolean success = jsonObj.getBoolean("success");
							if (success)
							{
								if (jsonObj.containsKey("result"))
								{
									// The school list is replaced the same way, and the school
									// markers are redrawn in list order.
									schoolInfos = (ArrayList<SchoolInfo>) JSONArray.parseArray(
											jsonObj.getString("result"), SchoolInfo.class);
									showSchoolMarkers();
								}
							}
							else
							{
								showError(jsonObj);
							}
						}
						break;
					// Codes 10016 and 10017 share this parsing. Only the final screen differs:
					// 10016 opens the lock page and 10017 opens the number card.
					case 10017: // 绑定车辆信息（号牌）
					case 10016: // 绑定车辆信息（锁车）
						if (jsonObj.containsKey("success"))
						{
							boolean success = jsonObj.getBoolean("success");

							if (success)
							{
								Logger.debug(TAG, "result ->" + result);
								if (jsonObj.containsKey("result"))
								{
									jsonObj = jsonObj.getJSONObject("result");
									// When isBindBike is false, the binding prompt is shown
									// instead of any bike screen.
									if ((jsonObj.getBoolean("isBindBike")))
									{
										String infoStr = jsonObj.getString("bike");
										BoundBikeInfo info = JSON.parseObject(infoStr,
												BoundBikeInfo.class);

										if (reqType == 10016)
										{
											openLockPage(info);
										}
										else
										{
											openBikeNumberCard(info);
										}
									}
									else
									{
										showBindLockDialog();
									}
								}
							}
							else
							{
								showError(jsonObj);
							}
						}
						break;

					// This branch does not read the reply body. It uses the user field as last
					// set: certification 1 opens AuthenticationActivity, and any other value opens
					// AuthenticationResultActivity.
					case 10031: // 认证结果
						if (user.certification == 1)
						{
							startActivity(new Intent(RouteMapViewActivity.this, AuthenticationActivity.class));
						}
						else
						{
							startActivity(new Intent(RouteMapViewActivity.this, AuthenticationResultActivity.class));
						}
						break;
					case 10030: // 用户信息
						if (jsonObj.containsKey("success"))
						{
							boolean success = jsonObj.getBoolean("success");
							// handleUserResponse runs before success is checked, so user is
							// refreshed and saved whenever result is present, even in a failed
							// reply.
							JSONObject resultObj = handleUserResponse(result, jsonObj);

							if (success)
							{
								// Only certification 3 goes further. A logged-in user then goes
								// straight to the bound-bike query (10016).
								if (user.certification == 3) // 已经审核通过
								{
									if (isLoggedIn)
									{
										queryBoundBike();
									}
									else
									{
										if (user == null || TextUtils.isEmpty(user.remember_token)
												|| TextUtils.isEmpty(user.id))
										{
											showLoginDialog();
										}
									}
								}
								else
								{
									showAuthenticationDialog();
								}
							}
							else
							{
								showError(resultObj);
							}
						}
						break;
				}
			}
		}
	}

	/**
	 * The bike info travels as a Serializable extra under BindBikeInfo, the same key that
	 * openLockPage uses.
	 */
	private void openBikeNumberCard(BoundBikeInfo info)
	{
		Intent intent = new Intent(this, MyBikeNumberCardActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("BindBikeInfo", info);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * A null status requests the school list at once. Otherwise a request fires only when
	 * lastTarget is known and the map has either moved past AppConstants.longMoveDistance, as
	 * measured by GeoUtils.distance, or just zoomed out across 16. lastTarget and lastZoom are
	 * updated only in that branch, so nothing is tracked until the first location fix sets
	 * lastTarget.
	 */
	private void checkMoveDistance(final MapStatus status)
	{
		if (status == null)
		{
			ApiClient.fetchSchoolList(this, 10013, progressDialog, false);
		}
		else if (status.target != null)
		{

			if (lastTarget != null)
			{
				double moveDistance = GeoUtils.distance(status.target.longitude, status.target.latitude,
						lastTarget.longitude, lastTarget.latitude);
				Logger.debug(TAG, "moveDistance 1=" + moveDistance);
				if (moveDistance > AppConstants.longMoveDistance)
				{
					baiduMap.hideInfoWindow();
					ApiClient.fetchSchoolList(this, 10013, progressDialog, false);
				}
				else
				{
					// For example, a short move from lastZoom 17 to zoom 15 reloads schools, while
					// a short move from 15 to 14 requests nothing.
					if ((status.zoom < 16) && (lastZoom >= 16))
					{
						baiduMap.hideInfoWindow();
						ApiClient.fetchSchoolList(this, 10013, progressDialog, false);
					}
				}

				lastZoom = status.zoom;
				lastTarget = status.target;
			}
		}
	}

	/**
	 * Same rules as checkMoveDistance, but for a separate zoom and LatLng. A null target requests
	 * schools at once, and while lastTarget is null nothing is requested or tracked.
	 */
	private void checkMoveDistanceLatLng(float zoom, LatLng target)
	{
		if (target == null)
		{
			ApiClient.fetchSchoolList(this, 10013, progressDialog, false);
		}
		else if (target != null)
		{
			if (lastTarget != null)
			{
				double moveDistance = GeoUtils.distance(target.longitude, target.latitude, lastTarget.longitude,
						lastTarget.latitude);
				Logger.debug(TAG, "moveDistance 1=" + moveDistance);
				if (moveDistance > AppConstants.longMoveDistance)
				{
					baiduMap.hideInfoWindow();
					ApiClient.fetchSchoolList(this, 10013, progressDialog, false);
				}
				else
				{
					if ((zoom < 16) && (lastZoom >= 16))
					{
						baiduMap.hideInfoWindow();
						ApiClient.fetchSchoolList(this, 10013, progressDialog, false);
					}
				}

				lastZoom = zoom;
				lastTarget = target;
			}
		}
	}

	/**
	 * vlock_status 3 or 4 shows status dialog mode 3, and 5 shows mode 4. Every other value opens
	 * LockBikeActivity: lockPageType is 1 for status 0 or 2 and 2 for status 1, and any other
	 * status sends no lockPageType. Status 0 or 2 with insite_status 2 shows dialog mode 5 instead
	 * and opens nothing.
	 */
	private void openLockPage(BoundBikeInfo info)
	{
		int vlockStatus = info.vlock_status;
		switch (vlockStatus)
		{
			case 3:
			case 4:
				new BikeStatusDialog(this, info, 3).show();
				break;

			case 5:
				new BikeStatusDialog(this, info, 4).show();
				break;

			default:
				Intent intent = new Intent(this, LockBikeActivity.class);
				switch (vlockStatus)
				{
					case 0:
					case 2:
						// 车辆已入库时只显示状态对话框
						if (info.insite_status == 2)
						{
							new BikeStatusDialog(this, info, 5).show();
							return;
						}
						// Reached only for status 0 or 2 when insite_status is not 2.
						intent.putExtra("lockPageType", 1);
						break;

					case 1:
						intent.putExtra("lockPageType", 2);
						break;
				}
				Bundle bundle = new Bundle();
				bundle.putSerializable("BindBikeInfo", info);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
		}

	}

	/**
	 * Counterpart of checkMoveDistance for bike sites. When both targets are known, it requests
	 * sites near status.target after a move beyond AppConstants.longMoveDistance, or when the zoom
	 * rises across 16. It then records the zoom and target.
	 */
	private void checkMoveDistanceAndLoad(MapStatus status)
	{
		if (status.target != null && lastTarget != null)
		{
			double moveDistance = GeoUtils.distance(status.target.longitude, status.target.latitude,
					lastTarget.longitude, lastTarget.latitude);
			Logger.debug(TAG, "moveDistance 2=" + moveDistance);
			// A long move sends the request with its last flag false. A short move that crosses 16
			// upwards, for example from lastZoom 15 to 16, sends it with the flag true.
			if (moveDistance > AppConstants.longMoveDistance)
			{
				baiduMap.hideInfoWindow();
				ApiClient.getNearbyBikeSiteInfo(this, 10014, status.target.latitude, status.target.longitude,
						progressDialog, false);
			}
			else
			{
				if ((status.zoom >= 16) && (lastZoom < 16))
				{
					baiduMap.hideInfoWindow();
					ApiClient.getNearbyBikeSiteInfo(this, 10014, status.target.latitude, status.target.longitude,
							progressDialog, true);
				}
			}
			lastZoom = status.zoom;
			lastTarget = status.target;
		}
		else
		{
			Logger.debug(TAG, "status.target=" + status.target);
			Logger.debug(TAG, "status.latitude=" + status.target.latitude);
			Logger.debug(TAG, "status.longitude=" + status.target.longitude);
		}
	}

	/**
	 * gps holds longitude first, then latitude. For "a,b" the map centers on latitude b and
	 * longitude a at zoom 17.
	 */
	private void moveToGps(String gps)
	{
		String[] points = gps.split(",");
		LatLng latlng = new LatLng(Double.parseDouble(points[1]), Double.parseDouble(points[0]));
		// 地图移到该点
		MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(latlng).zoom(17.0f)
				.build());
		baiduMap.setMapStatus(u);

		// Sites are requested directly, without a distance check, so even a short move loads them.
		// Zoom 17 keeps the map in bike-site range for later checks.
		ApiClient.getNearbyBikeSiteInfo(this, 10014, latlng.latitude, latlng.longitude, progressDialog, false);
	}

	/**
	 * Measures from lastLocation, the newest fix, to lastTarget, and requests sites near target.
	 * On the first fix lastTarget has just been set to that fix, so the distance is zero and
	 * loading depends on lastZoom. If lastZoom is still below 16, for example its starting 0, zoom
	 * 17 crosses the threshold and sites are requested.
	 */
	private void checkMoveDistanceFromLocation(float zoom, LatLng target)
	{

		if (lastTarget != null)
		{
			double moveDistance = GeoUtils.distance(lastLocation.getLongitude(), lastLocation.getLatitude(),
					lastTarget.longitude, lastTarget.latitude);
			Logger.debug(TAG, "moveDistance 2=" + moveDistance);
			if (moveDistance > AppConstants.longMoveDistance)
			{
				baiduMap.hideInfoWindow();
				ApiClient.getNearbyBikeSiteInfo(this, 10014, target.latitude, target.longitude, progressDialog,
						false);
			}
			else
			{
				if ((zoom >= 16) && (lastZoom < 16))
				{
					baiduMap.hideInfoWindow();
					ApiClient.getNearbyBikeSiteInfo(this, 10014, target.latitude, target.longitude, progressDialog,
							true);
				}
			}
			lastZoom = zoom;
			lastTarget = target;
		}

	}

	/**
	 * 检查定位权限后初始化定位功能
	 */
	private void initLocationIfPermitted()
	{
		// Android 6 and later first need the runtime location grant. Older versions start locating
		// directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			showPermissionQuest(mapView);
		}
		else
		{
			startLocation();
		}

	}

	/**
	 * 显示没有获取到权限的弹出对话框
	 */
	private void showPermissionDeniedDialog()
	{
		// Closes any progress dialog, then shows the permission prompt. Confirming finishes this
		// activity.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		String prompt = getString(R.string.str_dialog_prompt_need_grant_permission);
		String confirmButton = getString(R.string.str_dialog_btn_ok);
		String cancelButton = "";
		final CommonDialog dialog = new CommonDialog(this, prompt, confirmButton, cancelButton, 60);
		dialog.show();
		dialog.setConfirmCallback(new ConfirmCallback()
		{
			@Override
			public void onConfirm()
			{
				dialog.dismiss();
				RouteMapViewActivity.this.finish();
			}

			@Override
			public void onCancel()
			{
				dialog.dismiss();
			}
		});
	}

	/**
	 * 开始定位操作。 如果定位未开启，会弹出对话框提示用户开启定位功能
	 */
	private void startLocation()
	{
		// With location services off, the settings dialog is shown and no client is created or
		// started.
		if (!ActivityHelper.isLocationEnabled(this))
		{
			showLocationSettingDialog();
		}
		else
		{
			baiduMap.setMyLocationEnabled(true);
			// A client from an earlier start is stopped, so only one listener takes the fixes.
			if (locationClient != null)
			{
				locationClient.stop();
			}
			locationClient = new LocationClient(getApplicationContext());
			locationListener = new LocationReceiver();
			locationClient.registerLocationListener(locationListener);
			setLocationOption();
			locationClient.start();
		}
	}

	/**
	 * Requests a fix every 3 s in bd09ll coordinates, the Baidu map's own system, with GPS on and
	 * a 15 s timeout. The timeout is printed before and after it is changed.
	 */
	private void setLocationOption()
	{
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll"); // 设置定位结果类型
		option.setScanSpan(3 * 1000);
		option.setOpenGps(true); // 打开GPS
		option.setProdName("lock_bite_demo");
		int timeout = option.getTimeOut();
		System.out.println("超时设置时间" + timeout);
		option.setTimeOut(15000);
		timeout = option.getTimeOut();
		System.out.println("超时设置时间" + timeout);

		locationClient.setLocOption(option);
	}

	/**
	 * 百度地图定位回调
	 */
	public class LocationReceiver implements BDLocationListener
	{
		@Override
		public void onReceiveLocation(final BDLocation location)
		{
			// A null fix, or a map that is not ready yet, asks the running client for another fix
			// instead of updating anything.
			if (location == null || mapView == null || baiduMap == null)
			{
				if (locationClient != null && locationClient.isStarted())
					locationClient.requestLocation();
				return;
			}

			// Every valid fix is stored and drawn on the map, but the camera moves only while
			// isFirstLocation is set.
			lastLocation = location;

			MyLocationData locData = new MyLocationData.Builder().accuracy(0)
					.direction(location.getDirection()).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			baiduMap.setMyLocationData(locData);
			LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
			// Raw coordinates are shown in red at 26 sp only when the stored user's phone equals
			// one of two fixed values.
			final TextView tv = (TextView) findViewById(R.id.gps_tv);
			if ((userManager != null && userManager.getUser() != null)
					&& (userManager.getUser().phone.equals("13800000001")|| userManager.getUser().phone.equals("13800000002")))
			{
				tv.setVisibility(View.VISIBLE);
				tv.setText(location.getLatitude() + "         " + location.getLongitude());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
				tv.setTextColor(Color.parseColor("#FF0000"));
			}

			MapStatus.Builder builder = new MapStatus.Builder();
			float zoom = 17.0f;
			builder.target(target).zoom(zoom);

			// Seeds lastTarget with the fix before the check, so onZoomChangedTarget can measure
			// from it. The camera animates to the fix at zoom 17, and moveTo recenters on the same
			// point 1 s later.
			if (isFirstLocation)
			{

				lastTarget = target;
				isFirstLocation = false;
				baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				onZoomChangedTarget(zoom, target);

				// The delayed recentering captures this fix's coordinates, not whatever fix is
				// newest when it runs.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						moveTo(location.getLatitude(), location.getLongitude());
					}
				}, 1000);
			}
		}
	}

	/**
	 * 在地图上添加Bike Marker点
	 */
	public void addBikeSiteMarker(BikeSite bikeSite, int i)
	{
		// gps_point is split as longitude then latitude, the same way moveToGps reads it. An empty
		// point, or one without a comma, draws no marker.
		String gps_point = bikeSite.gps_point;
		if (bikeSite != null && (!TextUtils.isEmpty(gps_point)) && gps_point.contains(","))
		{

			double x = Double.parseDouble(bikeSite.gps_point.split(",")[0]);
			double y = Double.parseDouble(bikeSite.gps_point.split(",")[1]);
			LatLng point = new LatLng(y, x);

			// 构建MarkerOption，用于在地图上添加Marker
			MarkerOptions options = null;

			// Types 1, 2 and 3 use the normal, security and rent icons, and unknown types fall
			// back to the normal icon. zIndex 9 + i stacks later sites above earlier ones; for i =
			// 3 it is 12.
			switch (bikeSite.type)
			{
				case 1: // 普通点类型
					options = new MarkerOptions().position(point).icon(bikeSiteNormalIcon).zIndex(9 + i).draggable(false); // 覆盖物是否可拖动
					break;

				case 2: // 安全点类型
					options = new MarkerOptions().position(point).icon(bikeSiteSecurityIcon).zIndex(9 + i)
							.draggable(false);
					break;

				case 3: // 投放点类型
					options = new MarkerOptions().position(point).icon(bikeSiteRentIcon).zIndex(9 + i)
							.draggable(false);
					break;

				default:
					options = new MarkerOptions().position(point).icon(bikeSiteNormalIcon).zIndex(9 + i)
							.draggable(false);
					break;
			}

			// The marker grows into view when it is added.
			options.animateType(MarkerOptions.MarkerAnimateType.grow);

			// 在地图上添加Marker，并显示
			Marker marker = (Marker) baiduMap.addOverlay(options);
			bikeSiteMarkers.add(marker);
		}
		else
		{
			// A site without a marker keeps its place, so later markers stay paired.
			bikeSiteMarkers.add(null);
		}
	}

	/**
	 * 在地图上添加School Marker点
	 * 
	 * @param schoolInfo SchoolInfo对象
	 */
	public void addSchoolMarker(SchoolInfo schoolInfo, int i)
	{
		// Parses and stacks like a bike site but always uses the school icon. A null entry keeps
		// schoolMarkers aligned with schoolInfos when gps_point is empty or has no comma.
		String gps_point = schoolInfo.gps_point;
		if (schoolInfo != null && (!TextUtils.isEmpty(gps_point)) && gps_point.contains(","))
		{

			double x = Double.parseDouble(gps_point.split(",")[0]);
			double y = Double.parseDouble(gps_point.split(",")[1]);

			LatLng point = new LatLng(y, x);
			// 构建MarkerOption，用于在地图上添加Marker
			MarkerOptions options = new MarkerOptions().position(point).icon(schoolIcon).zIndex(9 + i)
					.draggable(false); // 覆盖物是否可拖动
			options.animateType(MarkerOptions.MarkerAnimateType.grow);

			// 在地图上添加Marker，并显示
			Marker marker = (Marker) baiduMap.addOverlay(options);
			schoolMarkers.add(marker);
		}
		else
		{
			schoolMarkers.add(null);
		}
	}

	/**
	 * Looks up the layout views and wires their listeners. mainPart, set here, is where initMap
	 * places the map view.
	 */
	@Override
	protected void initViews()
	{
		super.initViews();

		navView = (LinearLayout) findViewById(R.id.nav_view);
		navView.setOnClickListener(this);
		// Get a reference to the DrawerLayout.
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer is locked closed each time it closes and unlocked when it opens. After the
		// first close, an edge swipe cannot open it; only openDrawer from the menu button can.
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
		{

			@Override
			public void onDrawerStateChanged(int newState)
			{
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{

			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		});

		mainPart = (FrameLayout) findViewById(R.id.main_part);

		menuButton = (ImageView) findViewById(R.id.btn_menu);
		menuButton.setOnClickListener(this);

		locationButton = (ImageView) findViewById(R.id.btn_location);
		locationButton.setOnClickListener(this);
		zoomInButton = (ImageView) findViewById(R.id.btn_zoom_in);
		zoomOutButton = (ImageView) findViewById(R.id.btn_zoom_out);
		setZoomListeners();

		rentBikeButton = (ImageView) findViewById(R.id.btn_rent_bike);
		rentBikeButton.setOnClickListener(this);
		addMyLockButton();

		// 侧滑菜单按钮
		myInformationMenuItem = (TextView) findViewById(R.id.menu_my_information);
		myInformationMenuItem.setOnClickListener(this);

		lockMenuItem = (TextView) findViewById(R.id.menu_lock);
		lockMenuItem.setOnClickListener(this);

	}

	/**
	 * Request code 0 returns from the location settings. If location is now on, location and the
	 * school list are retried; otherwise a toast is shown and exitApp runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 0: // 定位设置页面的请求码
				if (ActivityHelper.isLocationEnabled(this))
				{
					initLocationIfPermitted();
					checkMoveDistance(null);
				}
				else
				{
					ToastUtils.showShort(this, getString(R.string.str_dialog_prompt_need_open_location_function));
					exitApp();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Two presses less than 2000 ms apart exit the app. A first press or a late press only records
	 * the time and shows a hint. For example, presses at T and T + 1500 ms exit, while at T and T
	 * + 2500 ms the second press just starts a new window.
	 */
	@Override
	public void onBackPressed()
	{
		long now = System.currentTimeMillis();
		if (lastBackPressTime > 0)
		{
			if (now - lastBackPressTime < 2000)

			{
				exitApp();
			}
			else
			{
				lastBackPressTime = now;
				ToastUtils.showShort(this, getString(R.string.str_prompt_back_key_exit));
			}
		}
		else
		{
			lastBackPressTime = now;
			ToastUtils.showShort(this, getString(R.string.str_prompt_back_key_exit));
		}
	}

	/**
	 * Every click that passes isFastClick first hides the info window. Taps on the school popup's
	 * views arrive here too, because the marker click handler registers this activity on them.
	 */
	@Override
	public void onClick(View v)
	{
		if (!isFastClick())
		{
			baiduMap.hideInfoWindow();
			// The lock button is matched by identity because it has no id. Its path runs request
			// 10030 and continues in onResult.
			if (v.equals(myLockButton))
			{
				requestUserInfo();
			}
			else
				switch (v.getId())
				{
					case R.id.btn_menu:
					{
						if (isLoggedIn)
						{
							drawerLayout.openDrawer(navView);
						}
						else
						{
							User user = userManager.getUser();
							if (user == null || TextUtils.isEmpty(user.remember_token)
									|| TextUtils.isEmpty(user.id))
							{
								showLoginDialog();
							}
						}
					}
						break;
					case R.id.btn_rent_bike:
						if (isLoggedIn)
						{
							ToastUtils.showLongCentered(this, getString(R.string.str_please_wait), true);
						}
						else
						{
							User user = userManager.getUser();
							if (user == null || TextUtils.isEmpty(user.remember_token) || TextUtils.isEmpty(user.id))
							{
								showLoginDialog();
							}
						}
						baiduMap.hideInfoWindow();
						break;
					case R.id.btn_location:
						if (!ActivityHelper.isLocationEnabled(this))
						{
							showLocationSettingDialog();
						}
						else
						{
							baiduMap.hideInfoWindow();
							// Besides the immediate moveTo, setting isFirstLocation makes the next
							// fix animate to zoom 17 and run the bike-site check again.
							isFirstLocation = true;
							if (lastLocation != null)
							{
								moveTo(lastLocation.getLatitude(), lastLocation.getLongitude());
							}
						}
						break;

					case R.id.menu_my_information:
					{
						if (user == null)
						{
							user = userManager.getUser();
						}
						// The reply to 10031 is handled from the user field, not from the response
						// body.
						ApiClient.queryUserInfo(this, 10031, progressDialog, user.phone);

						drawerLayout.closeDrawer(navView);
					}
						break;

					case R.id.menu_lock:
					{
						User user = userManager.getUser();
						if (user != null && !TextUtils.isEmpty(user.remember_token) && !TextUtils.isEmpty(user.id))
						{
							ApiClient.queryBoundBike(this, 10017, user.id, progressDialog, true);
						}
						drawerLayout.closeDrawer(navView);
					}
						break;
					case R.id.map_panel_school_part:
						baiduMap.hideInfoWindow();
						break;
					// The school popup's link reads the gps_point tag, recenters on that school at
					// zoom 17 and requests its nearby sites.
					case R.id.to_bike_site_mode:
						baiduMap.hideInfoWindow();
						if (v.getTag(R.id.tag_school_gps_location) instanceof String)
						{
							moveToGps((String) v.getTag(R.id.tag_school_gps_location));
						}
						break;
					case R.id.to_school_detail_view:
					{
						Intent intent = new Intent(this, SchoolDetailActivity.class);
						intent.putExtra("school_info", (SchoolInfo) v.getTag(R.id.tag_school_info));
						startActivity(intent);
					}
						break;
				}
		}
	}

	/**
	 * initMap creates baiduMap, which startLocation needs, so it must run before initLocation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_view);
		instance = this;
		
		isFirstLocation = true;

		init();

		initMap();
		initLocation();

		String push_type = getIntent().getStringExtra("push_type");
		String time = getIntent().getStringExtra("time");
		String position = getIntent().getStringExtra("position");
		String serial_id = getIntent().getStringExtra("serial_ID");
		// A launch intent carrying position, time and serial_ID forwards all of its extras to
		// PushMsgActivity.
		if (!(TextUtils.isEmpty(position)) && !(TextUtils.isEmpty(time)) && !(TextUtils.isEmpty(serial_id)))
		{
			Intent i = new Intent(this, PushMsgActivity.class);
			i.putExtras(getIntent());
			startActivity(i);
		}
		// With both a token and a user stored, the push alias is bound to the user's phone.
		if (userManager.getToken() != null && userManager.getUser() != null)
		{
			ActivityHelper.bindPushAlias(context.getApplicationContext(), userManager.getUser().phone);

		}
	}

	/**
	 * Releases the marker icons, destroys the map view, stops the location client and turns off
	 * the my-location layer.
	 */
	@Override
	protected void onDestroy()
	{
		if (schoolIcon != null)
		{
			schoolIcon.recycle();
		}
		if (bikeSiteSecurityIcon != null)
		{
			bikeSiteSecurityIcon.recycle();
		}
		if (bikeSiteRentIcon != null)
		{
			bikeSiteRentIcon.recycle();
		}
		if (currentPosIcon != null)
		{
			currentPosIcon.recycle();
		}
		instance = null;
		if (mapView != null)
		{
			mapView.onDestroy();
		}
		if (locationClient != null)
		{
			locationClient.stop();
		}

		if (baiduMap != null)
		{
			baiduMap.setMyLocationEnabled(false);
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{

		super.onNewIntent(intent);

		// setIntent makes getIntent return this new intent, which the push branch below reads.
		setIntent(intent);

		String gps = intent.getStringExtra("gps");
		if (!TextUtils.isEmpty(gps))
		{
			Logger.debug(TAG, "gps" + gps);
			moveToGps(gps);
		}

		// When all four push extras are present, a PushAlarmDialog opens over the map instead of a
		// new screen.
		if (intent.hasExtra("push_type") && intent.hasExtra("serial_ID") && intent.hasExtra("position")
				&& intent.hasExtra("time"))
		{
			String push_type = getIntent().getStringExtra("push_type");
			String time = getIntent().getStringExtra("time");
			String position = getIntent().getStringExtra("position");
			String serial_id = getIntent().getStringExtra("serial_ID");
			PushAlarmDialog dialog = new PushAlarmDialog(this, push_type, time, position, serial_id);
			dialog.show();
		}
	}

	/**
	 * Pauses the map view and detaches the lock button; onResume adds the button back.
	 */
	@Override
	protected void onPause()
	{
		if (mapView != null)
		{
			mapView.onPause();
		}
		super.onPause();
		// Detaches only while otherPart is the parent, so onResume sees a null parent and re-adds
		// the button.
		if(myLockButton!=null&&(myLockButton.getParent().equals(otherPart)))
		{
			otherPart.removeView(myLockButton);
		}
	}

	/**
	 * Code 10001 is the location request. When every permission is granted,
	 * initLocationIfPermitted runs again, now finds the grant and starts locating. Otherwise the
	 * denial dialog is shown.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 10001)
		{
			if (PermissionUtils.isAllGranted(grantResults))
			{
				initLocationIfPermitted();
			}
			else
			{
				showPermissionDeniedDialog();
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * isLoggedIn reflects only whether a user object is stored; other checks also require
	 * remember_token and id.
	 */
	@Override
	protected void onResume()
	{
		if (userManager.getUser() == null)
		{
			isLoggedIn = false;
		}
		else
		{
			isLoggedIn = true;
		}
		Logger.debug(TAG, "!! btn_myLock:" + myLockButton);
		if (myLockButton != null)
		{
			Logger.debug(TAG, "!! btn_myLock parent:" + myLockButton.getParent());
			// Re-adds the button detached in onPause. Adding a view that still has a parent would
			// throw, hence the parent check.
			if (myLockButton.getParent() == null)
			{
				otherPart.addView(myLockButton);
			}
			otherPart.bringChildToFront(myLockButton);
			Logger.debug(TAG, "!! btn_myLock parent 2:" + myLockButton.getParent());
		}
		else
		{
			addMyLockButton();
		}
		if (mapView != null)
		{
			mapView.onResume();
		}

		super.onResume();
	}

	/**
	 * Returns true, consuming the touch, for tab_part, btn_location and the two zoom buttons, and
	 * false for any other view.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int action = event.getAction();
		boolean consumed = false;
		switch (v.getId())
		{
			case R.id.tab_part:
			case R.id.btn_location:
			case R.id.btn_zoom_in:
			case R.id.btn_zoom_out:
				consumed = true;
				break;
		}
		return consumed;
	}

	/**
	 * Locating starts only when both coarse and fine location are granted; otherwise the
	 * permissions are requested. anchor is only passed along and is not used.
	 */
	public void showPermissionQuest(final View anchor)
	{
		Logger.info(TAG, "Show contacts button pressed. Checking permissions.");
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				)
		{
			Logger.info(TAG, "Contact permissions have already been granted. Displaying contact details.");
			startLocation();
		}
		else
		{
			Logger.info(TAG, "Contact permissions has NOT been granted. Requesting permissions.");
			requestLocationPermission(anchor);
		}
	}
}
