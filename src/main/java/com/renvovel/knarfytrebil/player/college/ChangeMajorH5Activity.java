/*
 * Shows a local HTML page for changing the main major and bridges it to native code. onCreate
 * enables JavaScript and DOM storage, keeps all navigation inside the same WebView, and registers
 * a bridge object under the name "android". It then loads the asset page, passing the saved token
 * as a URL-encoded JSON query string. The page reports back through the bridge: alert shows a
 * message toast, call closes the screen and broadcasts a change on success, and timeOutToken hands
 * its JSON to the main-thread handler. That handler logs the user out on code "401" and otherwise
 * shows the message.
 */
package com.renvovel.knarfytrebil.player.college;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeMajorH5Activity extends BaseActivity{
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_major);
        webView = findViewById(R.id.webView);
        findViewById(R.id.backImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebSettings settings = webView.getSettings();
        // 支持js
        settings.setJavaScriptEnabled(true);
        // 默认缓存模式
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //  dom缓存
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // 自适应手机屏幕
        settings.setUseWideViewPort(true);
        webView.setWebViewClient(new MyWebViewClient());

        // The page calls these methods on a WebView background thread, so timeOutToken forwards
        // its work through the handler, while alert and call act directly.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void alert(String json) {
                // Shows only the "message" field; empty input, a missing field or unparseable JSON
                // produce no toast.
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.has("message")) {
                            ViewUtils.showMiddleToast(jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @JavascriptInterface
            public void call(String json) {
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // Only a "data" value of "1" counts as success. It shows a toast, sends
                        // the local change-major broadcast that CollegeElectiveActivity also
                        // sends, and finishes. Any other value shows "msg" if present, and a
                        // missing "data" field throws and is only printed.
                        if("1".equals(jsonObject.getString("data"))) {
                            ViewUtils.showMiddleToast("修改主修专业成功");
                            Intent intent = new Intent("com.renvovel.college._CHANGE_MAJOR");
                            LocalBroadcastManager.getInstance(ChangeMajorH5Activity.this).sendBroadcast(intent);
                            finish();
                        }else {
                            if (jsonObject.has("msg")) {
                                ViewUtils.showMiddleToast(jsonObject.getString("msg"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @JavascriptInterface
            public void timeOutToken(String json) {
                // what = 3 is the only message kind the handler acts on; the raw JSON travels in
                // the bundle under "json".
                Message message = Message.obtain();
                message.what = 3;
                Bundle bundle = new Bundle();
                bundle.putCharSequence("json", json);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }, "android");

        // Defaults to an empty string when no token is stored.
        String token = "";
        if (FileUtils.getToken() != null) {
            token = FileUtils.getToken();
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("token", token);

        try {
            // For example, token abc yields {"token":"abc"}, which is encoded to
            // %7B%22token%22%3A%22abc%22%7D and appended after the question mark for the page to
            // read.
            String json = URLEncoder.encode(jsonObject.toString(), "utf-8");
            webView.loadUrl("file:///android_asset/major.html?" + json);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there and can show toasts and change app state.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {

            if (message.what == 3) {
                try {
                    // 出错显示
                    Bundle data = message.getData();
                    String json = data.getString("json");
                    JSONObject jsonObject = new JSONObject(json);
                    // A "401" code clears the login data, tells the user the account was signed in
                    // elsewhere and sends a global refresh broadcast, then returns without the
                    // "msg" toast. A missing "code" or bad JSON ends in the catch.
                    if ("401".equals(jsonObject.getString("code"))) {
                        // 执行登录退出操作
                        FileUtils.logoutClearData();
                        ViewUtils.showMiddleToast("此账号在其他手机上登录过,请重新登录!");
                        sendBroadcast(new Intent("com.renvovel.action.refresh_my_main"));
                        return;
                    }
                    if (jsonObject.has("msg")) {
                        String msg = jsonObject.getString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            Toast.makeText(ChangeMajorH5Activity.this, msg, Toast.LENGTH_SHORT).show();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

    }
}
