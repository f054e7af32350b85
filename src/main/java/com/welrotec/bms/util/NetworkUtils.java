package com.welrotec.bms.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welrotec.bms.activity.BikeApplication;

/**
 * 网络状态.
 */
public class NetworkUtils {

    /** True when the active network is connected. */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The same check through the application context, for callers without a Context. */
    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(BikeApplication.appContext);
    }
}
