// Stand-in for the WeChat SDK's PayResp, not the real SDK. The app reads it as a BaseResp of
// type 5; the stand-in WeChat makes it (see WXAPIFactory).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    public String prepayId;

    public PayResp() {
    }

    @Override
    public int getType() {
        return 5;
    }
}
