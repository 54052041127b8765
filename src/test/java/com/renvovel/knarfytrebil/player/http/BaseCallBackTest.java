/*
 * Checks how BaseCallBack maps replies into onSuccess or an ApiErrorModel. A Retrofit service
 * built here calls a MockWebServer. Each step queues one reply and calls through call(), which
 * waits for exactly one outcome followed by "complete". The same server then plays a business
 * refusal, an HTTP 500, a timeout, malformed JSON, and finally no listener at all. The short read
 * timeout and the final shutdown make the last cases fail quickly and in a known way.
 */
package com.renvovel.knarfytrebil.player.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.renvovel.knarfytrebil.player.module.BindedAccountInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.GET;

/**
 * BaseCallBack's mapping of answers and errors into success or an ApiErrorModel, through Retrofit
 * (served) against a MockWebServer. Nothing in the app builds a Retrofit, so the service is made
 * here, for ApiService's bound-accounts path, as a Call (ApiService itself returns RxJava
 * Observables, for which the build has no call adapter).
 */
@RunWith(RobolectricTestRunner.class)
public class BaseCallBackTest {

    interface Accounts {
        /**
         * The relative path is joined to the base URL "/", giving the request path checked in the
         * test.
         */
        @GET("client/v3/user/accout-relation-get")
        Call<BaseCallModel<List<BindedAccountInfo>>> getAccoutRelation();
    }

    /** Reads answer bodies with gson (the build has no Retrofit converter library). */
    static final class GsonBodies extends Converter.Factory {
        private final Gson gson = new Gson();

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // A converter is returned for any type. The body is closed in finally even when gson
            // throws, and a parse failure then reaches the callback as an error.
            return body -> {
                try {
                    return gson.fromJson(body.charStream(), type);
                } finally {
                    body.close();
                }
            };
        }
    }

    /** Records what BaseCallBack hands on. */
    static final class Rec extends BaseCallBack<List<BindedAccountInfo>> {
        /**
         * The test thread polls this list while the callbacks add to it.
         */
        final List<Object> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(List<BindedAccountInfo> data) {
            calls.add(data);
        }

        @Override
        public void onFailure(ApiErrorModel model) {
            calls.add(model);
        }

        @Override
        public void onComplete() {
            calls.add("complete");
        }
    }

    private final MockWebServer server = new MockWebServer();
    private Accounts api;

    @Before
    public void setUp() throws Exception {
        server.start();
        api = new Retrofit.Builder()
                .baseUrl(server.url("/"))
                .client(new OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS).build())
                .addConverterFactory(new GsonBodies())
                .build()
                .create(Accounts.class);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * This enqueues one call and polls up to 250 times, idling the main looper and sleeping 20 ms
     * each time, so it waits about 5 s at most. It requires "complete" to be last and exactly two
     * entries in all. Index 0 is therefore the data list or an ApiErrorModel.
     */
    private List<Object> call() throws InterruptedException {
        Rec rec = new Rec();
        api.getAccoutRelation().enqueue(rec);
        for (int i = 0; i < 250 && !rec.calls.contains("complete"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(rec.calls.toString(), rec.calls.contains("complete"));
        assertEquals("complete", rec.calls.get(rec.calls.size() - 1));
        assertEquals(rec.calls.toString(), 2, rec.calls.size());
        return rec.calls;
    }

    private static void assertError(int type, int code, String message, Object got) {
        // The cast throws if the call succeeded, so a wrongly successful reply fails here.
        ApiErrorModel m = (ApiErrorModel) got;
        assertEquals(got.toString(), type, m.getType());
        assertEquals(got.toString(), code, m.getCode());
        assertEquals(message, m.getMessage());
    }

    @Test
    public void answersAndErrorsMapToSuccessOrAnErrorModel() throws Exception {
        server.enqueue(new MockResponse().setBody(
                "{\"code\":0,\"msg\":\"ok\",\"data\":[{\"passportId\":\"p1\",\"username\":\"小林\",\"schoolName\":\"一中\"}]}"));
        @SuppressWarnings("unchecked")
        List<BindedAccountInfo> accounts = (List<BindedAccountInfo>) call().get(0);
        assertEquals(1, accounts.size());
        assertEquals("小林", accounts.get(0).getUsername());
        // takeRequest takes the first recorded request, which is the success call above.
        assertEquals("/client/v3/user/accout-relation-get", server.takeRequest().getPath());

        // The server's own refusal keeps its code and message (type 1).
        server.enqueue(new MockResponse().setBody("{\"code\":401,\"msg\":\"please log in\"}"));
        assertError(1, 401, "please log in", call().get(0));

        // An HTTP error keeps the status and its reason (type 0).
        server.enqueue(new MockResponse().setResponseCode(500));
        assertError(0, 500, "Server Error", call().get(0));

        // No answer in time: a network error.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        assertError(0, 2, "网络错误，请稍后重试", call().get(0));

        // An unreadable answer: unknown.
        server.enqueue(new MockResponse().setBody("[1,2"));
        assertError(0, 4, "未知错误", call().get(0));

        // Nobody listening: not connected.
        server.shutdown();
        assertError(0, 1, "网络未连接，请检查网络设置", call().get(0));
    }
}
