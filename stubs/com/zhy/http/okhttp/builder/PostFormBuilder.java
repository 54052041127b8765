// Small working replacement for okhttputils' PostFormBuilder (form POST builder over OkHttp): collects url
// and tag and builds the POST call; the URL goes through the app's server setting.
package com.zhy.http.okhttp.builder;

import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.FormBody;
import okhttp3.Request;

public class PostFormBuilder {

    private String url;
    private Object tag;

    public PostFormBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostFormBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public RequestCall build() {
        // The form body is always empty: okhttputils can add params, headers and files, and this
        // builder cannot.
        Request.Builder builder = new Request.Builder()
                .url(HttpUtil.resolve(url))
                .post(new FormBody.Builder().build());
        if (tag != null) {
            builder.tag(tag);
        }
        return new RequestCall(builder.build());
    }
}
