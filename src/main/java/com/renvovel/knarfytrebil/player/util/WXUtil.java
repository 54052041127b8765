/*
 * Runs a WeChat sign-in through ShareSDK and turns the WeChat profile into a request to the app's
 * server. login() sets a listener and asks for the user's info. When that completes, oauth()
 * builds a form from the platform's stored account and posts it with HttpUtil. The server's reply
 * decides which broadcast the login screen receives, and complete() sends a dialog-dismiss
 * broadcast. Errors and cancels only show a toast.
 */
package com.renvovel.knarfytrebil.player.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.module.UserLoginModule;

import java.util.HashMap;
import java.util.Map;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

/**
 * WeChat sign-in for the older login screens (NewLoginActivity, NewMessageLogin). The WeChat user
 * is handed to the app's third-party login (type "3"); the answer goes back to the open login
 * screen by broadcast, as their Weibo sign-in does: "com.renvovel.action.add_logoutflag" (bind,
 * uid) when the account is not bound yet, else "com.gracepay.action_wxupdateuser" (token,
 * is_entrance, roleChoose, unread); "com.renvovel.action.dissmis_dialog" when done.
 */
public class WXUtil {
    /**
     * Used both as the ShareSDK context and to read the device id in oauth.
     */
    private final Activity activity;

    public WXUtil(Activity activity) {
        this.activity = activity;
    }

    public void login() {
        // A null platform ends the sign-in silently, with no toast and no broadcast.
        Platform wechat = ShareSDK.getPlatform(activity, Wechat.NAME);
        if (wechat == null) {
            return;
        }
        wechat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                // Only the user-info action leads on, and showUser below is the call that produces
                // it. Other completed actions are ignored.
                if (action == Platform.ACTION_USER_INFOR) {
                    oauth(platform.getDb());
                }
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                ViewUtils.showMiddleToast("登录失败");
                // Drops the platform's stored account so the next login() does not reuse it.
                platform.removeAccount(true);
            }

            @Override
            public void onCancel(Platform platform, int action) {
                ViewUtils.showMiddleToast("取消登录");
            }
        });
        wechat.SSOSetting(false);
        // null asks for the signed-in user's own info, which arrives in onComplete with
        // ACTION_USER_INFOR.
        wechat.showUser(null);
    }

    private void oauth(PlatformDb db) {
        final String uid = db.getUserId();
        // Without a WeChat user id there is nothing to send, so no request is made.
        if (TextUtils.isEmpty(uid)) {
            ViewUtils.showMiddleToast("登录失败");
            return;
        }
        String gender = db.getUserGender();
        // Maps the platform's gender to the server's code: "m" to "1", "f" to "2", and anything
        // else, null included, to "0".
        String sex = "m".equals(gender) ? "1" : ("f".equals(gender) ? "2" : "0");
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("type", "3");
        map.put("nickname", db.getUserName());
        map.put("sex", sex);
        map.put("avatar", db.getUserIcon());
        // The key is built from the uid, so each account sends a different one.
        map.put("secretKey", Md5Util.strToMd5("SECRET_PREFIX" + uid + Md5Util.strToMd5("SECRET_SALT")));
        map.put("tempid", AppUtils.getAndroidId(activity));
        HttpUtil.http("https://api.example/v2/user/oauth", map, new ResHandler<UserLoginModule>() {
            @Override
            public void success(UserLoginModule module) {
                // A non-zero code is a refusal from the server. Its message is shown and no login
                // broadcast is sent.
                if (module.getCode() != 0) {
                    ViewUtils.showMiddleToast(module.getMsg());
                    return;
                }
                String token = module.getData().getToken();
                Intent i;
                // No token means the screen must bind first, so this broadcast carries only the
                // uid and nothing is saved.
                if (TextUtils.isEmpty(token)) {
                    i = new Intent("com.renvovel.action.add_logoutflag");
                    i.putExtra("bind", true);
                    i.putExtra("uid", uid);
                } else {
                    // The source is stored only when a token came back, before the broadcast that
                    // lets the screen go on.
                    FileUtils.setShareString("source", module.getData().getSource());
                    i = new Intent("com.gracepay.action_wxupdateuser");
                    // Limited to this app's package, so only its own receivers get the token. The
                    // bind intent above is sent without this limit.
                    i.setPackage(PlayApplication.getContext().getPackageName());
                    i.putExtra("token", token);
                    i.putExtra("is_entrance", module.getData().getIs_entrance());
                    i.putExtra("roleChoose", module.getData().getRole_choose());
                    i.putExtra("unread", module.getData().getUnread());
                }
                PlayApplication.getContext().sendBroadcast(i);
            }

            @Override
            public void complete() {
                // A separate broadcast from the result above, sent from the handler's complete
                // callback to close the screen's progress dialog.
                PlayApplication.getContext().sendBroadcast(new Intent("com.renvovel.action.dissmis_dialog"));
            }
        });
    }
}
