// Stand-in for the WeChat SDK's BaseReq, not the real SDK: written from this app's calls only.
// A request the app sends to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    protected BaseReq() {
    }
}
