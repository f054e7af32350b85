// Stand-in for the Baidu Map SDK's SDKInitializer, not the real SDK: written from this app's
// calls only. The real one loads the native map engine; the stand-in map needs no set-up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("SDKInitializer.initialize: context is null");
        }
    }
}
