// Stand-in for ShareSDK's QQ platform (sign-in/share platform, not rebuilt): its name for
// ShareSDK.getPlatform.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
