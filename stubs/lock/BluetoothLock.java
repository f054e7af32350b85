package lock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth bike lock: a plain stand-in for the device on the bike, not app code
 * and not the real lock's firmware. It speaks the protocol BluetoothLeService speaks:
 * <ul>
 * <li>It advertises its state as its name, 25 characters: the model "WLB01", its address without
 * colons (12), its state ("NO" open, "NL" locked), its battery in percent (2 digits)
 * and how often it has been opened (4 digits) - the layout BluetoothUtil.parseScanResult reads.</li>
 * <li>Its GATT server (opened through BluetoothManager) has service fff0 with characteristic fff1.
 * Writing the lock's password there - the bytes of the hex text the backend keeps as the bike's
 * pwd - opens it and is answered GATT_SUCCESS; any other write is refused with GATT_FAILURE.</li>
 * <li>Closed by hand, it is locked again and notifies fff1 with the byte 0x01 to the phone that
 * is connected.</li>
 * </ul>
 * Tests carry its radio traffic through Robolectric's Bluetooth shadows with
 * com.welrotec.bms.testing.LockRadio.
 */
public class BluetoothLock extends BluetoothGattServerCallback {

    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final String model = "WLB01";
    private static final byte[] lockedNotification = {0x01};

    private final String address;
    private final byte[] password;
    private final int battery;
    private String state = "NL";
    private int openings;
    private BluetoothGattServer server;
    private BluetoothGattCharacteristic lockCharacteristic;
    private BluetoothDevice phone;

    /**
     * @param address  "C8:FD:19:00:00:01"
     * @param password the bike's pwd, hex text such as "4A21C9"
     * @param battery  0-99 percent
     */
    public BluetoothLock(String address, String password, int battery) {
        this.address = address.toUpperCase(Locale.US);
        this.password = hexBytes(password);
        this.battery = battery;
    }

    /** Switches the lock on: its GATT server starts serving fff0 / fff1. */
    public BluetoothLock open(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        server = manager.openGattServer(context, this);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        lockCharacteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(lockCharacteristic);
        server.addService(service);
        return this;
    }

    public void close() {
        if (server != null) {
            server.close();
            server = null;
        }
    }

    public String getAddress() {
        return address;
    }

    public BluetoothGattServer getServer() {
        return server;
    }

    public BluetoothGattService getService() {
        return server.getService(SERVICE);
    }

    public boolean isOpen() {
        return "NO".equals(state);
    }

    /** The name it advertises, its state string. */
    public String advertisedName() {
        return model + address.replace(":", "") + state + String.format(Locale.US, "%02d%04d", battery, openings % 10000);
    }

    /** Its advertising packet: the flags, then the complete local name (AD type 0x09). */
    public byte[] advertisingData() {
        byte[] name = advertisedName().getBytes(StandardCharsets.US_ASCII);
        byte[] packet = new byte[3 + 2 + name.length];
        packet[0] = 2;
        packet[1] = 0x01;
        packet[2] = 0x06;
        packet[3] = (byte) (name.length + 1);
        packet[4] = 0x09;
        System.arraycopy(name, 0, packet, 5, name.length);
        return packet;
    }

    /** The rider pushes the lock shut: locked again, and the connected phone hears 0x01. */
    public void lockByHand() {
        if (!isOpen()) {
            return;
        }
        state = "NL";
        lockCharacteristic.setValue(lockedNotification);
        if (phone != null) {
            server.notifyCharacteristicChanged(phone, lockCharacteristic, false);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            phone = device;
        } else if (device.equals(phone)) {
            phone = null;
        }
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
        boolean accepted = CHARACTERISTIC.equals(characteristic.getUuid()) && offset == 0
                && Arrays.equals(password, value);
        if (accepted) {
            state = "NO";
            openings++;
        }
        if (responseNeeded) {
            server.sendResponse(device, requestId, accepted ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE,
                    offset, value);
        }
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
