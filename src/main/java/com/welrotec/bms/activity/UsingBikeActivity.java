/*
 * Shows the bike the user is currently riding: a map of its pickup sites, its number, password or
 * usage counts, and the buttons to return it. onCreate reads the rent passed in the intent and
 * either fetches trip details from the server (request 10046) or, when coming from the rent
 * screen, sets up the Bluetooth lock flow directly. For lock type 3, a return starts a Bluetooth
 * scan through BluetoothLeService. The scan results come back as broadcasts with actions "1002",
 * "1003" and "1013", and a locked result sends the return request (10039). All server replies land
 * in onResult, which routes on the request id. It fills the list and map, opens settlement after a
 * successful return, or shows usage counts. Much of the flow's state lives in static fields of
 * BluetoothUtil and BluetoothLeService.instance, shared with the service.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.bms.R;
import com.welrotec.bms.adapter.UsingBikeAdapter;
import com.welrotec.bms.model.BikeSite;
import com.welrotec.bms.model.BleUse;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.model.RentInfo;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.service.BluetoothLeService;
import com.welrotec.bms.util.BluetoothUtil;
import com.welrotec.bms.util.DeviceUtils;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.MessageDialog;
import com.welrotec.bms.util.NetworkUtils;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.CommonDialog;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;

/**
 * 使用中的自行车
 * 
 */
public class UsingBikeActivity extends BaseActivity implements
        OnClickListener {

    private static final String TAG = UsingBikeActivity.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists;
     * other classes can reach the live instance through it.
     */
    public static UsingBikeActivity currentInstance;
    /**
     * Static flag set once trip details are requested or received, and reset to false in
     * onDestroy.
     */
    public static boolean bikeInfoLoaded = false;

    // 地图相关
    private LinearLayout mapContainer;
    private TextureMapView mapView;
    private BaiduMap baiduMap;
    // 默认的泊点图标
    private BitmapDescriptor normalMarkerIcon = BitmapDescriptorFactory
            .fromResource(R.drawable.harborlist_icon_harborpoint_normal);
    // 开始点图标
    private BitmapDescriptor startMarkerIcon = BitmapDescriptorFactory
            .fromResource(R.drawable.travel_icon_start_normal);
    // 终点图标
    private BitmapDescriptor endMarkerIcon = BitmapDescriptorFactory
            .fromResource(R.drawable.travel_icon_end_normal);

    private ImageView backButton;
    private PullToRefreshListView listView;
    private UsingBikeAdapter bikeSiteAdapter;

    private TextView   bikeNumberText;
    private ImageView  bikeImage;
    private TextView   pwdText;
    private TextView   useCountText;
    private TextView   useTimeText;
    private TextView   backBikeText;

    /**
     * The current rent; comes from the "rentInfo" intent extra and is replaced by each successful
     * 10046 reply.
     */
    private RentInfo rentInfo;
    private PaymentInfo paymentInfo;
    // 列表点击进入时的状态
    private int clickItemStatus;
    private String outTradeNo;
    // 当前定位
    private BDLocation currentLocation;
    /**
     * Built as "longitude,latitude" in onCreate, for example 120.15,30.28 gives "120.15,30.28"; it
     * stays null when no location was known at start.
     */
    private String locationString;//定位的具体位置 点击还车需要传递给后台

    private TextView refreshStatusText = null;// 刷新状态显示用

    private MessageDialog openDialog;
    private MessageDialog connectingDialog;
    // 车锁类型
    private int bleType = 0;

    // 连接中dialogs
    public MessageDialog scanDialog;
    /**
     * Built in initDialogs; both of its buttons only dismiss it.
     */
    public MessageDialog failedDialog;
    private MessageDialog errorDialog;

    /**
     * Set in onResume when a Bluetooth trade number is stored but Bluetooth is off. A later resume
     * with Bluetooth on then restarts the service.
     */
    private Boolean pendingNotFinish = false;
    /**
     * Tracks whether bikeStateReceiver is registered, so that onDestroy and
     * registerBikeStateReceiver unregister it only when it is held.
     */
    private Boolean receiverRegistered = false;

    /**
     * Counts rescans after a failed return scan. With maxScanCount 1, one failure triggers one
     * rescan, and a second failure gives up; see handleScanResult.
     */
    private int scanCount = 0;
    private int maxScanCount = 1;

    private Boolean unusedFlag = false;

    /**
     * The numeric form of the last broadcast action, parsed in bikeStateReceiver and handed to
     * handleScanResult.
     */
    private int lastAction;//上次广播的action
    private Boolean serviceBound = false;
    
    /**
     * 蓝牙连接service
     */
    private BluetoothLeService bleService;
    /**
     * Receives the local binder of BluetoothLeService. Once connected, it initialises Bluetooth
     * and connects to the lock whose MAC is formatted from rentInfo.ble_serial.
     */
    private final ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            Log.e(TAG, "onServiceConnected  Bluetooth");
             
            // The cast only works when the service is bound in the same process and returns its
            // LocalBinder.
            bleService = ((BluetoothLeService.LocalBinder) service)
                    .getService();

            // Automatically connects to the device upon successful start-up
            // initialization.
             
            if (!bleService.initBluetooth()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            serviceBound = true;
            // Needs rentInfo to be set, because its ble_serial gives the lock address.
            bleService.connect(BluetoothUtil.formatMac(rentInfo.ble_serial));
            
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(TAG, "onServiceDisconnected  Bluetooth");
            bleService = null;
            
        }
    };
    
     /**
      * Handles scan broadcasts from the Bluetooth service. Action 1002 carries a scan result in
      * the "scanData" extra. Actions 1003 and 1013 are failures that go to handleScanResult for a
      * retry. Each action string must be an integer, because it is parsed before any check.
      */
     private BroadcastReceiver bikeStateReceiver = new BroadcastReceiver() {

         @Override
         public void onReceive(Context context,
                 final Intent intent) {
             final String action = intent.getAction();
             Log.e(TAG, "action" + action);
             // Parsed first so handleScanResult sees the same action; a non-numeric action would
             // throw NumberFormatException here.
             lastAction = Integer.parseInt(action);
             if (String.valueOf(1002).equals(action)) {
                 String data =  intent.getStringExtra("scanData");
                 // Turns the raw scan string into a map. The "bikestate" entry decides which of
                 // the three lock states below applies.
                 HashMap<String, String> result = BluetoothUtil.parseScanResult(data);
                         Log.e(TAG, "手动还车扫描成功扫描信息"+data+"锁的状态"+result.get("bikestate"));
                         // The scan is stopped as soon as one result arrives, so each return
                         // attempt reacts to a single reading.
                         if(BluetoothLeService.instance!=null){
                             Log.e(TAG, "手动还车停止本次扫描");
                             BluetoothLeService.instance.stopScan();
                         }
                         // Abnormal lock state: close the scanning dialog and show the error
                         // dialog. The error dialog only appears if a return confirmation is still
                         // pending, and that flag is cleared so it shows once.
                         if (result.get("bikestate").equals(BluetoothUtil.commandNm)) {// 锁状态异常
                         if(scanDialog!=null&&scanDialog.isShowing()){
                             scanDialog.dismiss();
                         }
                         // BluetoothUtil.confirmingReturn is set in startReturnScan. Clearing it
                         // here makes later broadcasts from the same scan ignore the dialog.
                         if(errorDialog != null && !errorDialog.isShowing() && BluetoothUtil.confirmingReturn){
                             BluetoothUtil.confirmingReturn = false;
                             errorDialog.show();
                         }
                         // On models listed by BluetoothUtil.isSpecialModel, Bluetooth is switched
                         // off after the result, matching the special-model path in sendBackBike
                         // that asks to enable it again next time.
                         if (BluetoothUtil.isSpecialModel(Build.MODEL)) {
                             if(BluetoothLeService.instance!=null){

                                 Log.e(TAG, "特殊机型手动还车锁异常，关闭蓝牙---------------------------》");
                                 BluetoothLeService.instance.disableBluetooth();
                             }
                         }
                     }else if(result.get("bikestate").equals(BluetoothUtil.commandNo)){// 锁处于打开状态
                         // Lock is still open: tell the user to close it; the return is not sent.
                         Log.e(TAG, "扫描结果是锁打开状态---------------------------》");
                         if(scanDialog!=null&&scanDialog.isShowing()){
                             scanDialog.dismiss();
                         }
                         // The "open" dialog only shows while a return is being confirmed, and it
                         // clears the flag so a repeated broadcast does not show it again.
                         if(openDialog!=null && !openDialog.isShowing() && BluetoothUtil.confirmingReturn){
                             BluetoothUtil.confirmingReturn = false;
                             openDialog.show();
                             // Hides the open-lock notice automatically after 3 seconds (3*1000
                             // ms) if it is still on screen.
                             new Handler().postDelayed(new Runnable(){
                                 
                                 public void run() {
                                     if(openDialog!=null&&openDialog.isShowing()){
                                         Log.e(TAG, "设置dialog消失----------------------》");
                                         openDialog.dismiss();
                                     }
                                    
                                }
                             }, 3*1000);
                         }
                         if (BluetoothUtil.isSpecialModel(Build.MODEL)) {
                             if(BluetoothLeService.instance!=null){
                                 Log.e(TAG, "特殊机型手动还车锁打开，关闭蓝牙---------------------------》");
                                 BluetoothLeService.instance.disableBluetooth();
                             }
                         }
                     }else if(result.get("bikestate").equals(BluetoothUtil.commandNl)){// 已上锁
                         //进行主动还车
                         
                         if (NetworkUtils.isNetworkAvailable() && BluetoothUtil.confirmingReturn){
                             // The flag is cleared before the request so a second locked broadcast
                             // cannot send the return twice.
                             BluetoothUtil.confirmingReturn = false;
                             if(BluetoothLeService.instance!=null){
                                 BluetoothLeService.instance.playBackSound();
                             }
                             
                             // Sends the return with the bike name and trade number cached in
                             // BluetoothUtil by onCreate or onResult, and the location captured at
                             // start. No progress dialog is passed, so only scanDialog shows
                             // progress; onResult case 10039 closes it.
                             ApiClient.returnBike(UsingBikeActivity.this, 10039, userManager.getUser().id, BluetoothUtil.bleName, BluetoothUtil.tradeNo, locationString,null);
                         }else {
                             // Without network the attempt is abandoned; the user must press
                             // return again, which restarts the whole scan.
                             BluetoothUtil.confirmingReturn = false;
                             Toast.makeText(context, "当前没有网络不能还车,请打开网络后，重新点击确定还车，进行还车", Toast.LENGTH_SHORT).show();
                         }
                     }
                 
                 }else if(String.valueOf(1003).equals(action)) {//扫描失败进行重试
                     // lastAction equals the action just parsed, so this hands 1003 to the retry
                     // logic.
                     handleScanResult(lastAction);
                 }else if(String.valueOf(1013).equals(action)){
                     // Treated the same as 1003.
                     handleScanResult(lastAction);
                 }
         }
        
     };
   
     /**
      * 初始化地图相关
      */
     private void initMap() {

         // 定制ui
         BaiduMapOptions bo = new BaiduMapOptions().zoomControlsEnabled(false)
                 .zoomGesturesEnabled(false).scaleControlEnabled(false)
                 .rotateGesturesEnabled(false).compassEnabled(false);
         // The map view is created in code and inserted at index 0 of mapContainer, so it sits
         // beneath any views already declared in that layout.
         mapView = new TextureMapView(UsingBikeActivity.this, bo);
         mapContainer.addView(mapView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                 ViewGroup.LayoutParams.MATCH_PARENT));
         baiduMap = mapView.getMap();

         // With no rent passed in, an empty RentInfo is created and centred on the location held
         // by MapViewActivity; if that is not available yet, the map is left uncentred.
         if (rentInfo == null) {
             rentInfo = new RentInfo();

             // Still can not get current location
             if (MapViewActivity.activeInstance == null
                     || currentLocation == null) {
                 return;
             }

             rentInfo.lat = MapViewActivity.activeInstance.getCurrentLocation()
                     .getLatitude();
             rentInfo.lon = MapViewActivity.activeInstance.getCurrentLocation()
                     .getLongitude();

         }

         // Centres on the rent's coordinates at zoom 17 before any location move, so moveMapTo
         // keeps this zoom.
         LatLng center = new LatLng(rentInfo.lat, rentInfo.lon);
         MapStatus mapStatus = new MapStatus.Builder().target(center)
                 .zoom(17.0f).build();
         MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(mapStatus);
         baiduMap.setMapStatus(u);

         // If a current location is known, it then replaces the rent coordinates as the map
         // centre.
         if (currentLocation != null) {
             moveMapTo(currentLocation);
         }
         
         if(rentInfo != null){
         }

         mapView.setLogoPosition(LogoPosition.logoPostionRightBottom);

     }

     /**
      * 显示车密码
      */
     private void showPasswordDialog() {
         // Any request progress dialog is closed first so the password dialog is not stacked under
         // it.
         if(progressDialog!=null && progressDialog.isShowing()){
             progressDialog.dismiss();
         }
         String message = getString(R.string.str_watch_pwd_prompt);
         String closeStr = getString(R.string.str_watch_pwd_close);

         // Password mode shows rentInfo.pwd. The message line shows the start time with "/"
         // replaced by ".", so "2020/1/2" becomes "2020.1.2".
         final CommonDialog dialog = new CommonDialog(this, message,
                 rentInfo.pwd, closeStr);
         dialog.setPwdMode(true);
         dialog.setMessage(rentInfo.start_time.replace("/", "."));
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
      * Opens settlement with the parsed paymentInfo. It marks the trip list in MyTripsActivity for
      * reload and closes this screen so back does not return to a finished ride.
      */
     private void goToSettlement(){
         Intent intent = new Intent(this, RouteSettlementActivity.class);
         intent.putExtra("paymentInfo", paymentInfo);
         startActivity(intent);
         MyTripsActivity.needsReload = true;
         finish();
     }
     /**
      * 还车后提示支付，确认后进入结算界面
      */
     private void showPaymentDialog() {
         // Both buttons dismiss; only confirm goes on to settlement. The last argument 60 is
         // passed to CommonDialog as given.
         if(progressDialog!=null && progressDialog.isShowing()){
             progressDialog.dismiss();
         }
         String message = getString(R.string.str_payment_prompt);
         String closeStr = getString(R.string.str_watch_pwd_close);
         final CommonDialog dialog = new CommonDialog(this, message, closeStr, "", 60);
         dialog.show();
         dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
             @Override
             public void onConfirm() {
                 dialog.dismiss();
                 goToSettlement();
             }

             @Override
             public void onCancel() {
                 dialog.dismiss();
             }
         });
     }
     
     /**
      * Builds scanDialog, failedDialog, openDialog and errorDialog. It must run before any scan
      * broadcast is handled, because the receiver only shows dialogs that are non-null. Calling it
      * again replaces the existing instances.
      */
     private void initDialogs(){
         // The scan dialog has no text buttons and cannot be dismissed by touching outside; code
         // closes it when a result or failure arrives.
         scanDialog = new MessageDialog(this, getResources().getString(R.string.str_connent),"","", "", true, 300, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
         scanDialog.setCanceledOnTouchOutside(false);
         
         // failedDialog has close and rescan buttons, and both simply dismiss it.
         failedDialog = new MessageDialog(this, getResources().getString(R.string.str_connent),getResources().getString(R.string.str_connent_failed),getResources().getString(R.string.str_close),getResources().getString(R.string.str_rescan), false, 300, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
         failedDialog.setFirstButtonColor(getResources().getColor(R.color.red));
         failedDialog.setSecondButtonColor(getResources().getColor(R.color.orange));
         failedDialog.setFirstButtonListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    failedDialog.dismiss();
                }
            });
         failedDialog.setSecondButtonListener(new OnClickListener() {
             
             @Override
             public void onClick(View v) {
                 failedDialog.dismiss();
             }
         });
         failedDialog.setCanceledOnTouchOutside(false);
         
         // Shown when the scan finds the lock open; the receiver hides it after three seconds.
         openDialog = new MessageDialog(context, "车辆检测中......", getString(R.string.str_bikeopen), "", "", false, 300, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
         openDialog.setCanceledOnTouchOutside(false);
         
         // Shown for an abnormal lock state; its single button only dismisses it.
         errorDialog = new MessageDialog(context, "车辆异常......", getString(R.string.str_bikeerror),"确定", "", false, 300, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
         errorDialog.setFirstButtonListener(new OnClickListener() {

             @Override
             public void onClick(View v) {
                 errorDialog.dismiss();
             }
         });
         errorDialog.setCanceledOnTouchOutside(false);
     }
     
     /**
      * The hint text differs for models listed by BluetoothUtil.isSpecialModel, whose return path
      * goes through turning Bluetooth on again.
      */
     private void showBackBikeHint(){
         
         if (BluetoothUtil.isSpecialModel(Build.MODEL)) {
             backBikeText.setText(getString(R.string.str_spcial_backbike));
         }else {
             backBikeText.setText(getString(R.string.str_normal_backbike));
         }
         
        
         
         backBikeText.setVisibility(View.VISIBLE);
     }
     
     /**
      * Only for non-special models: start or resume the service when Bluetooth is on, otherwise
      * ask to enable it. The answer comes back in onActivityResult with request 1001. Special
      * models do nothing here.
      */
     private void startBleServiceIfNeeded(){
         if (BluetoothUtil.isBluetoothEnabled(context) && !BluetoothUtil.isSpecialModel(Build.MODEL)) {
             Log.e(TAG, "-----------------------------------------》start service");
             startBleService();
         } 
         else if (!BluetoothUtil.isBluetoothEnabled(context) && !BluetoothUtil.isSpecialModel(Build.MODEL)) {
             BluetoothUtil.requestBluetoothEnable(context);
         }
     }
     
     /**
      * Starts BluetoothLeService with the formatted lock MAC when no instance exists, or restarts
      * reading on the existing one. In both cases it sets BluetoothUtil.readingState to 6001
      * first.
      */
     private void startBleService(){
         if (BluetoothLeService.instance == null) {
             BluetoothUtil.readingState = 6001;
             Log.e(TAG, "-------------------------------------------------------》start service");
             Intent serviceIntent = new Intent(this, BluetoothLeService.class);
             serviceIntent.putExtra("address", BluetoothUtil.formatMac(rentInfo.ble_serial));
             startService(serviceIntent);
         }else if (BluetoothLeService.instance != null) { 
             BluetoothUtil.readingState = 6001;
             BluetoothLeService.instance.startReading();
         }
     }

     /**
      * Entry point for returning a type 3 bike. Special models always request Bluetooth enable and
      * continue from onActivityResult. Other models scan at once if Bluetooth is on, or request
      * enable first.
      */
     private void sendBackBike() {
     
         if (BluetoothUtil.isSpecialModel(Build.MODEL)) {
             BluetoothUtil.requestBluetoothEnable(context);
         }else {
             if (BluetoothUtil.isBluetoothEnabled(context)) {
                 startReturnScan();
             }else {
                 
                 BluetoothUtil.requestBluetoothEnable(context);
             }
         }
         
     }

    /** Registers bikeStateReceiver, dropping an earlier registration first so it is held once. */
    private void registerBikeStateReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(bikeStateReceiver);
        }
        receiverRegistered = true;
        registerReceiver(bikeStateReceiver, createBikeStateFilter());
    }

    /**
     * Starts a return attempt: registers the receiver and marks a return as being confirmed. It
     * then scans for the lock, either through the running service or by starting it. The result
     * arrives in bikeStateReceiver.
     */
    private void startReturnScan() {
        initConnectingDialog();
        registerBikeStateReceiver();
        // Must be true before the scan starts; each receiver branch checks and clears it so a scan
        // leads to at most one outcome.
        BluetoothUtil.confirmingReturn = true;
        if(BluetoothLeService.instance!=null){
            Log.e(TAG, "----------------------------------->用户手动还车，停止读取锁的状态"+BluetoothUtil.lockAddress+"bikemac "+rentInfo.ble_serial);
            // Continuous reading is stopped so the service is free to run the return scan.
            if(BluetoothLeService.instance.isReadingActive()){
                BluetoothLeService.instance.stopReading();
            }
            // Falls back to the rent's trimmed serial when no lock address has been stored yet.
            if(TextUtils.isEmpty(BluetoothUtil.lockAddress) && rentInfo!=null && !TextUtils.isEmpty(rentInfo.ble_serial)){
                BluetoothUtil.lockAddress = rentInfo.ble_serial.trim();
            }
            if (scanDialog != null && !scanDialog.isShowing()) {
                scanDialog.resetState();
                scanDialog.show();
            }
            // The scan targets BluetoothUtil.lockAddress, which handleScanResult also uses for
            // rescans.
            BluetoothLeService.instance.startScan(BluetoothUtil.lockAddress);
        } else {
            if(scanDialog!=null&&!scanDialog.isShowing()){
                 scanDialog.resetState();
                 scanDialog.show();
            }
            // With no service running yet, BluetoothUtil.scanning tells the service being started
            // to scan.
            BluetoothUtil.scanning = true;
            Intent serviceIntent = new Intent(this, BluetoothLeService.class);
            Log.e(TAG, " 给service的mac------------------------->"+rentInfo.ble_serial);
            // Here the raw ble_serial is passed, while startBleService and onCreate pass
            // BluetoothUtil.formatMac(ble_serial).
            serviceIntent.putExtra("address", rentInfo.ble_serial);
            Log.e(TAG, "确定还车，车锁没有打开-----------------------》"+BluetoothUtil.formatMac(rentInfo.ble_serial));
            startService(serviceIntent);
        }
    }
    


    /**
     * Prepares a dialog asking the user to press the lock button; its single button closes the
     * dialog and this screen.
     */
    private void initConnectingDialog(){
        connectingDialog = new MessageDialog(this,"车辆连接中......", "请按下锁上的按钮再次尝试扫描", "确定","", false, 300, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        connectingDialog.setFirstButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                connectingDialog.dismiss();
                UsingBikeActivity.this.finish();
            }
        });
        connectingDialog.setCanceledOnTouchOutside(false);
        
    }
    /**
     * Turns on the location layer and recentres on the given position, keeping the map's current
     * zoom.
     */
    private void moveMapTo(BDLocation bdLocation) {
        // 开启定位图层
        baiduMap.setMyLocationEnabled(true);
        // center
        LatLng locationPoint = new LatLng(bdLocation.getLatitude(),
                bdLocation.getLongitude());
        float zoomLevel = baiduMap.getMapStatus().zoom;
        MapStatus mapStat = new MapStatus.Builder().target(locationPoint)
                .zoom(baiduMap.getMapStatus().zoom).build();
        MapStatusUpdate mapStatUpdate = MapStatusUpdateFactory
                .newMapStatus(mapStat);

        // move to location
        baiduMap.setMapStatus(mapStatUpdate);
    }
/**
 * 1 关闭本次扫描动作
 * 2：提供重试次数数据基础
 * 3：调用栈的重新扫描action
 * 4：显示dialog
 * @param action 扫描失败的返回action
 */
    private void handleScanResult(int action){
        // Only failure actions 1003 and 1013 are handled; anything else is ignored.
        switch (action) {
        case 1003:
        case 1013:
            Log.e(TAG, "手动还车或者连续扫描扫描次数"+scanCount);
            // Retries only when the service instance exists and reports itself stopped.
            if(BluetoothLeService.instance!=null&&BluetoothLeService.instance.isStopped()){
                if(BluetoothLeService.instance!=null){
                    BluetoothLeService.instance.stopScan();
                }
                // Trace with maxScanCount 1: the first failure finds scanCount 0, raises it to 1
                // and rescans. The second failure finds 1 == 1 and gives up with the error dialog.
                if(scanCount==maxScanCount){
                    BluetoothUtil.confirmingReturn = false;
                    if(scanDialog!=null && scanDialog.isShowing()){
                        scanDialog.dismiss();
                    }
                    final MessageDialog customDialog = new MessageDialog(context, "车辆检测中......",getString(R.string.str_bikeerror),"确定","", false, 300, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
                    customDialog.setFirstButtonListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            customDialog.dismiss();
                        }
                    });
                    customDialog.setCanceledOnTouchOutside(false);
                    customDialog.show();

                    // On giving up, an exception report is sent (request 10077) with the bike
                    // name, device info and BluetoothUtil.exceptionReport; no progress dialog is
                    // passed.
                    ApiClient.uploadBikeException(context, 10077, BluetoothUtil.bleName, DeviceUtils.getDeviceInfo(), BluetoothUtil.exceptionReport, null);
                }else {
                    // scanCount is not reset in this class, so later attempts in the same screen
                    // start from the raised count.
                    scanCount++;
                    BluetoothLeService.instance.startScan(BluetoothUtil.lockAddress);
                }
            }
            break;
        default:
            break;
        }
    }
    
     /*
     * 强制还车
     */
    private void showForceSendBackDialog(final String outLocation) {
        // Closes request progress before asking for confirmation of a forced return.
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        String message = getString(R.string.str_using_bike_click_force_sendback_btn_prompt);
        String strOk = getString(R.string.str_force_sendback_btn);
        String strCancel = getString(R.string.str_dialog_btn_cancel);

        final CommonDialog dialog = new CommonDialog(this, message, strOk, strCancel, 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                // Sends the forced return (request 10040) with the location captured when the
                // button was clicked, which may be null; the reply is handled in onResult together
                // with 10039.
                ApiClient.forceReturnBike(context, 10040, userManager.getUser().id, rentInfo.ble_name, rentInfo.out_trade_no, outLocation, progressDialog);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }
    
    /**
     * The three action strings that bikeStateReceiver understands: 1002 scan result, 1003 and 1013
     * failures.
     */
    private static IntentFilter createBikeStateFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(String.valueOf(1002));
        filter.addAction(String.valueOf(1003));
        filter.addAction(String.valueOf(1013));
        return filter;
    }
    
    /**
     * Re-requests trip details (10046) at the current location and is used by pull-up refresh and
     * after a failed return. It requires MapViewActivity.activeInstance to have a location.
     */
    private void refreshRentInfo() {
        BDLocation bdLocation = MapViewActivity.activeInstance
                .getCurrentLocation();
        // Location is sent as "longitude,latitude", longitude first.
        String currentLocation = String.valueOf(bdLocation.getLongitude()) + ","
                + String.valueOf(bdLocation.getLatitude());
        ApiClient.getRentInfo(this, 10046, userManager.getUser().id,
                rentInfo.ble_name,currentLocation, progressDialog);
        
    }

    // 根据listview item数量调整listview高度
    private void adjustListHeight() {
        // Measures every row with unspecified constraints and sums the heights. For example, three
        // rows of 100 px with divider padding 10 give 300 + 10*2 = 320. This lets the list show
        // all rows at full height.
        int totalHeight = 0;
        for (int i = 0; i < bikeSiteAdapter.getCount(); i++) {
            View listItem = bikeSiteAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The padding is added once per gap between rows, count minus one.
        params.height = totalHeight
                + (listView.getDividerPadding() * (bikeSiteAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Clears all overlays and draws one marker per pickup site. A site whose coordinates equal the
     * rent's exactly gets the start icon.
     */
    public void drawBikeSites(RentInfo rentInfo) {
        // Clearing first avoids duplicate markers when trip details are reloaded; with a null rent
        // the map is left empty.
        baiduMap.clear();
        if (rentInfo == null) {
            return;
        }

        // 添加所有取车点
        double lat = 0;
        double lon = 0;
        for (int i = 0; i < rentInfo.bikesiteList.size(); i++) {
            BikeSite site = rentInfo.bikesiteList.get(i);
            // gps_point is "longitude,latitude": "120.1,30.2" gives lon 120.1 and lat 30.2. A
            // string without a comma throws ArrayIndexOutOfBoundsException.
            lon = Double.parseDouble(site.gps_point.split(",")[0]);
            lat = Double.parseDouble(site.gps_point.split(",")[1]);
            LatLng latLng = new LatLng(lat, lon);
            BitmapDescriptor icon = normalMarkerIcon;

            // Exact double equality, so only identical coordinates get the start icon.
            if (rentInfo.lon == lon && rentInfo.lat == lat) {
                icon = startMarkerIcon;
            }

            // zIndex 109 + i stacks later sites above earlier ones.
            final MarkerOptions options = new MarkerOptions().position(latLng)
                    .icon(icon).zIndex(109 + i).draggable(false);
            options.animateType(MarkerOptions.MarkerAnimateType.grow);
            baiduMap.addOverlay(options);
        }
    }

    /**
     * Called from outside with fresh location data for the map's location layer.
     */
    public void updateMyLocation(MyLocationData locData) {
        baiduMap.setMyLocationData(locData);
    }

    /**
     * Receives every server reply. args[0] is the response text, or null on failure. args[1] is
     * the request id and args[2] the error text. The switch dispatches on the id.
     */
    @Override
    public void onResult(Object... args) {
        // 检查页面是否已销毁
        if (isFinishing()) {
            return;
        }

        // Replies arriving after finish() are ignored by the check above, so no view work runs on
        // a closing screen.
        String result = (String) args[0];
        Logger.debug(TAG,TAG+" result ="+result);
        // Failure: show the server's message or a generic one. For trip details, also end the
        // pull-to-refresh spinner so it does not keep spinning.
        if (result == null) {// 请求失败
            String errorMsg = (String) args[2];
            Toast.makeText(
                    UsingBikeActivity.this,
                    StringUtil.isBlank(errorMsg) ? getString(R.string.str_net_request_fail)
                            : errorMsg, Toast.LENGTH_SHORT).show();
            if (args.length > 1) {
                int requestId = Integer.parseInt(args[1].toString());
                if (requestId == 10046) {
                    listView.onRefreshComplete();
                }
            }
            return;
        }

        // A session-expired reply closes this screen before any parsing.
        if (ActivityHelper.isSessionExpired(UsingBikeActivity.this, result)) {
            UsingBikeActivity.this.finish();
            return;
        }

        JSONObject jb = JSON.parseObject(result);

        int method = Integer.parseInt(args[1].toString());
        // Every reply except usage info (10079) hides the refresh indicator one second later.
        if(method != 10079){
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    listView.setShowIndicator(false);
                }
            }, 1000);
        }
        switch (method) {
        case 10046:// 行程详情
            // 即时刷新行程详情
            bikeInfoLoaded = true;
            // A reply without "success" is ignored apart from ending the refresh.
            if (jb.containsKey("success")) {
                if (jb.getBoolean("success")) {
                    rentInfo = JSON
                            .parseObject(jb.getString("result"),
                                    RentInfo.class);
                    // bleType decides the return path: type 4 shows the password and returns
                    // directly, type 3 uses the Bluetooth scan flow.
                    bleType = rentInfo.ble_type;
                    Log.e("Ble biketype", "biketype");
                    if (rentInfo.ble_type == 4) {
                        pwdText.setVisibility(View.VISIBLE);
                        pwdText.setOnClickListener(this);
                    } else {
                        pwdText.setVisibility(View.GONE);
                    }
                    // For type 3 this prepares the scan flow: receiver, dialogs and hint. Only
                    // with both network and Bluetooth on does it fetch usage info and set the lock
                    // address; otherwise a toast says which is off.
                    if(bleType == 3 ){
                        registerBikeStateReceiver();
                        initDialogs();
                        showBackBikeHint();
                        if(NetworkUtils.isNetworkAvailable(context) && BluetoothUtil.isBluetoothEnabled(this)){
                            ApiClient.getBleUseInfo(UsingBikeActivity.this, 10079, rentInfo.ble_name, progressDialog);
                            Log.e(TAG, "Usingbike 通过接口获得，此处开始注册蓝牙服务");
                            // Trimmed serial stored for the service and the rescans in
                            // handleScanResult.
                            BluetoothUtil.lockAddress = rentInfo.ble_serial.trim();
                            BluetoothUtil.readingState = 6001;
                            Log.e(TAG, "Usingbike 通过接口获得，此处开始注册蓝牙设置的普通格式的地址"+BluetoothUtil.lockAddress);
                        }else if(!NetworkUtils.isNetworkAvailable(context)){
                            Log.e(TAG, "网络未连接,请打开网络");
                            Toast.makeText(context, "网络未连接,请打开网络", Toast.LENGTH_SHORT).show();
                        }else if(!BluetoothUtil.isBluetoothEnabled(this)){
                            Log.e(TAG, "lanya");
                            Toast.makeText(context, "蓝牙未打开,请打开蓝牙", Toast.LENGTH_SHORT).show();
                        }
                       
                    }
                    // Called with the raw reply and the freshly parsed rent before the adapter is
                    // built from it.
                    ActivityHelper.applyRentResult(jb, rentInfo);
                    // The bike name and trade number are cached in BluetoothUtil because the
                    // receiver's return request reads them from there.
                    if(null != rentInfo){
                        bikeSiteAdapter = new UsingBikeAdapter(context, rentInfo, this);
                        BluetoothUtil.bleName = rentInfo.ble_name;
                        BluetoothUtil.tradeNo = rentInfo.out_trade_no;
                        Log.e(TAG, "有未完成订单 启动服务后赋值"+BluetoothUtil.bleName+"交易订单号"+BluetoothUtil.tradeNo);
                        if(bleType == 3 ){
                            Log.e(TAG, "------------------------------->是蓝牙锁，开启服务");
                            startBleServiceIfNeeded();
                        }
                    }
                    // If rentInfo were null, bikeSiteAdapter would keep its previous value or be
                    // null and notifyDataSetChanged would fail; every success path sets rentInfo
                    // above.
                    listView.setAdapter(bikeSiteAdapter);
                    listView.onRefreshComplete();
                    bikeSiteAdapter.notifyDataSetChanged();
                    adjustListHeight();

                    if (null != rentInfo) {
                        // 设置当前用车的骑行基本信息
                        bikeNumberText.setText(rentInfo.ble_name);
                        drawBikeSites(rentInfo);
                    }
                } else {
                    listView.onRefreshComplete();
                    showError(jb);
                }
            } else {
                listView.onRefreshComplete();
            }
            break;
        // Normal and forced returns share handling: parse the payment info, then go to settlement.
        case 10039:
        case 10040:
            // 还车成功后显示结算
            if (jb.containsKey("success")) {
                if (jb.getBoolean("success")) {
                    paymentInfo = JSON.parseObject(jb.getString("result"), PaymentInfo.class);
                    // Non-Bluetooth bikes ask first with a payment prompt. Type 3 closes the scan
                    // dialog and opens settlement at once, repeating the steps of goToSettlement.
                    if(bleType != 3 ){
                        showPaymentDialog();
                    }else if(bleType == 3 ){
                        if(scanDialog!=null && scanDialog.isShowing()){
                            scanDialog.dismiss();
                        }
                        Intent intent = new Intent(this, RouteSettlementActivity.class);
                        intent.putExtra("paymentInfo", paymentInfo);
                        startActivity(intent);
                        MyTripsActivity.needsReload = true;
                        finish();
                    }
                } else {
                    // A refused return closes the scan dialog, shows the server error and reloads
                    // the trip so the screen shows the state the server now holds.
                    if(scanDialog != null && scanDialog.isShowing()){
                        scanDialog.dismiss();
                    }
                    showError(jb);
                    refreshRentInfo();
                }
            }
            break;
        // Usage info for a Bluetooth bike: fills and shows the use count and used time.
        case 10079:
              if (jb.containsKey("success")) {
              if (jb.getBoolean("success")) {
                  BleUse bleUse =  JSON.parseObject(jb.getString("result"), BleUse.class);
                  useCountText.setVisibility(View.VISIBLE);
                  useCountText.setText("已使用次数:"+ bleUse.getCount());
                  useTimeText.setVisibility(View.VISIBLE);
                  useTimeText.setText("已使用时长:"+ bleUse.getUsedtime());
              }else{
                  showError(jb);
              }
            }
            break;
        default:

            break;
        }
    }

    /**
     * Binds views and click listeners. It runs inside init() in onCreate, before any request or
     * map setup touches these fields.
     */
    @Override
    protected void initViews() {
        super.initViews();

        backButton = (ImageView) findViewById(R.id.using_bike_back_btn);
        backButton.setOnClickListener(this);

        listView = (PullToRefreshListView) findViewById(R.id.using_bike_list_view);
        // Only pulling up from the end triggers a refresh, which calls refreshRentInfo through
        // initListeners.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END); // 只允许上拉刷新
        // Statuses 1, 2 and 5, which load from the server, start with the refresh indicator
        // hidden.
        switch (clickItemStatus) {
        case 1:
        case 2:
        case 5:
            listView.setShowIndicator(false);
            break;
        default:
            listView.setShowIndicator(true);
            break;
        }

        mapContainer = (LinearLayout) findViewById(R.id.using_bike_map_part);

        bikeNumberText = (TextView) findViewById(R.id.rent_bike_number_tv);
        bikeImage = (ImageView) findViewById(R.id.rent_bike_img);
        pwdText = (TextView)findViewById(R.id.rent_bike_pwd_tv);

        refreshStatusText = (TextView) findViewById(R.id.refresh_anchor_status);
        refreshStatusText.setOnClickListener(this);
        useCountText = (TextView) findViewById(R.id.bikeusecount);
        useTimeText = (TextView) findViewById(R.id.bikeusedtime);
        backBikeText = (TextView) findViewById(R.id.backbike_tv);
        
        // The send-back and force-send-back buttons are not bound here; their clicks reach onClick
        // only through another listener, such as the adapter, which is given this activity.
        findViewById(R.id.btn_to_service).setOnClickListener(this);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // Pulling down does nothing, matching the PULL_FROM_END mode set in initViews.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	refreshRentInfo();
            }
        });
    }
    /**
     * 释放dialogs
     */
    public void releaseDialogs(){
        // Dismisses and drops scanDialog, failedDialog, openDialog and connectingDialog so they do
        // not outlive the window on destroy.
        if(scanDialog!=null){
             if(scanDialog.isShowing())
                 scanDialog.dismiss();
             scanDialog = null;
         }
         if(failedDialog!=null){
             if(failedDialog.isShowing())
                 failedDialog.dismiss();
             failedDialog = null;
         }
         if(openDialog!=null){
             if(openDialog.isShowing())
                 openDialog.dismiss();
             openDialog = null;
         }
         if(connectingDialog!=null){
             if(connectingDialog.isShowing())
                 connectingDialog.dismiss();
             connectingDialog = null;
         }
         
    }
 
    /**
     * 处理请求打开系统蓝牙的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request used when asking to enable Bluetooth. A refusal only shows a toast.
        // Acceptance starts the service on normal models, or runs the return scan on special
        // models.
        if (requestCode == 1001){
          if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(this, "您拒绝打开蓝牙无法使用!", Toast.LENGTH_SHORT).show();
          }else if(resultCode == Activity.RESULT_OK && !BluetoothUtil.isSpecialModel(Build.MODEL)){//普通机型系统蓝牙打开成功
              // Dialogs are rebuilt first because this path can run before onResult or onCreate
              // created them.
              initDialogs();
              if(scanDialog!=null&&!scanDialog.isShowing()){
                    scanDialog.resetState();
                    scanDialog.show();
              }
              // Starts the service or resumes reading, with the scan dialog showing.
              startBleService();
          }else if(resultCode == Activity.RESULT_OK && BluetoothUtil.isSpecialModel(Build.MODEL)){
              // Special models continue the return that sendBackBike began by asking for
              // Bluetooth.
              if(scanDialog!=null&&!scanDialog.isShowing()){
                    Log.e(TAG, "是特别机型显示dialog--------------------------------》");
                    scanDialog.resetState();
                    scanDialog.show();
              }
              Log.e(TAG, "----------------------------------------- 是特别机型---------------》重新打开蓝牙");
              // startReturnScan shows the scan dialog itself if it is not already visible.
              startReturnScan();
          }
        }
      }
 
    /**
     * Handles the screen's buttons and the list's send-back buttons. Ignored while isBusy()
     * reports a request in progress.
     */
    @Override
    public void onClick(View v) {
        if (isBusy()) {
            return;
        }
    
        int id = v.getId();
        // Requires MapViewActivity.activeInstance to exist; the location itself may be null,
        // giving a null location string.
        BDLocation bdLocation = MapViewActivity.activeInstance
                .getCurrentLocation();
        String currentLocation = bdLocation == null ? null : String.valueOf(bdLocation.getLongitude()) + ","
                + String.valueOf(bdLocation.getLatitude());

        switch (id) {
        case R.id.using_bike_back_btn:
            finish();
            break;
        case R.id.btn_to_service:
            startActivity(new Intent(context, ProblemFeedbackActivity.class));
            break;
        case R.id.refresh_anchor_status:
            ApiClient.getRentInfo(this, 10046, userManager.getUser().id,
                    rentInfo.ble_name, currentLocation, progressDialog);
            break;
        case R.id.rent_bike_pwd_tv:
            if (rentInfo.ble_type == 4) {
                showPasswordDialog();
            }
            break;
        case R.id.force_send_back_btn:
            showForceSendBackDialog(currentLocation);
            break;
        // Type 3 returns through the Bluetooth scan. Type 4 sends the return request at once with
        // a progress dialog. Other types do nothing.
        case R.id.send_back_btn:
                if(bleType == 3 ){
                    sendBackBike();
                }else if(bleType == 4){
                    ApiClient.returnBike(this, 10039, userManager.getUser().id, rentInfo.ble_name,rentInfo.out_trade_no,currentLocation,progressDialog);
                }
            break;
        default:
            break;
        }
    }
    
    
    /**
     * Reads the intent extras, builds the views and the map, then starts loading according to
     * clickItemStatus. All loading is skipped when no location is known yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before setup so other components can reach this screen while it loads.
        currentInstance = this;
        setContentView(R.layout.activity_using_bike);

        rentInfo = (RentInfo) getIntent().getSerializableExtra("rentInfo");
        clickItemStatus = getIntent().getIntExtra("clickItemStatus", 0);
        outTradeNo = getIntent().getStringExtra("out_trade_no");
        init();

        // Requires MapViewActivity.activeInstance to be non-null here.
        currentLocation = MapViewActivity.activeInstance.getCurrentLocation();
        initMap();
        
        // Without a location, nothing is requested and the screen shows only the map and views.
        if(currentLocation!=null){
            locationString = String.valueOf(currentLocation.getLongitude()) + "," + String.valueOf(currentLocation.getLatitude());
            
            // Status 1 or 2 loads by trade number when one was passed, otherwise by user and bike
            // name. Status 5 passes the trade number where the other call passes the bike name.
            // Any other status uses the rent passed in.
            switch (clickItemStatus) {
            case 1:
            case 2:
                bikeInfoLoaded = true;
                if(!TextUtils.isEmpty(outTradeNo)){
                    ApiClient.getRentInfo(this, 10046, outTradeNo, progressDialog);
                }else {
                    ApiClient.getRentInfo(this, 10046, userManager.getUser().id, rentInfo.ble_name, locationString, progressDialog);
                }
                break;
            case 5:
                bikeInfoLoaded = true;
                ApiClient.getRentInfo(this, 10046, userManager.getUser().id, outTradeNo, locationString, progressDialog);
                break;
            default:
                // Flags in BluetoothUtil read by the Bluetooth flow, set because this screen was
                // opened straight after renting.
                BluetoothUtil.fromScanScreen = true;
                BluetoothUtil.skipLockedScans = 1;
                Log.e(TAG, "test biketype ---------------------->" + rentInfo.ble_type+"------------------------->"+ "是否是拍照界面进来的"+BluetoothUtil.fromScanScreen);
                // Type 4 bikes only show their password. Every other type goes through the
                // Bluetooth lock setup.
                if(rentInfo.ble_type == 4){
                    showPasswordDialog();
                }else {
                    // The flag is set by hand because registerReceiver is called directly below
                    // instead of through registerBikeStateReceiver.
                    receiverRegistered = true;
                    if(BluetoothLeService.instance!=null){
                        // The rent sound plays one second later and only if the service already
                        // existed at this point.
                        new Handler().postDelayed(new Runnable(){
                            
                            public void run() {
                                BluetoothLeService.instance.playRentSound();
                               
                           }
                        }, 1000);
                        
                    }
                    
                    registerReceiver(bikeStateReceiver, createBikeStateFilter());
                    showBackBikeHint();
                    ApiClient.getBleUseInfo(this, 10079, rentInfo.ble_name, progressDialog);
                    Log.e(TAG, "Usingbike default");
                    
                    // Normal models with Bluetooth off ask to enable it, and setup continues in
                    // onActivityResult. Otherwise dialogs are built and the lock address stored,
                    // and the service is started or told to read.
                    if(!BluetoothUtil.isBluetoothEnabled(context) && !BluetoothUtil.isSpecialModel(Build.MODEL)){
                        BluetoothUtil.requestBluetoothEnable(context);
                    }else {
                        
                        initDialogs();
                        // Trimmed serial used as the scan target.
                        BluetoothUtil.lockAddress = rentInfo.ble_serial.trim();
                        Log.e(TAG, "车锁的地址"+BluetoothUtil.lockAddress);
                        
                        // Special models never start the service here; they start it on the return
                        // path.
                        if (BluetoothLeService.instance == null  && !BluetoothUtil.isSpecialModel(Build.MODEL)) {
                            Log.e(TAG, "调用接口,启动服务");
                               
                            BluetoothUtil.readingState = 6001;
                        Intent serviceIntent = new Intent(this, BluetoothLeService.class);
                        serviceIntent.putExtra("address", BluetoothUtil.formatMac(rentInfo.ble_serial));
                        Log.e(TAG, "车锁的mac 地址安卓格式"+BluetoothUtil.formatMac(rentInfo.ble_serial));
                        startService(serviceIntent);
                    }else if(BluetoothLeService.instance != null){
                        Log.e(TAG, "服务不为空");
                        // An existing service is only told to read if it is idle: not reading,
                        // stopped, and not a special model.
                        if(!BluetoothLeService.instance.isReadingActive() && BluetoothLeService.instance.isStopped() && !BluetoothUtil.isSpecialModel(Build.MODEL)){
                            Log.e(TAG, "服务不为空,但是没有开始阅读线程,Usingbike接口开始执行扫描线程");
                            BluetoothUtil.readingState = 6001;
                            BluetoothLeService.instance.startReading();
                        }
                    }
                 }
                }
                // As in onResult, the bike name and trade number are cached for the receiver's
                // return request.
                if(null != rentInfo){
                    bikeSiteAdapter = new UsingBikeAdapter(context, rentInfo, this);
                    BluetoothUtil.bleName = rentInfo.ble_name;
                    BluetoothUtil.tradeNo = rentInfo.out_trade_no;
                    Log.e(TAG, "从租车页面中进入，启动服务后赋值"+BluetoothUtil.bleName+"交易订单号"+BluetoothUtil.tradeNo);
                }
                // Only this default branch sets the adapter here; the other statuses set it when
                // the 10046 reply arrives.
                listView.setAdapter(bikeSiteAdapter);
        
                
                
                if (null != rentInfo) {
                    // 设置当前用车的骑行基本信息
                    bikeNumberText.setText(rentInfo.ble_name);
                    drawBikeSites(rentInfo);
                }
                break;
            }
        }
    }
    
    /**
     * Releases dialogs, unregisters the receiver only if the flag says it is held, and clears the
     * static instance and loaded flag.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        releaseDialogs();
    
        // Unregistering a receiver that is not registered throws IllegalArgumentException, hence
        // the flag check.
        if((bikeStateReceiver!=null) && (receiverRegistered)){
            unregisterReceiver(bikeStateReceiver);
        }
       
        currentInstance = null;
        bikeInfoLoaded = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "on Paused unregister");
        

    };
    
    /**
     * Checks for an unfinished Bluetooth trade stored under BluetoothUtil.bikeTradeNumKey. With
     * Bluetooth off on a normal model, it warns and marks the trade pending. Once Bluetooth is on
     * and nothing is running, it restarts the service.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onresume ");
        if(!TextUtils.isEmpty(userManager.getString(BluetoothUtil.bikeTradeNumKey)) && (!BluetoothUtil.isBluetoothEnabled(context) && !BluetoothUtil.isSpecialModel(Build.MODEL))){
            // Remembered so the next resume with Bluetooth on knows to restart the service.
            pendingNotFinish = true;
            Toast.makeText(context, getString(R.string.str_notfinish_bletrade), Toast.LENGTH_SHORT).show();
        }else if(!TextUtils.isEmpty(userManager.getString(BluetoothUtil.bikeTradeNumKey)) && BluetoothUtil.isBluetoothEnabled(context) && pendingNotFinish && !BluetoothUtil.isSpecialModel(Build.MODEL) && BluetoothLeService.instance == null){
            Log.e(TAG, "----------------------------------------》从onresume 进入开启扫描线程");
            // The restart needs rentInfo to still hold the lock serial.
            Intent serviceIntent = new Intent(this, BluetoothLeService.class);
            serviceIntent.putExtra("address", BluetoothUtil.formatMac(rentInfo.ble_serial));
            startService(serviceIntent);
        }
    };

}
