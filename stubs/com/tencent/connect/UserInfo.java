// Stand-in for the Tencent QQ SDK's UserInfo (QQ profile request, not rebuilt): no QQ server is
// reached, so the request reports an error to the listener.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        if (listener != null) {
            // Fails at once; the QQ SDK answers after a request.
            listener.onError(new UiError(-1, "not signed in: QQ profile not available", null));
        }
    }
}
