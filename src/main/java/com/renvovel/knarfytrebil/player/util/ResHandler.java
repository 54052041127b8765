/*
 * Gives every request a default reaction on the main thread: success and complete do nothing,
 * while error and failure log and show a toast. Subclasses override only what they need.
 */
package com.renvovel.knarfytrebil.player.util;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.third3.httpzoid.ResponseHandler;

/**
 * The app's default request callback, used with HttpUtil. Screens override success and usually
 * complete; error and failure show a toast unless overridden. All callbacks run on the main
 * thread.
 */
public class ResHandler<T> extends ResponseHandler<T> {

    @Override
    public void success(T data) {
    }

    /**
     * 401 means the account signed in elsewhere: push is stopped and "com.gracepay.action" is
     * broadcast. Other errors show the body's "msg" (or "error") field.
     */
    @Override
    public void error(String message, HttpResponse response) {
        Log.d("ResHandler", "error " + (response == null ? "" : response.getCode()) + " " + message);
        // Shows a fixed sign-in message and skips the body message entirely.
        if (response != null && response.getCode() == 401) {
            ViewUtils.showMiddleToast("此账号在其他手机上登录过,请重新登录!");
            JPushInterface.stopPush(PlayApplication.getContext());
            Intent intent = new Intent("com.gracepay.action");
            // Receivers read category 1 from this extra.
            intent.putExtra("com.gracepay.action.cat", 1);
            PlayApplication.getContext().sendBroadcast(intent);
            return;
        }
        // The toast text falls back from msg to error to a generic text with the status; for
        // example, a 500 carrying neither field shows the generic text followed by "(500)".
        String text = JsonUtils.getStringFiled(message, "msg");
        if (TextUtils.isEmpty(text)) {
            text = JsonUtils.getStringFiled(message, "error");
        }
        if (TextUtils.isEmpty(text)) {
            text = "服务器错误" + (response == null ? "" : "(" + response.getCode() + ")");
        }
        ViewUtils.showMiddleToast(text);
    }

    @Override
    public void failure(NetworkError error) {
        Log.d("ResHandler", "failure " + error);
        // Shows the same toast for every cause, whether a timeout, a refused connection or a
        // missing upload file.
        ViewUtils.showMiddleToast("网络不能连接");
    }

    @Override
    public void complete() {
    }
}
