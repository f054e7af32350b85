package com.welrotec.bms.util;

import android.util.Log;

/**
 * 日志工具类: static wrappers over android.util.Log, one per level the app logs at. A null
 * message is logged as "null" instead of making Log throw.
 */
public class Logger {

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
