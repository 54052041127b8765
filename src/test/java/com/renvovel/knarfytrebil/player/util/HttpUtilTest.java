/*
 * Points HttpUtil at a MockWebServer through the server property and checks both the request sent
 * and the ResHandler callbacks that follow. A readable answer gives success then complete; an
 * error status or unreadable body gives error then complete; no answer gives failure then
 * complete. Rec records the calls in order. Plain keeps ResHandler's own error and failure
 * handling, so the toast and broadcast they produce can be checked. resolve's rewriting of
 * addresses is tested directly at the end.
 */
package com.renvovel.knarfytrebil.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.module.my.CheckTokenModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** How HttpUtil turns an answer, an error status or no answer into the handler's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    private final MockWebServer server = new MockWebServer();

    /** Records the callbacks in order; error and failure keep what they were given. */
    static class Rec<T> extends ResHandler<T> {
        /**
         * A synchronized list, because the test thread reads it while callbacks append to it.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        T data;
        String message;
        int code;
        NetworkError failure;

        @Override public void success(T d) { data = d; calls.add("success"); }
        /**
         * The status code is read from the response given to error.
         */
        @Override public void error(String m, HttpResponse r) { message = m; code = r.getCode(); calls.add("error"); }
        @Override public void failure(NetworkError e) { failure = e; calls.add("failure"); }
        @Override public void complete() { calls.add("complete"); }
    }

    /** The app's default handling of error and failure; only complete is noted. */
    static class Plain extends ResHandler<HttpCommonModule> {
        boolean done;
        @Override public void complete() { done = true; }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty(HttpUtil.SERVER_PROPERTY, server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(HttpUtil.SERVER_PROPERTY);
        server.shutdown();
    }

    /**
     * Polls for up to 250 rounds of about 20 ms, about five seconds, idling the main looper so
     * posted callbacks run. The final idle runs anything posted after the condition became true.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void answerIsReadIntoTheHandlersModuleThenComplete() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"data\":{\"type\":0,\"token\":\"tok-2\","
                + "\"is_entrance\":\"1\",\"unread\":\"0\",\"role_choose\":\"2\",\"needGPS\":1}}"));
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("page", 2);
        // The empty body {} makes an anonymous subclass, which keeps CheckTokenModule as a type
        // argument of its superclass; a plain new Rec would erase it.
        Rec<CheckTokenModule> rec = new Rec<CheckTokenModule>() {};
        // Only the scheme and host are replaced by the server property. The query map is appended
        // after the existing access-token, giving "&page=2".
        HttpUtil.httpGet("https://t-api.app.example/client2/v1/user/check-token?access-token=tok-1", query, rec);

        RecordedRequest sent = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", sent.getMethod());
        assertEquals("/client2/v1/user/check-token?access-token=tok-1&page=2", sent.getPath());
        await(() -> rec.calls.contains("complete"));
        assertEquals(Arrays.asList("success", "complete"), rec.calls);
        assertEquals(0, rec.data.getCode());
        assertEquals(0, rec.data.getData().getType());
        assertEquals("tok-2", rec.data.getData().getToken());
        assertEquals("2", rec.data.getData().getRole_choose());
        assertEquals(1, rec.data.getData().getNeedGPS());
    }

    @Test
    public void errorStatusOrUnreadableBodyGoToError() throws Exception {
        // The four answers are served in order: the form POST, the unreadable body, Plain's error
        // toast, then the 401 for the signed-out broadcast.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"msg\":\"boom\"}"));
        server.enqueue(new MockResponse().setBody("<html>not json</html>"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"msg\":\"boom\"}"));
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{}"));

        Map<String, Object> form = new LinkedHashMap<>();
        form.put("content", "Ann Lee");
        // A null value is sent as an empty field and the number as text. The space is encoded as
        // %20, not '+'.
        form.put("type", null);
        form.put("n", 3);
        Rec<HttpCommonModule> rec = new Rec<HttpCommonModule>() {};
        HttpUtil.http("https://api.example/client2/v1/usercenter/set-user?access-token=t", form, rec);
        RecordedRequest sent = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", sent.getMethod());
        assertEquals("/client2/v1/usercenter/set-user?access-token=t", sent.getPath());
        assertEquals("content=Ann%20Lee&type=&n=3", sent.getBody().readUtf8());
        await(() -> rec.calls.contains("complete"));
        assertEquals(Arrays.asList("error", "complete"), rec.calls);
        assertEquals(500, rec.code);
        // message holds the whole raw body, not its msg field.
        assertEquals("{\"msg\":\"boom\"}", rec.message);

        Rec<HttpCommonModule> unreadable = new Rec<HttpCommonModule>() {};
        HttpUtil.httpGet("https://api.example/x", null, unreadable);
        await(() -> unreadable.calls.contains("complete"));
        assertEquals(Arrays.asList("error", "complete"), unreadable.calls);
        // A body that cannot be read as JSON still goes to error, carrying the 200 status.
        assertEquals(200, unreadable.code);

        // ResHandler's own error shows the body's msg; a 401 broadcasts the signed-out action.
        Plain shown = new Plain();
        HttpUtil.httpGet("https://api.example/x", null, shown);
        await(() -> shown.done);
        // The default error shows the body's msg field "boom" from the third queued answer.
        assertEquals("boom", ShadowToast.getTextOfLatestToast());
        Plain signedOut = new Plain();
        HttpUtil.httpGet("https://api.example/x", null, signedOut);
        await(() -> signedOut.done);
        // The last broadcast is the signed-out action, carrying 1 in its extra.
        List<Intent> sentIntents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sentIntents.get(sentIntents.size() - 1);
        assertEquals("com.gracepay.action", last.getAction());
        assertEquals(1, last.getIntExtra("com.gracepay.action.cat", 0));
    }

    @Test
    public void noAnswerGivesFailureThenComplete() throws Exception {
        // The address is captured before shutdown, so requests go to a closed port. The refused
        // connection then arrives as a failure whose cause is an IOException.
        String closed = server.url("/").toString();
        server.shutdown();
        System.setProperty(HttpUtil.SERVER_PROPERTY, closed);

        Rec<HttpCommonModule> rec = new Rec<HttpCommonModule>() {};
        // A null form is accepted; the handler still gets failure then complete, and no data.
        HttpUtil.http("https://api.example/client2/v2/user/login", null, rec);
        await(() -> rec.calls.contains("complete"));
        assertEquals(Arrays.asList("failure", "complete"), rec.calls);
        assertTrue(rec.failure.getCause() instanceof java.io.IOException);
        assertNull(rec.data);

        Plain plain = new Plain();
        HttpUtil.httpGet("https://api.example/x", null, plain);
        await(() -> plain.done);
        // The default failure handling shows a network toast.
        assertEquals("网络不能连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverSettingReplacesSchemeAndHostOnly() {
        // The property's scheme, host and port replace those of the address, and the path and
        // query are kept. The property's trailing slash does not double the one in the path, and
        // wss is rewritten to http as well.
        System.setProperty(HttpUtil.SERVER_PROPERTY, "http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080/v2/user/login?x=1", HttpUtil.resolve("https://api.example/v2/user/login?x=1"));
        assertEquals("http://127.0.0.1:8080/ws/?token=t", HttpUtil.resolve("wss://im-api.example/ws/?token=t"));
        // An address with no path keeps its query right after the host: "?a=b".
        assertEquals("http://127.0.0.1:8080?a=b", HttpUtil.resolve("https://api.example?a=b"));
        // A string without a scheme is returned unchanged.
        assertEquals("no/scheme", HttpUtil.resolve("no/scheme"));
        // A property with no scheme gets http, and the address's :443 is dropped along with its
        // host.
        System.setProperty(HttpUtil.SERVER_PROPERTY, "127.0.0.1:9");
        assertEquals("http://127.0.0.1:9/a", HttpUtil.resolve("https://h.example:443/a"));
        // With no property set, resolve returns the address unchanged.
        System.clearProperty(HttpUtil.SERVER_PROPERTY);
        assertEquals("https://api.example/a", HttpUtil.resolve("https://api.example/a"));
    }
}
