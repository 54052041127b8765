// Small working replacement for okhttp-OkGo's older StringCallback (callback for a text answer): hears the
// response body as a String, or the failure, on the Android main thread.
package com.lzy.okhttputils.callback;

import androidx.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * There are no onBefore or onAfter hooks here; the real callback base has them.
 */
public abstract class StringCallback {

    /** Runs on the OkHttp thread. */
    public String parseNetworkResponse(Response response) throws Exception {
        return response.body().string();
    }

    /** isFromCache is always false here: answers come from the network. */
    public abstract void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response);

    /** response is null when no answer arrived; e is null for an answer with a failing status. */
    public abstract void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e);
}
