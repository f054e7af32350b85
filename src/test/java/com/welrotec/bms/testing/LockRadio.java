package com.welrotec.bms.testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lock.BluetoothLock;

/**
 * Test support: the radio between the phone and a stand-in lock (stubs/lock). Robolectric's
 * Bluetooth shadows do not join a GATT client to a GATT server, so this carries the traffic: the
 * phone's LE scans hear the lock's current advertisement, connectGatt to its address reaches its
 * GATT server (its services, the phone's writes answered with the lock's verdict), and the lock's
 * notification reaches the connected phone. Drive the lock through lockByHand() here, so the
 * phone hears the change.
 * <pre>
 *   LockRadio radio = LockRadio.place(new BluetoothLock("C8:FD:19:00:00:01", "4A21C9", 88));
 * </pre>
 */
public final class LockRadio {
    // The phone as the lock sees it.
    private static final String phoneAddress = "02:00:00:00:00:01";
    private static final int rssi = -60;

    private final BluetoothLock lock;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice phone;
    private final List<BluetoothGatt> links = new ArrayList<BluetoothGatt>();
    private int requestId;

    private LockRadio(BluetoothLock lock, BluetoothAdapter adapter) {
        this.lock = lock;
        this.adapter = adapter;
        this.phone = adapter.getRemoteDevice(phoneAddress);
    }

    /** Turns the phone's Bluetooth on and switches the lock on within its reach. */
    public static LockRadio place(BluetoothLock lock) {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        lock.open(context);
        LockRadio radio = new LockRadio(lock, adapter);
        shadowOf(adapter.getRemoteDevice(lock.getAddress())).setGattConnectionInterceptor(radio::connect);
        radio.advertise();
        return radio;
    }

    public BluetoothLock lock() {
        return lock;
    }

    /** The rider pushes the lock shut; scans and the connected phone hear it. */
    public void lockByHand() {
        lock.lockByHand();
        advertise();
        byte[] value = lock.getService().getCharacteristic(BluetoothLock.CHARACTERISTIC).getValue();
        for (BluetoothGatt gatt : new ArrayList<BluetoothGatt>(links)) {
            BluetoothGattService service = gatt.getService(BluetoothLock.SERVICE);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(BluetoothLock.CHARACTERISTIC);
                characteristic.setValue(value);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
            }
        }
    }

    /**
     * Puts the lock's current advertisement on the air: every scan started from now hears it (the
     * shadow scanner keeps results for the scans to come), and so do the scans running now.
     */
    private void advertise() {
        BluetoothDevice device = adapter.getRemoteDevice(lock.getAddress());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(lock.advertisingData()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        Set<ScanResult> onAir = ReflectionHelpers.getField(scanner, "scanResults");
        onAir.removeIf(heard -> heard.getDevice().equals(device));
        onAir.add(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && (scan.scanFilters().isEmpty() || anyMatches(scan.scanFilters(), result))) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean anyMatches(List<ScanFilter> filters, ScanResult result) {
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** The phone's connectGatt to the lock: it sees the lock's service and connects a moment later. */
    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(BluetoothLock.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : lock.getService().getCharacteristics()) {
            service.addCharacteristic(new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(), c.getPermissions()));
        }
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(lock.getAddress()));
    }

    /** Sits between the phone's GATT callback and the air. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                links.add(gatt);
                shadowOf(lock.getServer()).notifyConnection(phone);
            } else {
                links.remove(gatt);
                shadowOf(lock.getServer()).notifyDisconnection(phone);
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        /** The shadow wrote without asking the lock; the lock's verdict is what the phone hears. */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            shadowOf(lock.getServer()).notifyOnCharacteristicWriteRequest(phone, ++requestId,
                    lock.getService().getCharacteristic(characteristic.getUuid()), false, true, 0, characteristic.getValue());
            advertise();
            app.onCharacteristicWrite(gatt, characteristic,
                    lock.isOpen() ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }
}
