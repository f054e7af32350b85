package com.welrotec.bms.util;

import android.os.Build;

/**
 * 设备信息, sent with lock failure reports.
 */
public class DeviceUtils {

    /** Maker, model and Android version of this phone, e.g. "Xiaomi MI 8 Android 9 (28)". */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
                + " (" + Build.VERSION.SDK_INT + ")";
    }
}
