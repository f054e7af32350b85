// Stand-in for ShareSDK's OnekeyShareTheme, not the real SDK: written from this app's calls only.
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
    CLASSIC
}
