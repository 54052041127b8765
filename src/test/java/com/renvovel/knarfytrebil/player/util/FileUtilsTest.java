/*
 * Checks what FileUtils keeps from a real login and what logoutClearData removes. The first test
 * answers the login request from a MockWebServer, set through HttpUtil.SERVER_PROPERTY, drives
 * LoginActivity, and reads each stored field before and after logout. The second test checks the
 * values read for unset keys and that profile fields are cleared. tearDown clears the property and
 * stops the server so later tests are not sent here.
 */
package com.renvovel.knarfytrebil.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.login.LoginActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** The login data FileUtils keeps: what a login stores, and what logout clears or keeps. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        System.clearProperty(HttpUtil.SERVER_PROPERTY);
        server.shutdown();
    }

    @Test
    public void loginStoresTheAnswerAndLogoutKeepsOnlyRoleAndLoginName() throws Exception {
        // The single answer is queued before start, so the first request gets it.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\",\"data\":{\"token\":\"tok-9\","
                + "\"unread\":\"1\",\"is_entrance\":\"1\",\"role_choose\":\"3\",\"is_org\":1,\"source\":\"web\","
                + "\"binding\":0,\"needGPS\":0}}"));
        server.start();
        // Set before LoginActivity is built, so the login request goes to this server.
        System.setProperty(HttpUtil.SERVER_PROPERTY, server.url("/").toString());
        // The role "2" set here is sent in the login form, then replaced by "3" from the answer.
        FileUtils.setRoleChoose("2");
        // The stored login name fills the form. message_id and goGuid are set so they can be
        // checked after logout.
        FileUtils.setUsername("13800000001");
        FileUtils.setShareLong("message_id", 42L);
        FileUtils.setShareInt("goGuid", 0);

        ShadowChoreographer.setPaused(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login name stored last time fills the form.
        assertEquals("13800000001", ((EditText) login.findViewById(R.id.username)).getText().toString());
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.loginButton).performClick();

        // takeRequest returns null after five seconds without a request, which makes the next line
        // fail.
        RecordedRequest sent = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/client2/v2/user/login", sent.getPath());
        String form = sent.getBody().readUtf8();
        assertTrue(form, form.contains("username=13800000001") && form.contains("verify=secret")
                && form.contains("role_choose=2"));
        // Polls for up to 250 rounds of about 40 ms each, roughly ten seconds. Idling the main
        // looper lets the posted answer handling run and store the token.
        for (int i = 0; i < 250 && FileUtils.getToken() == null; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals("tok-9", FileUtils.getToken());
        assertEquals("1", FileUtils.getUnRead());
        assertEquals("1", FileUtils.getIsEntrance());
        assertEquals("3", FileUtils.getRoleChoose());
        // is_org arrives as the number 1 and is read back as an int.
        assertEquals(1, FileUtils.getIsOrg());
        assertEquals("web", FileUtils.getShareString("source"));

        FileUtils.logoutClearData();
        assertNull(FileUtils.getToken());
        assertNull(FileUtils.getUnRead());
        assertNull(FileUtils.getIsEntrance());
        // After logout the is_org value reads 0, the same as when it was never set.
        assertEquals(0, FileUtils.getIsOrg());
        assertNull(FileUtils.getShareString("source"));
        // Kept: the role, the name for the next login, the guide flag and the chat row counter
        // (the chat database outlives a logout, so its ids must not start again).
        assertEquals("3", FileUtils.getRoleChoose());
        assertEquals("13800000001", FileUtils.getUsername());
        assertEquals(0, FileUtils.getShareInt("goGuid"));
        assertEquals(42L, FileUtils.getShareLong("message_id"));
    }

    @Test
    public void profileFieldsGoAtLogoutAndUnsetValuesReadAsAbsent() {
        // SplashActivity reads a missing "goGuid" (-1, not 0) as "guide not seen yet".
        assertEquals(-1, FileUtils.getShareInt("goGuid"));
        assertEquals(-1L, FileUtils.getShareLong("message_id"));
        assertNull(FileUtils.getToken());
        assertEquals(0, FileUtils.getIsOrg());

        FileUtils.setNickname("Ann");
        FileUtils.setMobile("13800000002");
        FileUtils.setHeadUrl("http://img/a.png");
        FileUtils.logoutClearData();
        assertNull(FileUtils.getShareString("nickname"));
        assertNull(FileUtils.getMobile());
        assertNull(FileUtils.getHeadUrl());

        // ModifyPasswordActivity signs out by storing null.
        FileUtils.setToken("t");
        // Storing null makes the token read back as null, the same as a fresh install.
        FileUtils.setToken(null);
        assertNull(FileUtils.getToken());
    }
}
