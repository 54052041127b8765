// Stand-in for the Tencent QQ SDK's Tencent (QQ sign-in and share, not rebuilt): no QQ client or
// server is reached. Sign-in and sharing report an error to the listener, so nobody is signed in;
// the token and openid are a plain holder.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;
import com.tencent.open.utils.Global;

public class Tencent {
    public static final int NOT_AVAILABLE = -1;

    private String accessToken;
    private String openId;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        Global.setContext(context);
        return new Tencent();
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        fail(listener, "not signed in: QQ sign-in not available");
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        fail(listener, "QQ share not available");
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        fail(listener, "Qzone share not available");
    }

    /**
     * No QQ screen is ever started, so no result belongs to it.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /**
     * expiresIn is ignored, so a session never expires here, while the QQ SDK checks the expiry.
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId);
    }

    /**
     * A fresh empty token on each call; the QQ SDK's token carries the app id, access token and
     * openid.
     */
    public QQToken getQQToken() {
        return new QQToken();
    }

    static void fail(IUiListener listener, String message) {
        if (listener != null) {
            listener.onError(new UiError(NOT_AVAILABLE, message, null));
        }
    }
}
