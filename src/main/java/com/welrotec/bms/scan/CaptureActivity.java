/*
 * Takes a bike code, either scanned or typed, asks the server about the bike, and carries one of
 * three rent flows through to the end. CameraManager and CaptureHandler run the camera preview and
 * decoding, and the decoded text reaches handleDecodeResult. A code that starts with NB is rented
 * over a WebSocket exchange; any other code is looked up with ApiClient.queryBikeInfo. The lock
 * type from that lookup picks the path: type 4 confirms and rents at once, while type 3 connects
 * to the lock through BluetoothLeService, whose broadcasts reach scanReceiver and trigger the
 * rent, unlock and unlock-confirm steps in that order. Every server answer comes back through
 * onResult, keyed by request id, and fields such as bikeCode, bleType, bluetoothAddress, rentInfo
 * and unlockPassword carry state between these asynchronous steps.
 */
package com.welrotec.bms.scan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.welrotec.bms.R;
import com.welrotec.bms.activity.ActivityHelper;
import com.welrotec.bms.activity.BaseActivity;
import com.welrotec.bms.activity.MapViewActivity;
import com.welrotec.bms.activity.NBRentActivity;
import com.welrotec.bms.activity.UsingBikeActivity;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.scan.camera.CameraManager;
import com.welrotec.bms.model.RentBikeInfoNB;
import com.welrotec.bms.model.RentInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.scan.view.ViewfinderView;
import com.welrotec.bms.service.BluetoothLeService;
import com.welrotec.bms.util.BluetoothUtil;
import com.welrotec.bms.util.DeviceUtils;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.MessageDialog;
import com.welrotec.bms.util.NetworkUtils;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.CommonDialog;
import com.welrotec.bms.widget.MaskTransformation;
import com.welrotec.bms.widget.ToastUtils;
import com.baidu.location.BDLocation;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly.
 */
public final class CaptureActivity extends BaseActivity implements
        SurfaceHolder.Callback, android.view.View.OnClickListener {
    private static final String TAG = CaptureActivity.class.getSimpleName();
    /**
     * Created lazily by connectWebSocket and set back to null by closeSocket, so each NB rent
     * after a close builds a new client.
     */
    private WebSocketClient webSocketClient = null;
    private CameraManager cameraManager;
    private CaptureHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume reads it to decide whether to
     * open the camera at once or wait for the surface callback.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private SourceType sourceType;
    private Collection<BarcodeFormat> decodeFormats;
    private Map<DecodeHintType, ?> decodeHints;
    private String characterSet;
    /**
     * Code being rented, taken from the scan (with any NB prefix removed) or from the typed input;
     * the rent and unlock-confirm requests reuse it.
     */
    private String bikeCode;
    /**
     * Longitude,latitude pair from the map screen's current location; it stays null, or keeps its
     * earlier value, when no location is available.
     */
    private String coordinates;
    /**
     * Rent answer parsed in onResult; it must be set before startUsingBikeActivity runs.
     */
    private RentInfo rentInfo;
    private MessageDialog unlockingDialog;
    private MessageDialog connectFailedDialog;
    private MessageDialog retryConnectDialog;
    private MessageDialog rescanDialog;
    private MessageDialog bikeErrorDialog;
    /**
     * Numeric form of the last broadcast action; retryScan acts only on 1003 and 1013, and the
     * rescan button of connectFailedDialog passes whatever value was stored last.
     */
    private int actionCode;
    /**
     * Lock serial from the bike lookup, trimmed, used as the Bluetooth address for both connecting
     * and unlocking.
     */
    private String bluetoothAddress;
    /**
     * Camera taken from CameraManager after it opens; null until then, and the dialog handlers
     * close the screen instead of restarting the preview when it is null.
     */
    private Camera camera;
    private TextView flashText;
    private ImageView flashButton;
    private ImageView backButton;
    /**
     * False shows the scan panel and true shows the typed-code panel; updateInputMode applies the
     * value.
     */
    private boolean inputMode = false;
    private RelativeLayout scanLayout;
    private RelativeLayout inputLayout;
    private EditText serialEditText;
    /**
     * Charge text from the bike lookup, shown in the confirm dialog.
     */
    private String charge;
    // Lock type returned by the bike query; 3 is a Bluetooth lock
    private int bleType;

    private MessageDialog connectingDialog;
    /**
     * Unlock password from the rent answer, sent to the lock once the user confirms.
     */
    private String unlockPassword;
    /**
     * Set when the lock reports a successful unlock, so a later rent answer does not open the
     * confirm dialog again.
     */
    private Boolean unlocked = false;
    /**
     * NB rent request; server replies update its captcha, request id and time before it is sent
     * back.
     */
    private RentBikeInfoNB rentInfoNB;
    /**
     * Read from the launching intent's rent_type extra on each decode and left unchanged when the
     * extra is absent; 0 until then.
     */
    private int rentType;
    /**
     * Ends the Bluetooth rent flow. It resets the retry count and the service state, drops any
     * open lock connection, switches Bluetooth off on models that BluetoothUtil marks as special,
     * then opens UsingBikeActivity with the rent answer and closes this screen. It is called only
     * after the unlock confirmation succeeds for a type 3 lock.
     */
    private void startUsingBikeActivity() {
        BluetoothUtil.scanRetries = 0;
        if (BluetoothLeService.instance != null) {
            BluetoothLeService.instance.reset();
        }

        // The lock connection is dropped and its GATT closed only when the service reports that it
        // is still connected.
        if (BluetoothLeService.instance != null
                && !BluetoothLeService.instance.isDisconnected()) {
            BluetoothLeService.instance
                    .disconnect("成功租车，断开连接");
            BluetoothLeService.instance.closeGatt();
        }
        if (BluetoothUtil.isSpecialModel(Build.MODEL) && BluetoothLeService.instance != null) {
            BluetoothLeService.instance.disableBluetooth();
        }
        Intent intent = new Intent(CaptureActivity.this,
                UsingBikeActivity.class);
        // Copies the lock type from the bike lookup into the rent answer that is passed to the
        // next screen.
        rentInfo.setBle_type(bleType);
        intent.putExtra("rentInfo", rentInfo);
        startActivity(intent);
        finish();
    }

    /**
     * Handles the Bluetooth service broadcasts admitted by createScanFilter. Each action is a
     * decimal number string, and it is parsed into actionCode before any comparison; the parse
     * cannot fail for the actions the filter lets through. The actions are then matched one by
     * one, and an unmatched action only updates actionCode.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "action" + action);
            actionCode = Integer.parseInt(action);
            if (String.valueOf(1002).equals(action)) {

                // Action 1002 carries the lock's scan data; BluetoothUtil.parseScanResult splits
                // it into a map, and the bikestate entry decides between an error dialog and the
                // rent request.
                String result = intent.getStringExtra("scanData");
                HashMap<String, String> map = BluetoothUtil.parseScanResult(result);

                Log.e(TAG, "扫描信息" + result + "锁的状态" + map.get("bikestate"));
                String bikeState = map.get("bikestate");
                if (connectingDialog != null && connectingDialog.isShowing()) {
                    connectingDialog.dismiss();
                }

                // The lock has answered, so the connecting spinner is closed, the service result
                // flag is cleared and the service scan is stopped.
                BluetoothUtil.resultOk = 0;
                Log.e(TAG, "SCAN_SUCCESS");
                if (BluetoothLeService.instance != null) {
                    Log.e(TAG, "进入扫描界面扫描成功停止扫描");
                    BluetoothLeService.instance.stopScan();
                }
                // A lock state equal to BluetoothUtil.commandNm is treated as a faulty bike, and
                // the only action left to the user is closing the screen.
                if (bikeState.equals(BluetoothUtil.commandNm)) {
                    final MessageDialog dialog = new MessageDialog(context,
                            "车辆异常......", "车辆异常,请更换车辆", "确定", "", false, 300,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            0);
                    dialog.setFirstButtonListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    // The shortened MAC form of the scan data is stored in
                    // BluetoothUtil.lastCommand for the later unlock confirmation, and it is also
                    // sent with rent request 10037.
                    BluetoothUtil.lastCommand = BluetoothUtil.shortenMac(result);
                    ApiClient.requestRent(CaptureActivity.this, 10037, userManager
                                    .getUser().id, bikeCode, coordinates, rentType, BluetoothUtil.shortenMac(result), false,
                            true, progressDialog);
                }

            } else if (String.valueOf(1003).equals(action)) {
                // Actions 1003 and 1013 both go to retryScan, which either reconnects once or
                // offers a rescan.
                retryScan(actionCode);
            } else if (String.valueOf(1013).equals(action)) {
                retryScan(actionCode);
            } else if (String.valueOf(1021)
                    .equals(action)) {
                // Action 1021 is only logged.
                Log.e(TAG, "OPEN_LOCK_DISCONNECT");
            } else if (String.valueOf(1029).equals(
                    action)) {
                // Action 1029 closes the unlock spinner and shows bikeErrorDialog, which exists
                // only after initDialogs has run for a type 3 lock.
                if (unlockingDialog != null && unlockingDialog.isShowing()) {
                    unlockingDialog.dismiss();
                }
                if (bikeErrorDialog != null && !bikeErrorDialog.isShowing()) {
                    bikeErrorDialog.show();
                }
            } else if (String.valueOf(1023).equals(action)) {
                if (unlockingDialog != null && unlockingDialog.isShowing()) {
                    unlockingDialog.dismiss();
                }
                Log.e(TAG, "-------------------------------------->开锁成功");

                // The unlock is marked before it is confirmed, so a later 10037 answer does not
                // reopen the confirm dialog; the confirmation 10078 sends the same lastCommand
                // used by the rent request.
                unlocked = true;
                ApiClient.confirmUnlock(CaptureActivity.this, 10078, userManager
                                .getUser().id, bikeCode, coordinates, rentType, BluetoothUtil.lastCommand,
                        false, true, progressDialog);

            } else if (String.valueOf(1022).equals(action)) {
                // Action 1022 only closes the spinner and shows a toast, and the screen stays
                // open.
                Log.e(TAG, "--------------------------------------------->开锁失败");
                if (unlockingDialog != null && unlockingDialog.isShowing()) {
                    unlockingDialog.dismiss();
                }
                ToastUtils.showShort(context,
                        getString(R.string.str_open_error));
            }
        }
    };


    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Returned as a plain Handler; it is null while the activity is paused and until the camera
     * opens.
     */
    public Handler getCaptureHandler() {
        return captureHandler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * A cancelled request 1001 only shows a toast saying Bluetooth was refused. Every other
     * request code or result shows the connecting spinner and connects to bluetoothAddress.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001
                && resultCode == RESULT_CANCELED) {// 判断蓝牙是否开启
            Toast.makeText(this, "您拒绝打开蓝牙无法使用!", Toast.LENGTH_SHORT).show();
        } else {
            if (connectingDialog != null && !connectingDialog.isShowing()) {
                connectingDialog.startLoadingAnimation();
                connectingDialog.show();
            }
            connectBleDevice(bluetoothAddress);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Swaps the bottom panel and attaches click handlers to the buttons of the panel that is now
     * visible; the handlers are set again on every switch. Entering input mode also finds the
     * serial field and masks its text with MaskTransformation.
     */
    private void updateInputMode() {
        if (inputMode) {
            scanLayout.setVisibility(View.GONE);
            inputLayout.setVisibility(View.VISIBLE);

            findViewById(R.id.btn_scan_back_scan).setOnClickListener(this);
            serialEditText = (EditText) findViewById(R.id.bike_serial_et);
            serialEditText.setTransformationMethod(new MaskTransformation());

        } else {
            scanLayout.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.GONE);


            findViewById(R.id.btn_change_input_mode).setOnClickListener(this);
            findViewById(R.id.btn_scan_rent).setOnClickListener(this);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before content is set. The receiver is registered here so
        // it stays active across pause and resume until onDestroy unregisters it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_capture);
        registerReceiver(scanReceiver, createScanFilter());
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
        backButton = (ImageView) findViewById(R.id.capture_imageview_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        flashButton = (ImageView) findViewById(R.id.btn_control_flash_light);
        flashButton.setOnClickListener(this);

        flashText = (TextView) findViewById(R.id.btn_light_text);


        // The screen always starts in scan mode when it is created.
        inputMode = false;

        scanLayout = (RelativeLayout) findViewById(R.id.bottom_scan);
        inputLayout = (RelativeLayout) findViewById(R.id.bottom_input);

        updateInputMode();

        init();
    }

    /**
     * Admits exactly the seven numeric actions that scanReceiver checks; an action left out here
     * never reaches the receiver.
     */
    private static IntentFilter createScanFilter() {
        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction(String.valueOf(1002));
        scanFilter.addAction(String.valueOf(1003));
        scanFilter.addAction(String.valueOf(1013));

        scanFilter.addAction(String.valueOf(1029));

        scanFilter
                .addAction(String.valueOf(1023));
        scanFilter
                .addAction(String.valueOf(1022));

        scanFilter.addAction(String
                .valueOf(1021));

        return scanFilter;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // CameraManager is created here rather than in onCreate().
        cameraManager = new CameraManager(getApplication());

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);

        // Cleared so that initCamera builds a new CaptureHandler for this resume.
        captureHandler = null;

        SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view))
                .getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            openCameraIfNeeded(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
        }

        beepManager.updatePrefs();

        inactivityTimer.onResume();
        // The decode settings are reset after the camera may already have started; in this code
        // they stay null, so CaptureHandler is always built with null formats, hints and character
        // set.
        sourceType = SourceType.NONE;
        decodeFormats = null;
        characterSet = null;
    }

    @Override
    protected void onPause() {
        // The decode handler is stopped and dropped before cameraManager closes the driver. When
        // there is no surface, the callback added in onResume is removed here.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        inactivityTimer.onPause();
        beepManager.close();
        cameraManager.closeDriver();
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismisses and drops the dialogs built by initDialogs, releases the camera kept in the
        // camera field, and unregisters the receiver registered in onCreate.
        inactivityTimer.shutdown();
        dismissDialogs();

        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the first creation opens the camera; the flag keeps a repeated callback from
        // opening it a second time.
        if (!hasSurface) {
            hasSurface = true;
            openCameraIfNeeded(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for surfaceCreated again.
        hasSurface = false;
    }


    /**
     * Throws when no holder is given. It opens the camera only when CameraManager reports it
     * closed, so a second call while the camera is open does nothing.
     */
    private void openCameraIfNeeded(SurfaceHolder surfaceHolder) {

        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (!cameraManager.isOpen()) {
            initCamera(surfaceHolder);
        }
    }


    /**
     * Builds a client for url only when none exists, then connects; onOpen sends the message as
     * the first frame. An existing client keeps the message it captured when it was built. The
     * replies in onMessage carry the NB rent to success or failure.
     */
    private void connectWebSocket(String url, final String message) throws URISyntaxException {

        if (webSocketClient == null) {
            webSocketClient = new WebSocketClient(new URI(url)) {
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Logger.debug(TAG, "Connection closed by " + (remote ? "remote peer" : "us") + ", info=" + reason);
                    // A close from either side drops the client, so the next rent builds a new
                    // one.
                    closeSocket();
                }

                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Logger.debug(TAG, "opened connection");
                    sendSocketMessage(message);
                }

                @Override
                public void onError(Exception ex) {
                    Logger.debug(TAG, "error:" + ex);
                }

                @Override
                public void onMessage(String message) {
                    Logger.debug(TAG, "received:" + message);
                    RentBikeInfoNB reply = JSON.parseObject(message, RentBikeInfoNB.class);
                    // Result 1 is a challenge. For example, a reply with result 1, captcha C and
                    // tradeId T gives rentInfoNB captcha C and requestId T, and the whole object
                    // is sent back; the next reply decides the outcome.
                    if (reply.result == 1) {
                        rentInfoNB.captcha = reply.captcha;
                        rentInfoNB.requestId = reply.tradeId;
                        rentInfoNB.time = reply.time;
                        sendSocketMessage(JSON.toJSONString(rentInfoNB));
                    } else {
                        // Any result other than 1 ends the exchange, and the socket is closed
                        // before the outcome is handled.
                        closeSocket();
                        if (reply.result == 0) {
                            // Success counts only when the reply's tradeId matches the requestId
                            // stored from the earlier challenge; a result 0 with a different id
                            // closes the socket and leaves the screen open.
                            if (TextUtils.equals(reply.tradeId, rentInfoNB.requestId)) {
                                rentInfoNB.result = reply.result;
                                ToastUtils.showShort(context, "租车成功");
                                startActivity(new Intent(context, NBRentActivity.class).putExtra("rentInfoNB", rentInfoNB));
                                finish();
                            }
                        } else {
                            // Any result other than 0 or 1 is a failed rent and closes the screen.
                            ToastUtils.showShort(context, "租车失败");
                            finish();
                        }
                    }
                }

            };
        }

        connectSocket();
    }

    /**
     * The connect call runs on a new thread rather than the UI thread.
     */
    private void connectSocket() {
        new Thread() {
            @Override
            public void run() {
                CaptureActivity.this.webSocketClient.connect();

            }
        }.start();
    }

    private void sendSocketMessage(String text) {
        webSocketClient.send(text);
    }

    /**
     * Errors on close are printed and ignored; finally always clears the field, whatever close
     * does.
     */
    private void closeSocket() {
        try {
            webSocketClient.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            webSocketClient = null;
        }
    }

    /**
     * Records the current location from the map screen when there is one, then looks up the code
     * with request 10038; the answer arrives in onResult.
     */
    private void requestBikeInfo(String bikeCode) {
        if (MapViewActivity.activeInstance != null
                && MapViewActivity.activeInstance.getCurrentLocation() != null) {
            BDLocation location = MapViewActivity.activeInstance
                    .getCurrentLocation();
            // For example, longitude 116.40 and latitude 39.91 give "116.4,39.91".
            coordinates = String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude());
        }

        ApiClient.queryBikeInfo(this, 10038, bikeCode,
                progressDialog);
    }

    /**
     * Single callback for every ApiClient request started here. params[0] is the response text,
     * params[1] the request id, and params[2] an error message that is read only when the text is
     * null. Answers that arrive while the screen is finishing are ignored, and an expired session
     * closes the screen before any parsing.
     */
    @Override
    public void onResult(Object... params) {
        if (isFinishing()) {
            return;
        }
        String result = (String) params[0];
        Logger.debug(TAG, TAG + " result =" + result);

        if (null == result) {
            String msg = (String) params[2];
            // A blank message falls back to the generic network-failure text.
            Toast.makeText(this, StringUtil.isBlank(msg) ? getString(R.string.str_net_request_fail) : msg, Toast.LENGTH_SHORT).show();
            return;
        }

        //判断返回结果是否合法
        if(ActivityHelper.isSessionExpired(this,result)){
            finish();
            return;
        }

        JSONObject resultJson = JSON.parseObject(result);
        int requestId = Integer.parseInt(params[1].toString());
        switch (requestId) {
            case 10038:
                // For every request id, an answer without a success key is ignored.
                if (resultJson.containsKey("success")) {
                    if (resultJson.getBoolean("success")) {
                        JSONObject bikeInfo = (JSONObject) resultJson.get("result");

                        charge = bikeInfo.getString("charge");
                        // type picks the flow: 4 goes straight to the confirm dialog, 3 starts the
                        // Bluetooth connection, and any other value leads to nothing further.
                        bleType = bikeInfo.getIntValue("type");
                        bluetoothAddress = bikeInfo.getString("serial").trim();

                        if (bleType == 4) {
                            showConfirmDialog(bikeCode, charge);
                        } else if (bleType == 3) {//蓝牙租赁模式，查看蓝牙是否开启

                            // The dialogs are built here, so they are null for type 4 bikes and
                            // before the first type 3 answer.
                            initDialogs();

                            if (BluetoothUtil.isBluetoothEnabled(context)) {// 初始化蓝牙服务
                                // On Android 4.4 the connection starts only after the user taps
                                // the button of an extra dialog; on other versions it starts at
                                // once.
                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                                    final MessageDialog dialog = new MessageDialog(
                                            context, "车辆连接中......",
                                            "请按下锁上按钮使用", "确定", "", false, 300,
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            0);
                                    dialog.setFirstButtonListener(new android.view.View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (connectingDialog != null && !connectingDialog.isShowing()) {
                                                connectingDialog.startLoadingAnimation();
                                                connectingDialog.show();
                                            }
                                            connectBleDevice(bluetoothAddress);
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                } else {
                                    if (connectingDialog != null && !connectingDialog.isShowing()) {
                                        connectingDialog.startLoadingAnimation();
                                        connectingDialog.show();
                                    }
                                    connectBleDevice(bluetoothAddress);
                                }
                            } else {
                                // With Bluetooth off, only the enable request is made here;
                                // onActivityResult starts the connection for any result except a
                                // refused request 1001.
                                BluetoothUtil.requestBluetoothEnable(context);
                            }
                        }
                    } else {
                        // A failed lookup shows the server error and closes the screen.
                        showError(resultJson);
                        finish();
                    }
                }

                break;
            // Rent answer. It marks the user as paid and stores the rent together with its unlock
            // password. A type 3 bike then asks for confirmation before unlocking, unless the lock
            // has already reported an unlock. A type 4 bike opens UsingBikeActivity directly,
            // without the Bluetooth teardown in startUsingBikeActivity.
            case 10037:

                if (resultJson.containsKey("success")) {
                    if (resultJson.getBoolean("success")) {
                        User user = userManager.getUser();
                        user.payed = 1;
                        userManager.saveUser(user);
                        rentInfo = JSON.parseObject(
                                resultJson.getString("result"),
                                RentInfo.class);

                        // pwd must be present in the answer; it is trimmed before it is used as
                        // the unlock password.
                        unlockPassword = rentInfo.pwd.trim();
                        Log.e(TAG, "获取开锁密码成功");
                        ActivityHelper.applyRentResult(resultJson, rentInfo);
                        if (bleType == 3) {
                            if (!unlocked) {
                                showConfirmDialog(bikeCode, charge);
                            }
                        } else if (bleType == 4) {
                            Intent intent = new Intent(CaptureActivity.this,
                                    UsingBikeActivity.class);
                            rentInfo.setBle_type(bleType);
                            intent.putExtra("rentInfo", rentInfo);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        showError(resultJson);
                        finish();
                    }

                }

                break;


            // Unlock confirmation for the Bluetooth flow. The trade number is saved under
            // BluetoothUtil.bikeTradeNumKey, and only type 3 goes on to startUsingBikeActivity. A
            // failure shows the error but keeps the screen open, unlike the lookup and rent
            // requests.
            case 10078:
                if (resultJson.containsKey("success")) {
                    if (resultJson.getBoolean("success")) {
                        User user = userManager.getUser();
                        user.payed = 1;
                        userManager.saveUser(user);
                        rentInfo = JSON.parseObject(
                                resultJson.getString("result"),
                                RentInfo.class);

                        ActivityHelper.applyRentResult(resultJson, rentInfo);

                        userManager
                                .putString(BluetoothUtil.bikeTradeNumKey,
                                        rentInfo.out_trade_no); // 保存订单

                        Log.e(TAG, "存储蓝牙锁订单"
                                + userManager
                                .getString(BluetoothUtil.bikeTradeNumKey));
                        if (bleType == 3) {
                            startUsingBikeActivity();
                        } else {
                            Log.e(TAG, "biketype not ble");

                        }


                    } else {
                        showError(resultJson);
                    }
                }
                break;

        }

    }

    /**
     * 连接设备
     *
     * @param address
     */
    public void connectBleDevice(String address) {
        // Starts BluetoothLeService with the address when no instance exists yet, also storing the
        // address in BluetoothUtil.lockAddress and setting the scanning flag; otherwise the
        // running instance is asked to connect. Results come back as broadcasts to scanReceiver.
        if (BluetoothLeService.instance == null) {
            BluetoothUtil.scanning = true;
            Log.e(TAG, "拍照界面---- 0 ---------》 服务为空,车的mac 地址" + address);
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            gattServiceIntent.putExtra("address", address);
            Log.e(TAG, "启动服务---- 1----------》address" + address);
            BluetoothUtil.lockAddress = address;
            startService(gattServiceIntent);
        } else {
            Log.e(TAG, "拍照界面---- 2 ---------》 服务不为空" + address);
            BluetoothLeService.instance.connect(address);
        }
    }

    /**
     * Builds the dialogs of the Bluetooth flow; it runs again on each type 3 lookup and replaces
     * the earlier instances. None of them close on an outside touch.
     */
    private void initDialogs() {
        connectingDialog = new MessageDialog(this,
                getResources().getString(R.string.str_connent), "", "取消", "",
                true,
                300, ViewGroup.LayoutParams.WRAP_CONTENT,
                0);
        connectingDialog.setFirstButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling resets the retry count and stops the scan. With a camera, the preview
                // restarts and the handler is asked to restart scanning one second later; without
                // one, the screen closes.
                if (connectingDialog != null && connectingDialog.isShowing()) {
                    BluetoothUtil.scanRetries = 0;
                    Log.e(TAG, "--------------》重置扫描次数");
                    connectingDialog.dismiss();

                    if (BluetoothLeService.instance != null)
                        BluetoothLeService.instance.stopScan();
                    if (camera != null) {
                        camera.startPreview();
                        captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, 1000);
                    } else {
                        finish();
                    }
                }
            }
        });
        connectingDialog.setCanceledOnTouchOutside(false);

        unlockingDialog = new MessageDialog(this,
                getResources().getString(R.string.str_connent), "", "", "",
                true, 300, ViewGroup.LayoutParams.WRAP_CONTENT,
                0);
        unlockingDialog.setIcon(R.drawable.loading);


        unlockingDialog.setCanceledOnTouchOutside(false);

        connectFailedDialog = new MessageDialog(this,
                getResources().getString(R.string.str_connent),
                getResources().getString(R.string.str_connent_failed),
                getResources().getString(R.string.str_close),
                getResources().getString(R.string.str_rescan), false, 300,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0);

        connectFailedDialog.setFirstButtonColor(getResources().getColor(R.color.red));
        connectFailedDialog.setSecondButtonColor(getResources().getColor(R.color.orange));

        connectFailedDialog.setFirstButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectFailedDialog.dismiss();
                finish();
            }
        });
        connectFailedDialog.setSecondButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rescan button passes the last broadcast code to retryScan, which acts only
                // for 1003 and 1013.
                connectFailedDialog.dismiss();
                // 点击重新扫描
                retryScan(actionCode);
            }
        });

        connectFailedDialog.setCanceledOnTouchOutside(false);

        retryConnectDialog = new MessageDialog(this,
                getResources().getString(R.string.str_connent),
                getResources().getString(R.string.str_connent_failed),
                getResources().getString(R.string.str_close),
                getResources().getString(R.string.str_rescan), false, 300,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0);

        retryConnectDialog.setFirstButtonColor(getResources().getColor(R.color.red));
        retryConnectDialog.setSecondButtonColor(getResources().getColor(R.color.orange));

        retryConnectDialog.setFirstButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryConnectDialog.dismiss();
                finish();
            }
        });

        retryConnectDialog.setSecondButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryConnectDialog.dismiss();
            }
        });

        retryConnectDialog.setCanceledOnTouchOutside(false);

        // Shown by retryScan after one reconnect attempt has failed; its button resumes camera
        // scanning or, when there is no camera, closes the screen.
        rescanDialog = new MessageDialog(this, "车辆连接中......",
                getString(R.string.str_clickbtn_rescan), "确定", "", false,
                300, ViewGroup.LayoutParams.WRAP_CONTENT,
                0);

        rescanDialog.setFirstButtonListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                rescanDialog.dismiss();
                // 结束后重新启动扫描
                if (camera != null) {
                    camera.startPreview();
                    captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, 1000);

                } else {
                    finish();
                }
            }
        });

        rescanDialog.setCanceledOnTouchOutside(false);

        // Shown on broadcast 1029; confirming closes the screen.
        bikeErrorDialog = new MessageDialog(context, "车辆异常......",
                "请更换车辆,并重新扫描", "确定", "", false, 300,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0);
        bikeErrorDialog.setFirstButtonListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bikeErrorDialog.dismiss();
                finish();
            }
        });
        bikeErrorDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows the unlocking spinner and asks the service to open the lock at bluetoothAddress with
     * the password; the outcome arrives as broadcast 1023 or 1022. The service instance is used
     * without a null check, so a connection must already have been started.
     */
    public void sendUnlockCommand(String password) {
        Log.e(TAG,
                "------------------------------------------>77777------------------>"
                        + "开锁地址" + bluetoothAddress);
        if (unlockingDialog != null && !unlockingDialog.isShowing()) {
            unlockingDialog.setIcon(R.drawable.loading);
            unlockingDialog.show();
            unlockingDialog.startLoadingAnimation();
        }


        BluetoothLeService.instance.openBike(bluetoothAddress, password,
                false);
    }

    /**
     * Handles a failed or stopped lock search for codes 1003 and 1013, and only when the service
     * exists and reports itself stopped. The first failure retries: with scanRetries at 0 the
     * count becomes 1 and the service reconnects. The next failure, with the count at 1, closes
     * the spinners and shows rescanDialog instead. startUsingBikeActivity and cancelling the
     * connecting dialog reset the count to 0.
     */
    private void retryScan(int actionCode) {
        switch (actionCode) {
            case 1003:
            case 1013:
                Log.e(TAG, "扫描次数" + BluetoothUtil.scanRetries);
                if (BluetoothLeService.instance != null) {
                    if (BluetoothLeService.instance.isStopped()) {
                        if (BluetoothLeService.instance != null)
                            BluetoothLeService.instance.stopScan();
                        if (BluetoothUtil.scanRetries == BluetoothUtil.stateConnecting) {
                            ApiClient.uploadBikeException(context, 10077, BluetoothUtil.bleName,
                                    DeviceUtils.getDeviceInfo(),
                                    BluetoothUtil.stateServices, null);
                        }
                        if (BluetoothUtil.scanRetries == 1) {
                            if (unlockingDialog != null
                                    && unlockingDialog.isShowing()) {
                                unlockingDialog.dismiss();
                            }
                            if (connectingDialog != null
                                    && connectingDialog.isShowing()) {
                                connectingDialog.dismiss();
                            }
                            if (rescanDialog != null && !rescanDialog.isShowing()) {
                                rescanDialog.show();
                            }

                        } else {
                            Log.e(TAG, "扫描次数增加--------------------------》");
                            BluetoothUtil.scanRetries += 1;
                            BluetoothLeService.instance.connect(bluetoothAddress);

                        }
                    }
                }
                break;
        }
    }

    /**
     * Dismisses and drops four of the dialogs; the null checks let it run even if initDialogs
     * never ran.
     */
    public void dismissDialogs() {
        if (unlockingDialog != null) {
            if (unlockingDialog.isShowing()) {
                unlockingDialog.dismiss();
            }
            unlockingDialog = null;
        }
        if (connectFailedDialog != null) {
            if (connectFailedDialog.isShowing()) {
                connectFailedDialog.dismiss();
            }
            connectFailedDialog = null;
        }
        if (bikeErrorDialog != null) {
            if (bikeErrorDialog.isShowing()) {
                bikeErrorDialog.dismiss();
            }
            bikeErrorDialog = null;
        }

        if (connectingDialog != null) {
            if (connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }
            connectingDialog = null;
        }
    }

    /**
     * Opens the driver, builds the decode handler if none exists, then sets auto focus and a zoom
     * of one quarter of the maximum. Any IOException or RuntimeException, including one from
     * starting the preview, leads to the camera permission dialog.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            cameraManager.openDriver(surfaceHolder);
            // Creating the handler starts the preview, which can also throw a
            // RuntimeException.
            if (captureHandler == null) {
                captureHandler = new CaptureHandler(this, decodeFormats,
                        decodeHints, characterSet, cameraManager);
            }

            camera = cameraManager.getCamera();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            Logger.debug(TAG, "camera.getParameters().getZoomRatios(); " + camera.getParameters().getZoomRatios());
            Logger.debug(TAG, "camera.getParameters().getZoom(); " + camera.getParameters().getZoom());
            Logger.debug(TAG, "camera.--------1-------------------------------" + parameters.isZoomSupported());
            Logger.debug(TAG, "camera.--------2-------------------------------" + parameters.getMaxZoom());
            // Integer division: a maximum zoom of 30 gives 7, and a camera that reports 0 stays at
            // 0.
            parameters.setZoom(parameters.getMaxZoom() / 4);
            camera.setParameters(parameters);
            Logger.debug(TAG, "camera.getParameters().getZoom(); " + parameters.getZoom());
            camera.setParameters(parameters);

            // Runs after the parameters are applied, so the label matches the current flash mode.
            updateFlashButton();
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            showCameraPermissionDialog();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showCameraPermissionDialog();
        }
    }

    /**
     * Hides both flash controls when the camera lists no flash modes. Otherwise the label offers
     * the opposite of the current mode, offering to turn the light off while the torch is on.
     */
    private void updateFlashButton() {
        if (camera.getParameters().getSupportedFlashModes() == null) {
            flashText.setVisibility(View.GONE);

            flashButton.setVisibility(View.GONE);
        } else {
            if (camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                flashText.setText(getString(R.string.str_close_flashing_light));
            } else {
                flashText.setText(getString(R.string.str_open_flashing_light));

            }
        }
    }


    /**
     * Closes any progress dialog first; confirming closes this screen, while cancelling closes
     * only the dialog.
     */
    private void showCameraPermissionDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        final String prompt = getString(R.string.str_please_grant_permission_of_camera);
        final String btnStr = getString(R.string.str_dialog_btn_ok);
        final CommonDialog dialog = new CommonDialog(this, prompt, btnStr, "", 60);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                finish();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });

    }

    /**
     * Refreshes the camera field from CameraManager before switching the torch on; any exception
     * is swallowed.
     */
    void turnOnFlashlight() {
        try {
            camera = cameraManager.getCamera();
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Checks the package feature rather than the camera parameters, and tells the user when the
     * device has no flash.
     */
    boolean hasFlashlight() {
        boolean result = true;
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {

            ToastUtils.showLong(this,
                    "当前设备没有闪光灯");
            result = false;
        }
        return result;
    }

    /**
     * A valid barcode has been found, so give an indication of success and
     * handle the scanned bike code.
     *
     * @param rawResult The contents of the barcode.
     * @param barcode   A greyscale bitmap of the camera data which was decoded.
     */
    public void handleDecodeResult(Result rawResult, Bitmap barcode, float scaleFactor) {
        // Only decodes that come with a bitmap are acted on; a null bitmap just records activity
        // and reads the rent type. For example, the text NB12345678 becomes bikeCode 12345678 and
        // starts an NB rent, while ABC123 goes to the bike lookup.
        inactivityTimer.onActivity();
        Intent intent = getIntent();
        rentType = intent.getIntExtra("rent_type", rentType);

        boolean fromLiveScan = barcode != null;
        if (fromLiveScan) {
            beepManager.playBeepSoundAndVibrate();

            bikeCode = rawResult.getText();
            if (bikeCode.startsWith("NB")) {
                bikeCode = bikeCode.substring(2);
                rentNbBike(bikeCode);
            } else {
                requestBikeInfo(bikeCode);
            }

        }
    }

    /**
     * Fills a new NB request and opens the gateway socket, with the request's JSON as the first
     * message. The station code is the lock id without its last two characters, so 12345678 gives
     * 123456; the lock id must have at least two characters. The gateway address comes from the
     * bms.gateway.url system property, with a local default.
     */
    private void rentNbBike(String lockId) {
        rentInfoNB = new RentBikeInfoNB();
        rentInfoNB.stationCode = lockId.substring(0, lockId.length() - 2);
        rentInfoNB.lockId = lockId;
        rentInfoNB.virtualId = "4000000000";

        try {
            connectWebSocket(System.getProperty("bms.gateway.url", "ws://127.0.0.1:2016/gateway"), JSON.toJSONString(rentInfoNB));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the four controls that use this listener; the back button has its own listener,
        // set in onCreate.
        switch (v.getId()) {

            case R.id.btn_control_flash_light: {

                // The torch toggles on the camera's current mode, and the label and icon switch to
                // offer the reverse action.
                camera = cameraManager.getCamera();
                if (hasFlashlight() && camera != null) {
                    if (camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                        flashText.setText(getString(R.string.str_open_flashing_light));
                        flashButton.setImageResource(R.drawable.btn_scan_open_light);
                        turnOffFlashlight();
                    } else {
                        flashText.setText(getString(R.string.str_close_flashing_light));
                        flashButton.setImageResource(R.drawable.btn_scan_close_light);
                        turnOnFlashlight();
                    }
                }

                break;
            }

            case R.id.btn_change_input_mode: {
                inputMode = true;
                updateInputMode();
                break;
            }
            case R.id.btn_scan_back_scan: {
                inputMode = false;
                updateInputMode();
                break;
            }
            case R.id.btn_scan_rent: {
                submitSerialInput();
                break;
            }


        }
    }


    /**
     * Uses the camera field as last set, without refreshing it from CameraManager.
     */
    void turnOffFlashlight() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /**
     * Typed codes are trimmed and upper-cased, so " ab12 " is looked up as AB12, and an empty
     * entry only shows a prompt. The lookup is the same 10038 request used for a scanned code,
     * with the location recorded the same way, but rentType is not read from the intent on this
     * path.
     */
    private void submitSerialInput() {

        bikeCode = serialEditText.getText().toString().trim().toUpperCase();
        if (!TextUtils.isEmpty(bikeCode)) {
            if (MapViewActivity.activeInstance != null
                    && MapViewActivity.activeInstance.getCurrentLocation() != null) {
                BDLocation location = MapViewActivity.activeInstance.getCurrentLocation();
                coordinates = String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude());
            }
            ApiClient.queryBikeInfo(this, 10038, bikeCode, progressDialog);

        } else {
            ToastUtils.showLongCentered(this, getString(R.string.str_input_valid_prompt), true);
        }


    }
    /**
     * Asks the user to confirm renting the code at the given charge. For a type 3 lock, confirming
     * needs a network and Bluetooth: with both, it sends the unlock password from the earlier rent
     * answer; with Bluetooth off, it drops any lock connection and asks to enable Bluetooth. Any
     * other type confirms by sending rent request 10037 with rent type 0 and no lock command.
     * Cancelling closes the screen.
     */
    private void showConfirmDialog(String code, String charge) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        final CommonDialog dialog = new CommonDialog(this, code, charge, 1);
        dialog.show();
        dialog.setConfirmCallback(new CommonDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                if (bleType == 3) {
                    //检测网络是否正常
                    if (NetworkUtils.isNetworkAvailable()) {
                        Log.e("ping", "ping ------> " + System.currentTimeMillis());
                        if (BluetoothUtil.isBluetoothEnabled(context)) {
                            sendUnlockCommand(unlockPassword);
                        } else {
                            if (BluetoothLeService.instance != null)
                                BluetoothLeService.instance
                                        .disconnect(
                                                "这是已经连接过，需要重新扫描因此断开连接");
                            BluetoothUtil.requestBluetoothEnable(context);
                        }

                    } else {
                        ToastUtils.showShort(context, getString(R.string.str_network_failed));
                    }

                } else {
                    ApiClient.requestRent(CaptureActivity.this, 10037, userManager
                                    .getUser().id, bikeCode, coordinates, 0, "", false,
                            false, progressDialog);
                }
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                finish();
            }
        });

    }

}
