// Stand-in for Tencent XG push's XGPushManager, not the real SDK: written from this app's calls
// only. There is no push server: registering binds nothing, and pushed messages come as
// broadcasts (see XGPushBaseReceiver).
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

    private XGPushManager() {
    }

    public static void registerPush(Context context, String account) {
        if (context == null) {
            throw new IllegalArgumentException("XGPushManager.registerPush: context is null");
        }
    }
}
