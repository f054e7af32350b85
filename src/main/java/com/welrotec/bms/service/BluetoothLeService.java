/*
 * Runs the bike lock's Bluetooth LE link as an Android service. It scans for the lock, connects
 * over GATT, writes the unlock key, and watches scan results and lock notifications to start a
 * bike return. An unlock starts in openBike, which connects when needed. onServicesDiscovered then
 * finds the fff1 characteristic and sends the key, and onCharacteristicWrite marks success;
 * openTimeoutTask and the disconnect paths in gattCallback share openFailCount to retry up to
 * three times. A repeating scan loop (startReading, scanTask) keeps the shared
 * BluetoothUtil.readingState at 6001 and feeds onScanResult, where an NL bike state or an "01"
 * notification posts message 1033 and handleReturnBike sends the return request. Its reply arrives
 * in onResult, which schedules the settlement screen, plays a sound and shuts the service down,
 * and outcomes reach other components as broadcasts whose action is a numeric code string.
 */
package com.welrotec.bms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.welrotec.bms.R;
import com.welrotec.bms.activity.ActivityHelper;
import com.welrotec.bms.activity.MapViewActivity;
import com.welrotec.bms.activity.MyTripsActivity;
import com.welrotec.bms.activity.RouteSettlementActivity;
import com.welrotec.bms.activity.UsingBikeActivity;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.net.ResultCallback;
import com.welrotec.bms.model.PaymentInfo;
import com.welrotec.bms.util.BleScanner;
import com.welrotec.bms.util.BluetoothUtil;
import com.welrotec.bms.util.NetworkUtils;
import com.welrotec.bms.util.OrderApi;
import com.welrotec.bms.util.ServiceResponseListener;
import com.welrotec.bms.util.ServiceUtils;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.ToastUtils;
import com.baidu.location.BDLocation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service implements ResultCallback,
        ServiceResponseListener {

    private static final String logTag = BluetoothLeService.class.getSimpleName() + "---->";

    // 连接状态
    private final int stateDisconnected = 0;
    private final int stateConnecting = 1;
    /**
     * Values for connectionState. stateConnected is 2, the same value as
     * BluetoothGatt.STATE_CONNECTED, which isDisconnected compares against, so stateConnecting
     * still counts as disconnected there.
     */
    private final int stateConnected = 2;
    private final int stateDiscovering = 3;

    private int pendingMode = 1;
    private final int replyNone = 0;
    private final int replyOk = 1;
    private final int replyRetry = 2;
    private final int replyFailed = 3;

    private int lastMode = pendingMode;

    // 开锁状态：0 正在开锁，1 空闲，2 开锁成功，3 开锁失败
    private final int unlockBusy = 0;
    private final int unlockIdle = 1;
    private final int unlockDone = 2;
    private final int unlockFailed = 3;

    // 当前的 service 实例
    public static BluetoothLeService instance = null;

    /**
     * Filled lazily by initBluetooth; the adapter below is fetched again on every initBluetooth
     * call.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    // 上一次连接的设备 mac 地址
    private String deviceAddress;

    // 开锁状态 默认空闲
    private int unlockState = unlockIdle;
    // 连接状态 默认断开连接
    private int connectionState = stateDisconnected;

    // 蓝牙设备对象
    private BluetoothGatt bluetoothGatt;
    // 开锁用的特征值，在发现服务之后赋值
    private BluetoothGattCharacteristic lockCharacteristic;

    // 蓝牙扫描
    private BleScanner bleScanner;

    // 开始连接的时间
    private long connectStartTime = 0;
    // 是否正在还车
    private Boolean isBacking = false;
    private Boolean connectionPending = false;

    /**
     * Guards startReading so scanTask is posted only once per run of the loop; stopReading clears
     * it.
     */
    private Boolean readingStarted = false;
    private String lastAddress = "";

    /**
     * NL scan results counted while the loop is active. With a threshold of 1, the first NL takes
     * the count from 0 to 1, equals the threshold and posts 1033; a second NL makes it 2 and posts
     * nothing until a non-NL result resets it to 0.
     */
    private int scanMatchCount = 0;
    private int scanMatchThreshold = 1;

    /**
     * Starts true and is reported by isStopped; openBike uses it to stop a running loop before
     * unlocking.
     */
    private Boolean readingStopped = true;
    private List<String> scanResults = new ArrayList<String>();

    private SoundPool soundPool;
    HashMap<Integer, Integer> soundIds;
    float volume;

    /**
     * Registered in onCreate with createIntentFilter and unregistered in onDestroy. It reacts to
     * adapter power changes and logs when the network is lost.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action
                    .equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent
                        .getIntExtra(
                                BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(logTag,
                                "STATE_OFF 手机蓝牙关闭 当前连接状态"
                                        + connectionState);
                        // The adapter is off, so the link is treated as gone; the gatt object
                        // itself is not touched here, and 1036 tells listeners.
                        connectionState = stateDisconnected;
                        broadcastAction(String
                                .valueOf(1036));
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.e(logTag,
                                "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        // Stops the scan loop while the adapter is still turning off, so scanTask
                        // stops calling startScan on it.
                        stopReading();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e(logTag,
                                "STATE_ON 手机蓝牙开启");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.e(logTag,
                                "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                }

            }

            if (action
                    .equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Only logs; a return is refused later by handleReturnBike's own network check.
                if (!NetworkUtils.isNetworkAvailable(ctx)) {
                    Log.e(logTag, "不存在网络连接，不能够还车");
                }
            }

        }
    };
    // 开锁开始的时间
    private Long openStartTime = 0l;
    // 开锁失败后重试的延时
    private long retryDelay = 1000;
    // 开锁超时时间
    private long timeoutMillis = 10 * 1000;

    private long connectDelay = 2000;
    private long writeDelay = 2000;
    private Boolean needsFullScan = false;

    // 开锁超时的定时器
    private Handler timeoutHandler = new Handler();
    /**
     * Failed unlock attempts since the last success or reset. The timeout task and both disconnect
     * paths in gattCallback increment it, and the third failure broadcasts 1029 instead of
     * retrying.
     */
    private int openFailCount = 0;

    /**
     * Opens the lock again after retryDelay. Retries use BluetoothUtil.lockAddress as the address
     * and the openKey saved by the first call, not that call's bikeMac argument.
     */
    private void retryOpenLater() {
        // Runs on the main looper like the other unlock steps. Because closeGatt has nulled
        // bluetoothGatt by then, the retried openBike goes through connect.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                openBike(BluetoothUtil.lockAddress, openKey, false);
            }
        }, retryDelay);
    }

    // 开锁超时
    private Runnable openTimeoutTask = new Runnable() {
        // Fires timeoutMillis (10 s) after openBike unless success, reset or a disconnect callback
        // removes it. The count rises even when the attempt is no longer busy. For example, the
        // first busy timeout makes it 1 and retries, and the third makes it 3 and broadcasts 1029.
        public void run() {
            openFailCount++;

            // When the attempt is not busy, or the link is already down, only the count changes;
            // the disconnect callback handles the retry in that case.
            if (unlockState == unlockBusy) {
                if (!isDisconnected()) {
                    connectionState = stateDisconnected;
                    disconnect("----------------------->没有在5s内成功开锁,尝试断开然后重新开锁");
                    closeGatt();
                    // Each openBike call posts its own copy of this task, so any other pending
                    // copies are dropped before the retry posts a new one.
                    timeoutHandler.removeCallbacks(openTimeoutTask);

                    if (openFailCount < 3) {
                        Log.e(logTag, "-------------------------------->开锁失败"
                                + openFailCount
                                + "------------------>开锁超时，尝试重新开锁");
                        retryOpenLater();
                    } else {
                        Log.e(logTag, "-------------------------------->开锁失败"
                                + openFailCount + "------------------>通知用户换车");
                        disconnect("---------------------->尝试了3次开锁，均失败");
                        closeGatt();
                        // 通知用户换车
                        broadcastAction(String.valueOf(1029));

                    }
                }

            }
        }
    };

    private Boolean pendingFlag = false;

    // 开锁：已连接且已找到特征值时直接发送开锁命令，否则先进行连接
    public void openBike(String bikeMac, String openkey,
                         Boolean isRetry) {
        Log.e(logTag, "-------------------------openBike------------------>bikeMac:"
                + bikeMac);

        openStartTime = new Date().getTime();

        // Marks the attempt busy first, because onServicesDiscovered, onCharacteristicWrite and
        // both disconnect paths act only on a busy attempt.
        unlockState = unlockBusy;
        // Kept in the field so discovery, the write check in onCharacteristicWrite and
        // retryOpenLater all use the same key.
        openKey = openkey;

        // Stopping the scan loop also sets readingState to 6002, so "01" notifications no longer
        // start a return while unlocking.
        if (!isStopped()) {
            stopReading();
        }

        if (connectionState == stateConnected
                && bluetoothGatt != null) {
            // Connected but the fff1 characteristic is not known yet. Rediscovery lets
            // onServicesDiscovered send the key once it finds the characteristic.
            if (bluetoothGatt != null && lockCharacteristic == null) {
                // 还没有读取到开锁的特征值，重新发现服务
                Log.e(logTag, "开锁过程中去读取开锁属性"
                        + " 当前连接状态"
                        + connectionState);
                bluetoothGatt.discoverServices();

            } else if (needsFullScan) {
                Log.e(logTag,
                        "15秒未扫描到释放了所有的资源"
                                + " 当前连接状态" + connectionState);
                needsFullScan = false;
                connect(BluetoothUtil.formatMac(bikeMac));
            } else {
                Log.e(logTag,
                        "执行开锁命令去开锁" + " 当前连接状态" + connectionState);
                // Link and characteristic are ready, so the key is written now;
                // onCharacteristicWrite decides whether the unlock succeeded.
                sendOpenKey(openkey);
            }
        } else {
            Log.e(logTag,
                    "在开锁过程中发现当前状态是断开,进行连接"
                            + " 当前连接状态" + connectionState);
            // connect only starts the link. The key goes out later, after the connect callback
            // starts discovery and onServicesDiscovered finds the characteristic.
            connect(BluetoothUtil.formatMac(bikeMac));
        }
        // 开锁超时检查
        timeoutHandler.postDelayed(openTimeoutTask, timeoutMillis);
    }

    /**
     * Called once a rent is confirmed. Ends the unlock attempt, so its pending timeout neither
     * retries nor counts a failure against the lock that is now open, and starts the failure count
     * afresh for the next unlock.
     */
    public void reset() {
        timeoutHandler.removeCallbacks(openTimeoutTask);
        unlockState = unlockIdle;
        openFailCount = 0;
    }

    // 连接设备，同一地址已有 gatt 时断开后重新连接
    public boolean connect(final String address) {
        // Reports whether a connection attempt was started, not whether it succeeded; the outcome
        // arrives in gattCallback.
        boolean result = true;
        Log.e(logTag, "测试的连接地址" + address);
        Log.e(logTag, "执行新的初始化过程");
        // Refreshes the adapter and builds a new BleScanner on every call.
        initBluetooth();
        // Base time for the elapsed-millisecond values written to the logs during connect,
        // discovery and write.
        connectStartTime = new Date().getTime();
        if (bluetoothAdapter != null && address != null) {
            // Same address with a gatt still held: the old client is closed and a new one is
            // opened from its device, instead of looking the device up again.
            if (deviceAddress != null && address.equals(deviceAddress)
                    && bluetoothGatt != null) {
                Log.e(logTag,
                        (new Date().getTime() - connectStartTime)
                                + "判断需要连接的字段不为空，判定是否可能已经有过练剑"
                                + new Date().getTime());
                connectStartTime = new Date().getTime();
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                // autoConnect false asks for a direct connection. The new gatt replaces the closed
                // one in the field.
                if ((bluetoothGatt = bluetoothGatt.getDevice().connectGatt(this, false, gattCallback)) != null) {
                    Log.e(logTag,
                            (new Date().getTime() - connectStartTime)
                                    + "尝试再次连接" + new Date().getTime()
                                    + " 当前连接状态" + connectionState);
                    connectionState = stateConnecting;
                } else {
                    Log.e(logTag, "不能够再次尝试连接" + new Date().getTime());
                    result = false;
                }
            } else {
                // The address must be a valid colon-separated MAC; getRemoteDevice throws
                // IllegalArgumentException otherwise, which is why openBike passes it through
                // BluetoothUtil.formatMac.
                final BluetoothDevice device = bluetoothAdapter
                        .getRemoteDevice(address);
                if (device == null) {
                    Log.e(logTag,
                            (new Date().getTime() - connectStartTime)
                                    + "没有发现目标设备不能连接"
                                    + new Date().getTime());
                    result = false;
                } else {
                    final Context context = getApplicationContext();
                    // 在主线程中发起连接
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(logTag, "设置connect 连接线程"
                                    + Thread.currentThread().getName());
                            bluetoothGatt = device.connectGatt(context,
                                    false, gattCallback);
                        }
                    });
                    Log.e(logTag,
                            (new Date().getTime() - connectStartTime)
                                    + "开启一个新的连接" + new Date().getTime()
                                    + "当前线程名称:"
                                    + Thread.currentThread().getName()
                                    + " 当前连接状态" + connectionState);
                    // Remembered so the next connect to the same address takes the
                    // close-and-reconnect branch.
                    deviceAddress = address;
                    connectionState = stateConnecting;
                }
            }
        } else {
            Log.e(logTag,
                    (new Date().getTime() - connectStartTime)
                            + "BluetoothAdapter not initialized or unspecified address."
                            + new Date().getTime());
            result = false;
        }
        return result;
    }

    // 循环扫描
    private Handler readHandler = new Handler();
    /**
     * Each tick sets readingState to 6001. onScanResult and broadcastCharacteristic treat that
     * value as "loop active". The task reposts itself at the model-specific period until
     * stopReading removes it.
     */
    private Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            BluetoothUtil.readingState = 6001;
            Log.e(logTag,
                    "每间隔一秒发出一次扫描的请求:" + new Date().getTime());
            // Each tick ends any scan still running and starts a new one for
            // BluetoothUtil.lockAddress; its results arrive in onScanResult.
            stopScan();
            startScan(BluetoothUtil.lockAddress);
            // 间隔一段时间后继续扫描
            readHandler.postDelayed(scanTask,
                    BluetoothUtil.getScanTimeout(Build.MODEL));
        }
    };

    // 扫描回调
    @Override
    public void onScanResult(String scanMsg, boolean isNewDevice,
            int resultCode) {

        // Scanner callback. While the loop is active and not confirmingReturn, code 1002 with bikestate
        // NL counts toward the threshold, and any other state resets the count. When fromScanScreen with a
        // nonzero skipLockedScans, NL is ignored and a non-NL result clears skipLockedScans, so the next
        // NL counts.
        Log.e(logTag, "《--------扫描时间间隔收到scanResult"
                + resultCode + "scanmsg" + scanMsg + "是否处于阅读线程"
                + BluetoothUtil.readingState
                + "是否进入确定还车流程:" + BluetoothUtil.confirmingReturn);
        // Stops the scan after each reported result, so every scanTask tick yields at most one
        // round of results.
        stopScan();
        if (BluetoothUtil.readingState == 6001
                && resultCode == 1002) {

            if (!BluetoothUtil.confirmingReturn) {
                String result = BluetoothUtil
                        .parseScanResult(scanMsg).get("bikestate");
                if (result.equals(BluetoothUtil.commandNl)) {
                    Log.e(logTag,
                            "确认是否是从拍照界面来的------------------------》"
                                    + BluetoothUtil.fromScanScreen + ";是否");

                    if (BluetoothUtil.fromScanScreen
                            && BluetoothUtil.skipLockedScans != 0) {
                        Log.e(logTag,
                                "是从拍照界面来的------------------------》扫描出来的结果是NL");
                        return;
                    } else {
                        if (BluetoothUtil.skipLockedScans == 0
                                || !BluetoothUtil.fromScanScreen) {
                            scanMatchCount++;

                            // Equality rather than greater-or-equal means only the NL that reaches
                            // the threshold posts 1033; later NLs in a row add to the count
                            // without posting.
                            if (scanMatchCount == scanMatchThreshold) {
                                // 通知进入还车流程
                                Message msg = new Message();
                                msg.what = 1033;
                                messageHandler.sendMessage(msg);
                            }
                        }
                    }
                } else {
                    if (BluetoothUtil.fromScanScreen
                            && BluetoothUtil.skipLockedScans != 0) {
                        Log.e(logTag,
                                "是从拍照界面来的------------------------》扫描出来的结果是NO");
                        BluetoothUtil.skipLockedScans = 0;
                    }
                    scanMatchCount = 0;
                }
            }
        } else if (resultCode == 1002
                && BluetoothUtil.isSpecialModel(Build.MODEL)
                && !BluetoothUtil.confirmingReturn) {
            if (scanMatchCount == scanMatchThreshold) {
                Message msg = new Message();
                msg.what = 1033;
                messageHandler.sendMessage(msg);
            }
        }

        // Raw results reach receivers, with the result code as the action, only outside the active
        // loop, when confirmingReturn, or on special models. Otherwise they are consumed here.
        if (BluetoothUtil.readingState != 6001
                || BluetoothUtil.confirmingReturn
                || BluetoothUtil.isSpecialModel(Build.MODEL)) {
            Log.e(logTag,
                    "是特殊机型以及其他情况可以返回---------------------------》");
            broadcastScanData(String.valueOf(resultCode),
                    scanMsg);
        }
    }

    private String openKey = "";

    // 向设备写入数据(发送开锁命令)
    public void writeOpenCommand(byte[] data, String openKey) {
        // A write needs both a gatt and the characteristic found by discovery; openBike's
        // connected branch can reach here before discovery has set it.
        if (bluetoothGatt != null
                && lockCharacteristic != null) {
            try {
                // The service and characteristic are looked up again by UUID. If either is
                // missing, the resulting NullPointerException lands in the catch and is handled as
                // a failed unlock.
                BluetoothGattService service = bluetoothGatt
                        .getService(UUID
                                .fromString(BluetoothUtil.fff0ServiceUuid));

                BluetoothGattCharacteristic characteristic = service
                        .getCharacteristic(UUID
                                .fromString(BluetoothUtil.fff1CharacteristicUuid));

                boolean valueSet = characteristic.setValue(data);
                Log.e(logTag, "--------------------->开锁中result2:"
                        + valueSet);
                // The boolean only says whether the write was queued; the outcome arrives in
                // onCharacteristicWrite, which compares the written value with openKey.
                boolean writeStarted = bluetoothGatt
                        .writeCharacteristic(characteristic);
                Log.e(logTag, "--------------------->开锁中result3"
                        + writeStarted);
            } catch (Exception e) {
                // Marked failed, so a pending timeout task will not retry, and 1022 reports the
                // failure.
                unlockState = unlockFailed;
                if (bluetoothGatt != null
                        && connectionState != stateDisconnected) {
                    disconnect("------------------------->遇到异常,开锁失败"
                            + e.getMessage());
                    bluetoothGatt.close();
                }
                broadcastAction(String.valueOf(1022));

                e.printStackTrace();
            }

        } else {
            Log.e(logTag,
                    "----------------------->" + (bluetoothGatt == null)
                            + "------->"
                            + (lockCharacteristic == null));

            // Also marked failed so the timeout task leaves it alone; no broadcast is sent on this
            // path.
            unlockState = unlockFailed;
            if (bluetoothGatt != null
                    && connectionState != stateDisconnected) {
                disconnect("------------------------->需要开锁的量不具有相关的条件,开锁失败");
                bluetoothGatt.close();
            }
        }
    }

    /**
     * Tears the link down in order: scan loop, current scan, then the connection, and finally the
     * service itself. stopScan needs bleScanner, so initBluetooth must have run first, as
     * onStartCommand and connect do.
     */
    public void shutdown() {
        Log.e(logTag, "service 停止 ");
        stopReading();

        Log.e(logTag, "当前是否已经断开连接 : " + isDisconnected());

        stopScan();

        // A connected link is disconnected and its gatt closed. Otherwise only the reference is
        // dropped.
        if (!isDisconnected()) {
            disconnect("当service需要停止的时候，我需要和设备断开");
            closeGatt();
        } else {
            if (bluetoothGatt != null) {
                bluetoothGatt = null;
            }
        }
        // Ends the started state; Android destroys the service, running onDestroy, once no client
        // is still bound.
        stopSelf();
    }

    // 发送开锁命令
    public void sendOpenKey(String openKey) {
        // openKey is hex text turned into the bytes written. onCharacteristicWrite converts the
        // written value back with bytesToHex and compares it to openKey as a string, so the key
        // must be in the same hex case and format that bytesToHex produces.
        StringBuffer cmd = new StringBuffer();
        byte[] data = BluetoothUtil.hexToBytes(cmd.append(
                openKey).toString());

        // 计算写入的时间
        Log.e(logTag,
                (new Date().getTime() - connectStartTime) + "  data ready");
        writeOpenCommand(data, openKey);
    }

    public void startScan(String targetAddress) {
        Log.e(logTag, "---------------------------------   1  开始扫描 ------------------" + System.currentTimeMillis());
        // Normalizes the address before the scanner filters on it.
        String mac = BluetoothUtil.formatMac(targetAddress);

        // Replaces bleScanner, so a later stopScan acts on the scanner started here.
        initBluetooth();

        bleScanner.startScan(mac);
    }

    public void stopScan() {
        Log.e(logTag, "停止扫描" + Build.MODEL + "手机的版本" + Build.VERSION.SDK_INT);

        bleScanner.stopScan();
    }

    // 关闭连接
    public void disconnect(String reason) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.e(logTag,
                    "断开连接返回，因为diconnect 的时候需要不能为空的量为空");
            return;
        }
        // Asynchronous; any state change is reported later through onConnectionStateChange.
        bluetoothGatt.disconnect();

    }

    // 关闭并释放 gatt 对象
    public void closeGatt() {
        Log.e(logTag, "当我不需要和设备相关的时候，我需要关闭所有释放连接对象");

        if (bluetoothGatt != null && gattCallback != null) {
            bluetoothGatt.close();
            // Nulling the field makes openBike and connect treat the link as absent and open a
            // fresh one.
            bluetoothGatt = null;
        }
    }

    public void startReading() {
        if (!readingStarted) {
            // 只启动一次循环扫描
            Log.e(logTag, "只能一次开始执行阅读线程");
            readingStarted = true;
            readingStopped = false;
            // Runs the first tick at once; each tick then reposts itself.
            readHandler.post(scanTask);
        }
    }

    // 停止循环扫描
    public void stopReading() {
        if (readHandler != null) {
            Log.e(logTag, "停止执行阅读线程");
            readingStarted = false;
            // 6002 is the value isReadingActive checks. It also stops onScanResult and
            // broadcastCharacteristic from starting a return.
            BluetoothUtil.readingState = 6002;
            readHandler.removeCallbacks(scanTask);
            readingStopped = true;
        }
    }

    // =====================下面是 APICALLBACK 接口实现以及相关数据处理===========================

    @Override
    public void onResult(Object... values) {

        Log.e(logTag, "进入服务的回掉 ");

        // values[0] is the response body or null on failure, values[1] the request code, and
        // values[2] an error message for the failure case.
        String result = (String) values[0];

        Log.e(logTag, "result 服务回掉接口结果 " + result);

        if (result == null) {
            // The return failed, so a later one may be attempted.
            isBacking = false;
            if (StringUtil.isBlank((String) values[2])) {
                // An empty error message is replaced by the generic request-failure string so the
                // toast always has text.
                values[2] = getString(R.string.str_net_request_fail);
            }
            ToastUtils.showShort(this, (String) values[2]);

        } else {
            // An expired session is handled by ActivityHelper, and nothing else here runs.
            if (ActivityHelper.isSessionExpired(this, result)) {
                return;
            }

            // Parsed with fastjson up front so the delayed runnable below can read success and
            // result.
            final JSONObject json = JSON.parseObject(result);
            // 10039 is the request code handleReturnBike passes to ApiClient.returnBike.
            switch (Integer.parseInt(values[1].toString())) {
                case 10039:
                    // 还车结果，延时后进入结算
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            broadcastAction(String.valueOf(1032));
                            // Cleared whether or not the return succeeded, so a later 1033 can try
                            // again.
                            isBacking = false;
                            if (json.containsKey("success")
                                    && json.getBoolean("success")) {
                                PaymentInfo paymentInfo = JSON.parseObject(
                                        json.getString("result"),
                                        PaymentInfo.class);

                                // Settlement shows one more getScanInterval after this delay; with
                                // an interval of X ms, the screen appears about 2X ms after the
                                // reply.
                                scheduleSettlement(paymentInfo);

                                OrderApi orderApi = new OrderApi(
                                        BluetoothLeService.this);
                                // The stored trade number is removed only after a successful
                                // return.
                                orderApi.remove(BluetoothUtil.bikeTradeNumKey);
                            }
                        }
                    }, BluetoothUtil.getScanInterval(Build.MODEL));
                    break;
                default:
                    break;
            }
        }

    }

    private void initSound() {
        Log.e(logTag, "初始化音频文件");
        // 初始化音频文件
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        soundIds = new HashMap<Integer, Integer>();
        // Key 1 is used by playRentSound and key 2 by playBackSound.
        soundIds.put(1,
                soundPool.load(this, R.raw.rentsuccess, 1));
        soundIds.put(2,
                soundPool.load(this, R.raw.backsuccess, 1));
        // 获取系统音频设备
        AudioManager bmsAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // 获取最大音量
        float streamVolumeMax = bmsAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeCurrent = bmsAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        // SoundPool volumes are relative from 0.0 to 1.0, so both channels play at the stream's
        // current level.
        volume = 1.0f;

        Log.e(logTag, "初始化音频文件完毕");
    }

    public void scheduleSettlement(final PaymentInfo info) {
        // Waits one scan interval more, on the caller's looper, before replacing the screens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showSettlement(info);
            }
        }, BluetoothUtil.getScanInterval(Build.MODEL));
    }

    private void showSettlement(PaymentInfo info) {

        // Closes any earlier settlement screen and the in-use screen, so the new settlement screen
        // is the only one left.
        if (RouteSettlementActivity.activeInstance != null) {
            Log.e(logTag, "关闭已经存在的付款的页面");
            RouteSettlementActivity.activeInstance.finish();
        }

        if (UsingBikeActivity.currentInstance != null) {
            UsingBikeActivity.currentInstance.finish();
        }

        if (MapViewActivity.activeInstance != null) {
            // Tells the map screen, if it exists, through handleLocationUpdate with code 3 and no
            // location data.
            MapViewActivity.activeInstance.handleLocationUpdate(3,
                    null, null);
        }

        // The screen is started only when ServiceUtils allows an activity to be shown; the sound
        // and shutdown below happen either way.
        if (ServiceUtils.canShowActivity(this)) {
            Intent intent = new Intent(this, RouteSettlementActivity.class);
            // 传递结算的数据
            intent.putExtra("paymentInfo", info);
            // NEW_TASK is required to start an activity from a Service context, and CLEAR_TOP
            // reuses an existing settlement screen in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            // Makes the trips list reload so it shows the finished trip.
            MyTripsActivity.needsReload = true;
        }

        // 播放还车成功的声音
        playBackSound();

        // 等待 1.5S 再停止服务
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                shutdown();
            }
        }, 1500);
    }

    /**
     * Created when the service is constructed, so it runs on that thread's looper. Both the scan
     * path and the notification path post 1033 here, so handleReturnBike always runs on this one
     * thread.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1033:
                    handleReturnBike();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    // 广播 characteristic 变化的数据
    private void broadcastCharacteristic(final String action,
            final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        final byte[] data = characteristic.getValue();

        if (data != null && data.length > 0) {
            // Each byte becomes two upper-case hex digits. For example, {0x01} gives "01" and
            // {0x0A, 0xFF} gives "0AFF".
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X", byteChar));

            String hexValue = stringBuilder.toString();
            Log.e(logTag, "广播出去的message-------------------------->"
                    + hexValue);
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", new String(
                    hexValue));

            // 车返回 01 时进入还车流程
            if (BluetoothUtil.readingState == 6001
                    && hexValue.trim().equals("01")) {
                Message msg = new Message();
                msg.what = 1033;
                messageHandler.sendMessage(msg);
            }
        }
        // Sent even when the value is empty, in which case the intent carries no data extra.
        sendBroadcast(intent);
    }

    // 广播扫描到的数据
    private void broadcastScanData(final String action, String scanMsg) {
        final Intent intent = new Intent(action);
        intent.putExtra("scanData", scanMsg);
        sendBroadcast(intent);
    }

    // 是否断开连接
    public Boolean isDisconnected() {
        // Compared with the platform constant rather than stateConnected; both are 2, so only a
        // fully connected link returns false.
        if (connectionState != BluetoothGatt.STATE_CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    public Boolean isStopped() {
        return readingStopped;
    }

    public Boolean isReadingActive() {

        // Any value other than 6002 counts as active, so 6001 does too.
        if (BluetoothUtil.readingState != 6002) {
            return true;
        } else {
            return false;
        }
    }

    public void handleReturnBike() {
        Log.e(logTag, "进入服务的还车流程isBacking :" + isBacking);
        // isBacking keeps repeated 1033 messages from sending the request twice while one is in
        // flight. Without the map screen's location no return is sent.
        if (!isBacking
                && BluetoothUtil.isBluetoothEnabled(this)
                && NetworkUtils.isNetworkAvailable(this)) {
            Log.e(logTag, "锁闭合，蓝牙连接，网连接是在还车流程");
            // Set before any other work, so a second 1033 arriving while this request is in flight
            // does nothing.
            isBacking = true;
            broadcastAction(String
                    .valueOf(1031));

            // Stops the loop so no further scan results or notifications post 1033 during the
            // return.
            stopReading();

            BDLocation location = MapViewActivity.activeInstance == null ? null : MapViewActivity.activeInstance
                    .getCurrentLocation();
            if (location == null) {
                Log.e(logTag, "位置为空，应该不能调用还车接口");
                isBacking = false;
            } else {
                OrderApi orderApi = new OrderApi(
                        BluetoothLeService.this);

                Log.e(logTag, "车id" + BluetoothUtil.bleName
                        + "交易订单id" + BluetoothUtil.tradeNo);

                // 调用还车接口
                final String geoLocation = String.valueOf(location
                        .getLongitude())
                        + ","
                        + String.valueOf(location.getLatitude());
                // This service is passed as the ResultCallback, so the reply arrives in onResult
                // with code 10039.
                ApiClient.returnBike(this,
                        10039,
                        orderApi.getUser().id,
                        BluetoothUtil.bleName,
                        BluetoothUtil.tradeNo, geoLocation,
                        null);
            }

        }
    }

    public boolean refreshGatt() {
        if (bluetoothGatt != null) {
            try {
                BluetoothGatt gatt = bluetoothGatt;
                // refresh is not public API and is looked up by reflection; any failure, including
                // a missing method, ends in the catch and returns false.
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    return (Boolean) refresh.invoke(gatt);
                }

            } catch (Exception e) {
                Log.i("refresh。。。。。。", "An exception occured while refreshing device");
            }
        }
        return false;
    }

    public void disableBluetooth() {
        if (bluetoothAdapter != null) {
            Log.e(logTag, "---------------------------------------------------------->特殊机型关闭蓝牙");
            // Turning the adapter off makes stateReceiver see TURNING_OFF, which stops the loop,
            // and then OFF, which resets connectionState and broadcasts 1036.
            bluetoothAdapter.disable();
        }
    }

    // ================下面是 service的声明周期 ==========================

    public class LocalBinder extends Binder {
        /**
         * Gives clients in the same process direct access to this instance after binding.
         */
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(logTag, "执行onUbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        // Exposes the running service to code without a binding; onDestroy clears it.
        instance = this;

        Log.e(logTag, "service 执行生命周期 oncreate");
        initSound();
        // Paired with the unregister call in onDestroy.
        registerReceiver(stateReceiver,
                createIntentFilter());
        super.onCreate();
    }

    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter
                .addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return intentFilter;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e(logTag, "service 执行生命周期 onStartCommand");
        // 先进行蓝牙的初始化
        initBluetooth();

        // 启动时可以传递设备地址
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("address"))) {
            String address = intent.getStringExtra("address");

            Log.e(logTag, "service 执行生命周期 onStartCommand" + address + "记录下来的地址" + BluetoothUtil.lockAddress
                    + " 当前连接状态"
                    + connectionState);
            // Stored only for the scan below; it does not change BluetoothUtil.lockAddress, which
            // the scan loop uses.
            lastAddress = address;
        }

        // Resumes a one-off scan if BluetoothUtil says one was in progress.
        if (BluetoothUtil.scanning) {
            startScan(lastAddress);
        }

        // Resumes the scan loop when the shared state still says it was active, for example after
        // the service was recreated.
        if (BluetoothUtil.readingState == 6001) {
            startReading();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (instance != null) {
            instance = null;
        }
        // Released here, so playRentSound must not be called after onDestroy; playBackSound checks
        // for null.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        Log.e(logTag, "service 执行生命周期 ononDestroy");
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }
        super.onDestroy();
    }

    // 播放租车成功的声音
    public void playRentSound() {
        // Needs soundPool from onCreate, so this works only between onCreate and onDestroy.
        soundPool.play(soundIds.get(1), volume, volume, 1, 0, 1.0f);
    }

    public void playBackSound() {
        if (soundPool != null) {
            soundPool.play(soundIds.get(2), volume, volume, 1, 0, 1.0f);
        }
    }

    public boolean initBluetooth() {

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(logTag, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // The adapter is fetched again on every call, so it reflects the current adapter.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(logTag, "Unable to obtain a BluetoothAdapter.");
            return false;
        } else {
            // Every successful call replaces the scanner, so stopScan reaches only the newest one.
            bleScanner = new BleScanner(bluetoothManager, this,
                    getApplicationContext());
            return true;
        }

    }

    // gatt回调
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // state变化 回调
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                final int newState) {
            Log.e(logTag, "onConnectionStateChange"
                    + status + "当前连接是否断开的状态" + newState);

            if (connectionPending) {
                connectionPending = false;
            }

            // A successful status still carries either a connect, a disconnect or another state,
            // which are handled separately.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    Log.e(logTag,
                            (new Date().getTime() - connectStartTime)
                                    + "Connected to GATT server."
                                    + new Date().getTime());

                    // The log text itself calls discoverServices, so service discovery starts
                    // here; its result arrives in onServicesDiscovered.
                    Log.e(logTag,
                            (new Date().getTime() - connectStartTime)
                                    + "Attempting to start service discovery:"
                                    + bluetoothGatt.discoverServices()
                                    + new Date().getTime());
                    connectionState = stateConnected;
                    Log.e(logTag, " 当前连接状态" + connectionState);

                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    connectionState = stateDisconnected;

                    Log.e(logTag, " 当前连接状态" + connectionState);
                    Log.e(logTag,
                            (new Date().getTime() - connectStartTime)
                                    + "Disconnected from GATT server."
                                    + new Date().getTime());
                    // The client is released after every disconnect, so the next unlock opens a
                    // new link through connect.
                    closeGatt();
                    if (unlockState == unlockBusy) {
                        Log.e(logTag,
                                (new Date().getTime() - connectStartTime)
                                        + "在开锁过程中被设备断开"
                                        + new Date().getTime());
                        // Marked failed before the retry. retryOpenLater's openBike sets it busy
                        // again, and the count decides between retrying and 1029; for example, a
                        // second drop makes the count 2 and retries.
                        unlockState = unlockFailed;
                        timeoutHandler.removeCallbacks(openTimeoutTask);
                        // 开锁过程中断开，最多重试 3 次
                        openFailCount++;
                        if (openFailCount < 3) {
                            Log.e(logTag,
                                    "-------------------------------->开锁失败"
                                            + openFailCount
                                            + "------------------>尝试重新开锁");
                            retryOpenLater();
                        } else {
                            Log.e(logTag,
                                    "-------------------------------->开锁失败"
                                            + openFailCount
                                            + "------------------>通知用户换车");
                            // 通知用户换车
                            broadcastAction(String
                                    .valueOf(1029));
                        }
                    } else {
                        Log.e(logTag,
                                (new Date().getTime() - connectStartTime)
                                        + "都不是在上述操作中"
                                        + new Date().getTime());
                    }
                } else {
                    Log.d(
                            logTag,
                            "这是连接获取的状态 received: "
                                    + status);
                    // Other states reported with success are closed as well, leaving
                    // connectionState unchanged.
                    closeGatt();
                }
            } else {
                // 连接出错（如 133）
                connectionState = stateDisconnected;
                disconnect("出现133");
                closeGatt();

                // 开锁过程中出错则重新开锁; counted with the other unlock failures, the third
                // asks the user to change bikes.
                if (unlockState == unlockBusy) {
                    timeoutHandler.removeCallbacks(openTimeoutTask);
                    // Pre-increment checks the new count. For example, a count of 2 becomes 3 and
                    // broadcasts 1029, while 1 becomes 2 and retries.
                    if (++openFailCount >= 3) {
                        broadcastAction(String.valueOf(1029));
                    } else {
                        retryOpenLater();
                    }
                }
            }

        }

        // discover services of gatt
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String intentAction;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                intentAction = String.valueOf(1006);

                Log.e(logTag, (new Date().getTime() - connectStartTime)
                        + "onServicesDiscovered received: success"
                        + new Date().getTime());

                // 获取主服务对象
                List<BluetoothGattService> gattServices = gatt
                        .getServices();

                // UUID.toString gives lower-case text, so fff0ServiceUuid and
                // fff1CharacteristicUuid must be lower-case to match.
                for (BluetoothGattService gattService : gattServices) {
                    if (gattService.getUuid().toString()
                            .equals(BluetoothUtil.fff0ServiceUuid)) {
                        // 开锁用的特征值
                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                                .getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            if (gattCharacteristic.getUuid()
                                    .toString()
                                    .equals(BluetoothUtil.fff1CharacteristicUuid)) {
                                // Kept for openBike's readiness check and for writeOpenCommand.
                                lockCharacteristic = gattCharacteristic;

                                // 正在开锁时发送开锁命令
                                if (unlockState == unlockBusy) {
                                    Log.e(logTag,
                                            "onServicesDiscovered------------------------------》开锁过程中");
                                    // A connect started by openBike finishes here, so the unlock
                                    // key is sent without another openBike call.
                                    sendOpenKey(openKey);
                                }
                            }

                        }
                    }
                }
                // 1006 is broadcast after any successful discovery, even when the lock
                // characteristic was not found.
                broadcastAction(intentAction);
            } else {
                Log.e(BluetoothLeService.logTag,
                        "DISCOVER_FAIL");
                // On failure lockCharacteristic keeps its earlier value, and 1007 is broadcast.
                intentAction = String.valueOf(1007);
                broadcastAction(intentAction);
            }

        }

        // characteristic 被读取的回调
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {

            Log.e(logTag,
                    "-------------------------------------onCharacteristicRead-----》"
                            + status);
        }

        // 锁状态变化的回调
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.e(logTag, (new Date().getTime() - connectStartTime)
                    + "锁状态 onCharacteristicChanged--------------------------------------------》"
                    + characteristic.getUuid());
            // Every notification goes through broadcastCharacteristic, which also checks for "01"
            // to start a return.
            broadcastCharacteristic(
                    String.valueOf(1009),
                    characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            final byte[] data = characteristic.getValue();
            // The written value is turned back into hex so it can be compared with openKey as
            // text.
            String backResult = BluetoothUtil.bytesToHex(data);
            Log.e(logTag, "Writedddddddddd======="
                    + "isequal:"
                    + backResult.equals(openKey));

            // 写入的是开锁命令且写入成功，则开锁成功
            if (backResult.equals(openKey)
                    && unlockState == unlockBusy
                    && status == BluetoothGatt.GATT_SUCCESS) {
                unlockState = unlockDone;
                timeoutHandler.removeCallbacks(openTimeoutTask);
                // A success clears the failure count, so the next unlock again gets three
                // attempts.
                openFailCount = 0;
                broadcastAction(String.valueOf(1023));
            } else {
                // Failing statuses other than GATT_FAILURE leave unlockState busy
                // and are left to the timeout task.
                if (status == BluetoothGatt.GATT_FAILURE && unlockState == unlockBusy) {
                    unlockState = unlockFailed;
                    if (bluetoothGatt != null
                            && connectionState != stateDisconnected) {
                        disconnect("------------------------->开锁回调,开锁异常");
                        bluetoothGatt.close();
                    }
                    Log.e(logTag,
                            (new Date().getTime() - connectStartTime)
                                    + "Write faileur"
                                    + new Date().getTime());
                    // 开锁失败
                    broadcastAction(String
                            .valueOf(1022));
                }
            }
        }
    };
}
