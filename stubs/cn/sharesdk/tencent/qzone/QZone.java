// Stand-in for ShareSDK's QZone platform (sign-in/share platform, not rebuilt): its name for
// ShareSDK.getPlatform.
package cn.sharesdk.tencent.qzone;

public class QZone {
    public static final String NAME = "QZone";
}
