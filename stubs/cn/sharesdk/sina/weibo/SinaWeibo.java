// Stand-in for ShareSDK's SinaWeibo platform (sign-in/share platform, not rebuilt): its name for
// ShareSDK.getPlatform.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
