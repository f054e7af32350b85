// Stand-in for ShareSDK's QZone platform, not the real SDK: written from this app's calls only
// (the platform's name).
package cn.sharesdk.tencent.qzone;

public final class QZone {

    public static final String NAME = "QZone";

    private QZone() {
    }
}
