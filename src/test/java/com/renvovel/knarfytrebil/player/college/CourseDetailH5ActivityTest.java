/*
 * Drives CourseDetailH5Activity, which shows a lesson in a WebView loaded from the bundled
 * content.html asset. The page gets the token and lesson id as a URL-encoded JSON query, and talks
 * back through a JavaScript interface named "android". The tests call that interface by
 * reflection, as the page's script would: "delete" asks in DeleteDialog and then runs the page's
 * insuredelete, other messages become toasts, and input that is not valid is ignored. They also
 * check that collect follows the server, that a signed-out collect opens login and finishes the
 * screen, that share opens the sheet and what result the header's back sets.
 */
package com.renvovel.knarfytrebil.player.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.DeleteDialog;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Scanner;

/** A lesson shown in the bundled page: the page's bridge, deleting a comment, collecting, sharing. */
@RunWith(RobolectricTestRunner.class)
public class CourseDetailH5ActivityTest {

    private AppRun run;
    private int lesson;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // The lesson is seeded once per test, with HTML as its content and "Psychology" as its
        // source.
        lesson = run.server.seedLesson("Breathe", "1", "Psychology", "<p>In, out.</p>", 0, false);
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private CourseDetailH5Activity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseDetailH5Activity.class)
                .putExtra("lesson_id", String.valueOf(lesson)).putExtra("from", "Psychology");
        return Robolectric.buildActivity(CourseDetailH5Activity.class, intent).setup().get();
    }

    /** Lets the lesson's answer come in. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Calls the page bridge's call(json), as the page's script does. */
    private static void call(CourseDetailH5Activity a, String json) throws Exception {
        // Gets the object the activity registered under the name "android" from the shadow
        // WebView. Its call(String) method is the page's entry point.
        Object android = shadowOf((WebView) a.findViewById(R.id.webView)).getJavascriptInterface("android");
        Method m = android.getClass().getMethod("call", String.class);
        // Made accessible because the interface object's class need not be public, and invoking
        // through reflection would otherwise be refused.
        m.setAccessible(true);
        m.invoke(android, json);
        // Messages from the page are handled through the main looper, so it is idled before any
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void thePageGetsTheLessonAndDeletingACommentAsksFirst() throws Exception {
        String token = run.server.addUser("13800000007", "pw");
        FileUtils.setToken(token);
        CourseDetailH5Activity a = open();
        assertEquals("Psychology", ((TextView) a.findViewById(R.id.headTitle)).getText().toString());
        WebView web = a.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is the bundled asset, and the lesson data is carried in its query string rather
        // than being loaded from the server address.
        assertTrue(url, url.startsWith("file:///android_asset/content.html?"));
        // The decoded query has to equal this JSON exactly: the token first, then the lesson id as
        // a string.
        assertEquals("{\"token\":\"" + token + "\",\"lessonId\":\"" + lesson + "\"}",
                URLDecoder.decode(url.substring(url.indexOf('?') + 1), "utf-8"));
        try (InputStream page = a.getAssets().open("content.html")) {
            String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
            // Confirms that the function the dialog will call actually exists in the shipped page.
            assertTrue(html.contains("function insuredelete()"));
        }

        // "delete" asks in the dialog; confirming runs the page's own insuredelete().
        call(a, "{\"message\":\"delete\"}");
        // The delete dialog is a platform fragment, so the platform manager's pending transactions
        // are run before looking it up by its tag.
        a.getFragmentManager().executePendingTransactions();
        DeleteDialog ask = (DeleteDialog) a.getFragmentManager().findFragmentByTag("deleteDialog");
        assertNotNull(ask);
        ask.getView().findViewById(R.id.delete_confirm).performClick();
        assertEquals("javascript:insuredelete()", shadowOf(web).getLastLoadedUrl());

        // Any other message is shown; bad input is ignored.
        call(a, "{\"message\":\"请输入评论内容\"}");
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        // Input that is not valid JSON, and empty input, must not throw; the test passes as long
        // as these calls return.
        call(a, "oops");
        call(a, "");
    }

    @Test
    public void collectingFollowsTheServerAndSharingOpensTheSheet() throws Exception {
        String token = run.server.addUser("13800000007", "pw");
        FileUtils.setToken(token);
        CourseDetailH5Activity a = open();
        CheckBox collect = a.findViewById(R.id.collect_check);
        // Waits for the loading dialog of the initial request to close, so the clicks below don't
        // race it.
        assertTrue(AppRun.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // Refused (a stale sign-in): the box stays as it was.
        FileUtils.setToken("stale");
        collect.performClick();
        // The server refuses the stale token with a message, which is shown as a toast.
        assertTrue(AppRun.await(() -> "please log in".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(collect.isChecked());
        FileUtils.setToken(token);
        collect.performClick();
        assertTrue(AppRun.await(() -> collect.isChecked() && !ShadowDialog.getLatestDialog().isShowing()));
        collect.performClick();
        // A second accepted click unchecks the box again; each state comes from the server's
        // answer.
        assertTrue(AppRun.await(() -> !collect.isChecked() && !ShadowDialog.getLatestDialog().isShowing()));

        a.findViewById(R.id.course_detail_share).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("share"));

        // The header's back answers 10, the system back 11.
        a.findViewById(R.id.backImage).performClick();
        // Only the header's back button is checked here; it sets result code 10.
        assertEquals(10, shadowOf(a).getResultCode());
    }

    @Test
    public void collectingSignedOutOpensLogin() throws Exception {
        // No token is set in this test, so the screen is opened signed out.
        CourseDetailH5Activity a = open();
        // No view changes when the lesson reply arrives signed out, so a fixed wait is used
        // instead of await.
        settle();
        ((CheckBox) a.findViewById(R.id.collect_check)).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Besides starting LoginActivity, the screen finishes itself.
        assertTrue(a.isFinishing());
    }
}
