// Stand-in for the WeChat SDK's BaseResp, not the real SDK: written from this app's calls only.
// WeChat's answer: errCode 0 is success, -1 an error, -2 cancelled by the user; getType() says
// which request it answers (5: pay).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public int errCode;
    public String errStr;

    protected BaseResp() {
    }

    public abstract int getType();
}
