package com.welrotec.bms.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Looks for one lock by its address. The lock advertises its state as its name, a 25-character
 * string (see BluetoothUtil.parseScanResult); the first advertisement of the wanted lock ends the
 * scan and is reported as 1002. A scan that hears nothing before BluetoothUtil.getScanTimeout ends
 * as 1003, and one that cannot run (adapter off, no LE scanner, scan failure) as 1013. Results
 * arrive on the main thread.
 */
public class BleScanner {

    private static final String TAG = BleScanner.class.getSimpleName();
    private static final int stateLength = 25;

    private final BluetoothAdapter adapter;
    private final ServiceResponseListener listener;
    private final Handler handler;
    private final Set<String> seenAddresses = new HashSet<String>();

    private BluetoothLeScanner scanner;
    private String targetAddress;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (scanner == null || !result.getDevice().getAddress().equalsIgnoreCase(targetAddress)) {
                return;
            }
            ScanRecord record = result.getScanRecord();
            String state = record == null ? null : record.getDeviceName();
            if (state == null || state.length() != stateLength) {
                Log.w(TAG, "lock " + targetAddress + " advertises no state: " + state);
                return;
            }
            boolean isNew = seenAddresses.add(targetAddress.toUpperCase());
            finish(state, isNew, 1002);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "scan failed: " + errorCode);
            finish(targetAddress, false, 1013);
        }
    };

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            finish(targetAddress, false, 1003);
        }
    };

    private final Runnable unavailableTask = new Runnable() {
        @Override
        public void run() {
            finish(targetAddress, false, 1013);
        }
    };

    public BleScanner(BluetoothManager manager, ServiceResponseListener listener, Context context) {
        this.adapter = manager.getAdapter();
        this.listener = listener;
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * Starts looking for the lock with this address ("AA:BB:CC:DD:EE:FF", any letter case),
     * ending any scan still running.
     */
    public void startScan(String address) {
        stopScan();
        targetAddress = address;
        BluetoothLeScanner leScanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            // Reported later, like a scan result, so callers see the same order either way.
            handler.post(unavailableTask);
            return;
        }
        scanner = leScanner;
        handler.postDelayed(timeoutTask, BluetoothUtil.getScanTimeout(Build.MODEL));
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(null, settings, scanCallback);
    }

    /** Ends the running scan, if any, without reporting. */
    public void stopScan() {
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(unavailableTask);
        if (scanner != null) {
            if (adapter.isEnabled()) {
                scanner.stopScan(scanCallback);
            }
            scanner = null;
        }
    }

    private void finish(String scanMsg, boolean isNewDevice, int resultCode) {
        stopScan();
        listener.onScanResult(scanMsg, isNewDevice, resultCode);
    }
}
