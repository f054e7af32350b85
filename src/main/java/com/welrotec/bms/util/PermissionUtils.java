package com.welrotec.bms.util;

import android.content.pm.PackageManager;

/**
 * 运行时权限结果.
 */
public class PermissionUtils {

    /**
     * True only when there is at least one result and every one is granted. An empty array is
     * what the system passes when the request was cancelled, so it counts as refused.
     */
    public static boolean isAllGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
