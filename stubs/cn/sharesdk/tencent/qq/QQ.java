// Stand-in for ShareSDK's QQ platform, not the real SDK: written from this app's calls only (the
// platform's name).
package cn.sharesdk.tencent.qq;

public final class QQ {

    public static final String NAME = "QQ";

    private QQ() {
    }
}
