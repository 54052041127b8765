// Stand-in for ShareSDK's OnekeyShareTheme (look of the share panel, not rebuilt): the value the
// app uses.
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
    CLASSIC
}
