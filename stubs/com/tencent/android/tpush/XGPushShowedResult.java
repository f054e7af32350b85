// Stand-in for Tencent XG push's XGPushShowedResult, not the real SDK: written from this app's
// calls only. A notification shown by the SDK; the stand-in never makes one.
package com.tencent.android.tpush;

public class XGPushShowedResult {

    private final String title;

    XGPushShowedResult(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "XGPushShowedResult [title=" + title + "]";
    }
}
