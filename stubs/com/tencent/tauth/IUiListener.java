// Stand-in for the Tencent QQ SDK's IUiListener (sign-in/share result callback, not rebuilt): the
// stand-in only ever calls onError.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
