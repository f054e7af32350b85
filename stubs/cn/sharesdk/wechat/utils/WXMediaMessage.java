// Stand-in for ShareSDK's WXMediaMessage, not the real SDK: written from this app's calls only.
// A message from WeChat; its media object says what it carries.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {

    public interface IMediaObject {
    }

    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }
}
