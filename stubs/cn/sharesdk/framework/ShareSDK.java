// Stand-in for ShareSDK's ShareSDK class, not the real SDK: written from this app's calls only.
// Nothing to set up: the stand-in shares nowhere (see OnekeyShare).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    private ShareSDK() {
    }

    public static void initSDK(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("ShareSDK.initSDK: context is null");
        }
    }
}
