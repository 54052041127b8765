/*
 * Sends the app's requests through one shared OkHttp client and hands every outcome back on the
 * main thread. The public entry points only build a form, a query map or a multipart body and pass
 * it to send. send resolves the URL against the server override and enqueues the call. On OkHttp's
 * worker thread it reads the whole body before choosing success, error or failure. Each outcome is
 * posted to the main looper, where the matching handler method runs and complete follows it even
 * if that method throws. A null handler is allowed: the request still goes out and nothing is
 * delivered.
 */
package com.renvovel.knarfytrebil.player.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.third3.httpzoid.ResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's HTTP calls over OkHttp. Answers are read with gson into the handler's type and
 * delivered on the main thread: success (2xx with a readable body), error (other status or an
 * unreadable body, with the body text) or failure (no answer), then complete.
 *
 * One setting: the system property {@value #SERVER_PROPERTY} (e.g. "http://127.0.0.1:8080").
 * When set, {@link #resolve(String)} replaces the scheme and host(:port) of every URL the app
 * opens; unset, URLs go out unchanged.
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";

    /** System property naming the server that replaces every URL's scheme and host. */
    public static final String SERVER_PROPERTY = "player.server";

    /**
     * One client serves all calls, so connections and threads are pooled. A slow server gets 15 s
     * to accept the connection and 30 s between reads or writes before onFailure fires.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * Every callback is posted here, so handlers may touch views.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Gson gson = new Gson();

    /**
     * Applies the {@value #SERVER_PROPERTY} setting to a URL: with it set to
     * "http://127.0.0.1:8080", "https://api.example/v2/user/login?x=1" becomes
     * "http://127.0.0.1:8080/v2/user/login?x=1" (ws:// and wss:// URLs alike). Unset, or for a URL
     * without a scheme, the URL is returned unchanged.
     */
    public static String resolve(String url) {
        // Read on each call, so changing the property affects the next request without a restart.
        String server = System.getProperty(SERVER_PROPERTY);
        if (url == null || server == null || server.trim().length() == 0) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        int pathStart = url.length();
        // Scans from just after "://" to the first '/', '?' or '#'. Everything before that point,
        // including host, port and any user info, is dropped.
        for (int i = schemeEnd + 3; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                pathStart = i;
                break;
            }
        }
        String base = server.trim();
        if (!base.contains("://")) {
            base = "http://" + base;
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + url.substring(pathStart);
    }

    /**
     * POST with the params as a form body (values by String.valueOf; null params send an empty
     * form).
     */
    public static <T> void http(String url, Map<String, ?> params, ResponseHandler<T> handler) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                // Null keys are skipped and null values are sent as empty strings, so {"a": null}
                // posts "a=".
                if (e.getKey() != null) {
                    form.add(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
        }
        send(url, null, form.build(), handler);
    }

    /**
     * POST form whose keys carry array indexes, e.g. "option[0]", "option[1]"; the keys are sent
     * as given, so the server reads them as one array field.
     */
    public static <T> void httpPostArray(String url, Map<String, ?> params, ResponseHandler<T> handler) {
        // Index keys need no special encoding; they go through the same form path as http.
        http(url, params, handler);
    }

    /**
     * GET. When params is a Map its entries are added to the query; any other value is not sent.
     */
    public static <T> void httpGet(String url, Object params, ResponseHandler<T> handler) {
        // A bean or list passed as params is ignored without notice, and the URL is requested as
        // is.
        Map<?, ?> query = params instanceof Map ? (Map<?, ?>) params : null;
        send(url, query, null, handler);
    }

    /**
     * Multipart POST of one file in the part "file".
     */
    public static <T> void uploadFile(String url, File file, ResponseHandler<T> handler) {
        // A missing file never reaches the network: the handler gets failure, then complete, on
        // the main thread.
        if (file == null || !file.exists()) {
            deliverFailure(handler, new NetworkError(new FileNotFoundException(String.valueOf(file))));
            return;
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse(mimeOf(file.getName())), file))
                .build();
        send(url, null, body, handler);
    }

    private static String mimeOf(String name) {
        // Lower-cased so "IMG.JPG" matches; unknown extensions fall back to a generic binary type.
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /** Builds and enqueues one request; body null means GET. */
    private static <T> void send(String url, Map<?, ?> query, RequestBody body, final ResponseHandler<T> handler) {
        // The override is applied before parsing. HttpUrl.parse gives null for a malformed URL,
        // which ends in failure rather than an exception thrown to the caller.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(resolve(url));
        if (httpUrl == null) {
            deliverFailure(handler, new NetworkError(new IOException("bad url: " + url)));
            return;
        }
        // Parameters are appended after any query the URL already has; duplicates are kept, not
        // replaced.
        if (query != null) {
            HttpUrl.Builder b = httpUrl.newBuilder();
            for (Map.Entry<?, ?> e : query.entrySet()) {
                if (e.getKey() != null) {
                    b.addQueryParameter(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
            httpUrl = b.build();
        }
        Request.Builder rb = new Request.Builder().url(httpUrl);
        if (body != null) {
            rb.post(body);
        }
        final Request request = rb.build();
        Log.d(TAG, request.method() + " " + request.url());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers connection errors, timeouts and cancellation; no status code exists here.
                deliverFailure(handler, new NetworkError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The status is captured before the body is read, so the error path can report it.
                final HttpResponse res = new HttpResponse(response.code());
                final String text;
                try {
                    // Read fully on the worker thread. Closing in finally returns the connection
                    // even when the read fails, and a read failure counts as failure, not error.
                    text = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    deliverFailure(handler, new NetworkError(e));
                    return;
                } finally {
                    response.close();
                }
                // Non-2xx answers skip parsing and pass on the raw body; for example, a 500 with a
                // JSON message goes to error with that text.
                if (!response.isSuccessful()) {
                    deliverError(handler, text, res);
                    return;
                }
                final T data;
                try {
                    data = parse(text, handler);
                } catch (Exception e) {
                    Log.d(TAG, "unreadable body from " + request.url() + ": " + e);
                    deliverError(handler, text, res);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no handler, parse returned null and there is no one to tell.
                        if (handler == null) return;
                        try {
                            handler.success(data);
                        } finally {
                            handler.complete();
                        }
                    }
                });
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(String text, ResponseHandler<T> handler) {
        if (handler == null) {
            return null;
        }
        Type type = handler.getResponseType();
        // String handlers get the raw text, even an empty one, without JSON parsing.
        if (type == String.class) {
            return (T) text;
        }
        T data = gson.fromJson(text, type);
        // gson yields null for empty text, so an empty 2xx body is turned into an exception and
        // takes the error path.
        if (data == null) {
            throw new IllegalStateException("empty body");
        }
        return data;
    }

    /**
     * Shared by non-2xx answers and unreadable 2xx bodies; text is the body as received.
     */
    private static <T> void deliverError(final ResponseHandler<T> handler, final String text, final HttpResponse res) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler == null) return;
                try {
                    handler.error(text, res);
                } finally {
                    handler.complete();
                }
            }
        });
    }

    /**
     * Used when there is no answer at all, when a body could not be read, for a bad URL and for a
     * missing upload file.
     */
    private static <T> void deliverFailure(final ResponseHandler<T> handler, final NetworkError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler == null) return;
                try {
                    handler.failure(error);
                } finally {
                    handler.complete();
                }
            }
        });
    }
}
