// Stand-in for ShareSDK's WechatFavorite platform (sign-in/share platform, not rebuilt): its name for
// ShareSDK.getPlatform.
package cn.sharesdk.wechat.favorite;

public class WechatFavorite {
    public static final String NAME = "WechatFavorite";
}
