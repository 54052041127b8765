// Small working replacement for okhttputils' Callback (result callback of a request): turns the response
// into T in the background, then hears onResponse or onError on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Lacks okhttputils' onBefore, onAfter and inProgress hooks.
 */
public abstract class Callback<T> {

    /** Runs on the OkHttp thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /** code: the HTTP status of a failed answer, or one of ResponseCode's values. */
    public abstract void onError(Call call, Exception e, int id, int code);

    public abstract void onResponse(T response, int id);
}
