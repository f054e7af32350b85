// Stand-in for ShareSDK's SinaWeibo platform, not the real SDK: written from this app's calls
// only (the platform's name).
package cn.sharesdk.sina.weibo;

public final class SinaWeibo {

    public static final String NAME = "SinaWeibo";

    private SinaWeibo() {
    }
}
