// Stand-in for ShareSDK's WXAppExtendObject, not the real SDK: written from this app's calls only.
// An app message from WeChat carrying extra text for the app.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

    public String extInfo;

    public WXAppExtendObject() {
    }
}
