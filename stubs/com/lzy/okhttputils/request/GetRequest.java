// Small working replacement for okhttp-OkGo's older GetRequest (GET request builder over OkHttp): tag,
// cache settings and timeouts in ms, then execute() runs the call and delivers the result on the Android
// main thread. The URL goes through the app's server setting.
package com.lzy.okhttputils.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;
import com.renvovel.knarfytrebil.player.util.HttpUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetRequest {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    private Object tag;
    private long connTimeOut;
    private long writeTimeOut;
    private long readTimeOut;

    public GetRequest(String url) {
        this.url = url;
    }

    public GetRequest tag(Object tag) {
        this.tag = tag;
        return this;
    }

    /** Accepted for callers: with CacheMode.DEFAULT nothing is kept under the key. */
    public GetRequest cacheKey(String cacheKey) {
        return this;
    }

    /** Accepted for callers: DEFAULT is the only mode, and it leaves caching to HTTP. */
    public GetRequest cacheMode(CacheMode cacheMode) {
        return this;
    }

    public GetRequest connTimeOut(long ms) {
        connTimeOut = ms;
        return this;
    }

    public GetRequest writeTimeOut(long ms) {
        writeTimeOut = ms;
        return this;
    }

    public GetRequest readTimeOut(long ms) {
        readTimeOut = ms;
        return this;
    }

    /**
     * Only the URL, tag and timeouts reach the call here; the real builder can also carry params
     * and headers, and this one has no methods for them.
     */
    public void execute(final StringCallback callback) {
        Request.Builder rb = new Request.Builder().url(HttpUtil.resolve(url)).get();
        if (tag != null) {
            rb.tag(tag);
        }
        final Request request = rb.build();
        // Derived clients share the dispatcher, so cancelTag still finds the call.
        OkHttpClient.Builder cb = OkHttpUtils.getInstance().getOkHttpClient().newBuilder();
        if (connTimeOut > 0) {
            cb.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
        }
        if (writeTimeOut > 0) {
            cb.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
        }
        if (readTimeOut > 0) {
            cb.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
        }
        cb.build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN.post(() -> callback.onError(false, call, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        MAIN.post(() -> callback.onError(false, call, response, null));
                        return;
                    }
                    String body = callback.parseNetworkResponse(response);
                    MAIN.post(() -> callback.onResponse(false, body, request, response));
                } catch (Exception e) {
                    MAIN.post(() -> callback.onError(false, call, response, e));
                } finally {
                    response.close();
                }
            }
        });
    }
}
