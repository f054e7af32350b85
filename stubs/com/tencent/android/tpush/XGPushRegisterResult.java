// Stand-in for Tencent XG push's XGPushRegisterResult, not the real SDK: written from this app's
// calls only. The device token of a registration; the stand-in never makes one.
package com.tencent.android.tpush;

public class XGPushRegisterResult {

    private final String token;

    XGPushRegisterResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "XGPushRegisterResult [token=" + token + "]";
    }
}
