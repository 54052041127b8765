// Stand-in for ShareSDK's WechatMoments platform (sign-in/share platform, not rebuilt): its name for
// ShareSDK.getPlatform.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
