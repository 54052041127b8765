/*
 * Drives the change-major web screen through its JavaScript bridge. The activity loads a bundled
 * asset page and passes the saved token in the query string. The test then calls the object
 * registered as "android" by reflection, as the page's script would. It checks the toasts, the
 * local change-major broadcast, the stored token and whether the screen finishes. Every bridge
 * call idles the main looper, so work the bridge posts to the UI thread has run before the next
 * assertion.
 */
package com.renvovel.knarfytrebil.player.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** Changing the major in the bundled page: the bridge's answers and what the app does with them. */
@RunWith(RobolectricTestRunner.class)
public class ChangeMajorH5ActivityTest {

    /**
     * The interface is only reachable as an Object, so the method is looked up by name with one
     * String parameter. setAccessible lets it be invoked even when its declaring class is not
     * public.
     */
    private static void bridge(ChangeMajorH5Activity a, String method, String json) throws Exception {
        Object android = shadowOf((WebView) a.findViewById(R.id.webView)).getJavascriptInterface("android");
        Method m = android.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(android, json);
        // Bridge methods are called off the page's thread in the app, so their UI work may be
        // posted; idling runs it now.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aChangedMajorReloadsTheCoursesAndCloses() throws Exception {
        FileUtils.setToken("t-1");
        List<Intent> told = new ArrayList<>();
        // The receiver is registered on LocalBroadcastManager because the change notice is sent
        // locally, not as a global broadcast; collecting the intents lets the test count them.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, new IntentFilter("com.renvovel.college._CHANGE_MAJOR"));
        ChangeMajorH5Activity a = Robolectric.buildActivity(ChangeMajorH5Activity.class).setup().get();
        String url = shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/major.html?"));
        // Everything after '?' is URL-encoded JSON that holds only the token: with token t-1 it
        // decodes to {"token":"t-1"}.
        assertEquals("{\"token\":\"t-1\"}", URLDecoder.decode(url.substring(url.indexOf('?') + 1), "utf-8"));
        try (InputStream page = a.getAssets().open("major.html")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // asset, which must call the bridge's call method.
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("android.call("));
        }

        // A refusal only shows its message.
        bridge(a, "call", "{\"data\":\"0\",\"msg\":\"本学期已转过专业\"}");
        assertEquals("本学期已转过专业", ShadowToast.getTextOfLatestToast());
        // data "0" is a refusal: the server's msg is shown as a toast and the screen stays open.
        assertFalse(a.isFinishing());
        bridge(a, "alert", "{\"message\":\"请选择一个专业\"}");
        assertEquals("请选择一个专业", ShadowToast.getTextOfLatestToast());

        // data "1" is success: a fixed success toast, exactly one change-major broadcast, and the
        // screen closes.
        bridge(a, "call", "{\"data\":\"1\"}");
        assertEquals("修改主修专业成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, told.size());
        assertTrue(a.isFinishing());
    }

    @Test
    public void anExpiredTokenSignsOut() throws Exception {
        FileUtils.setToken("t-1");
        ChangeMajorH5Activity a = Robolectric.buildActivity(ChangeMajorH5Activity.class).setup().get();
        // Only code 401 signs out; with 500 the msg is toasted and the token stays.
        bridge(a, "timeOutToken", "{\"code\":\"500\",\"msg\":\"稍后再试\"}");
        assertEquals("稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals("t-1", FileUtils.getToken());
        bridge(a, "timeOutToken", "{\"code\":\"401\"}");
        // After a 401 the token is empty, and a refresh broadcast for the main screen went out
        // globally, checked on the application's shadow and not the local manager.
        assertTrue(TextUtils.isEmpty(FileUtils.getToken()));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.renvovel.action.refresh_my_main".equals(i.getAction())));
    }
}
