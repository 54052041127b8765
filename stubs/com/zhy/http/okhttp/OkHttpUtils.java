// Small working replacement for okhttputils' OkHttpUtils (HTTP helper over OkHttp): keeps the shared
// OkHttpClient, starts request builders, runs their calls and hands the results to the callback on the
// Android main thread; cancelTag() cancels the calls built with a tag.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.ResponseCode;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class OkHttpUtils {

    private static volatile OkHttpUtils instance;

    private final OkHttpClient okHttpClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpUtils(OkHttpClient client) {
        okHttpClient = client != null ? client : new OkHttpClient();
    }

    /** Installs the client every later request uses (only the first call counts). */
    public static OkHttpUtils initClient(OkHttpClient client) {
        if (instance == null) {
            synchronized (OkHttpUtils.class) {
                if (instance == null) {
                    instance = new OkHttpUtils(client);
                }
            }
        }
        return instance;
    }

    public static OkHttpUtils getInstance() {
        return initClient(null);
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /** Cancels every queued or running call whose request carries tag. */
    public void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Runs call in the background. The callback hears, on the main thread, either onResponse with the
     * parsed body or onError with the HTTP status of a failed answer, or ResponseCode.FAILURE_CODE
     * (no answer), CANCELED_CODE or EXCEPTION_CODE (the body could not be read).
     */
    public <T> void execute(Call call, final Callback<T> callback, final int id) {
        // Takes a ready Call where okhttputils takes a RequestCall, and never calls the onBefore,
        // onAfter or inProgress hooks of okhttputils' Callback.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(call, e, callback, id, call.isCanceled() ? ResponseCode.CANCELED_CODE : ResponseCode.FAILURE_CODE);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (call.isCanceled()) {
                        sendError(call, new IOException("Canceled"), callback, id, ResponseCode.CANCELED_CODE);
                    } else if (!response.isSuccessful()) {
                        // The status code passed to onError has no counterpart in okhttputils: a
                        // 404 answer, for example, arrives with code 404 and an IOException
                        // reading "HTTP 404".
                        sendError(call, new IOException("HTTP " + response.code()), callback, id, response.code());
                    } else {
                        final T result = callback.parseNetworkResponse(response, id);
                        mainHandler.post(() -> callback.onResponse(result, id));
                    }
                } catch (Exception e) {
                    sendError(call, e, callback, id, ResponseCode.EXCEPTION_CODE);
                } finally {
                    response.close();
                }
            }
        });
    }

    private <T> void sendError(Call call, Exception e, Callback<T> callback, int id, int code) {
        mainHandler.post(() -> callback.onError(call, e, id, code));
    }
}
