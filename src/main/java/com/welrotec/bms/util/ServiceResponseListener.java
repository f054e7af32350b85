package com.welrotec.bms.util;

/**
 * Receives what a Bluetooth scan for a lock found. BleScanner reports through it, and
 * BluetoothLeService implements it.
 */
public interface ServiceResponseListener {

    /**
     * @param scanMsg     on a hit (1002) the 25-character state string the lock advertises (see
     *                    BluetoothUtil.parseScanResult); otherwise the address that was looked for
     * @param isNewDevice true the first time this lock is seen by the scanner
     * @param resultCode  1002 lock found, 1003 not found before the scan timed out, 1013 the scan
     *                    could not run
     */
    void onScanResult(String scanMsg, boolean isNewDevice, int resultCode);
}
