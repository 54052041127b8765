/*
 * Runs OrganizationActivity under Robolectric against the local test server that AppRun provides,
 * checking where the user-name label leads. The label's text depends on whether FileUtils holds a
 * token: with no token it is a fixed guest text and a tap starts LoginActivity, and with a token
 * it changes once the server's reply arrives and a tap starts MyInfoActivity. The second test
 * keeps a home screen open while LoginActivity signs in, then checks that the home label updates
 * and that a token is stored. Each test gets its own AppRun, so server users and state don't carry
 * over.
 */
package com.renvovel.knarfytrebil.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.my.MyInfoActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** The organisation home: the signed-in user's name opens the profile, otherwise the login. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationActivityTest {

    /**
     * Created fresh before each test and closed after it, so users seeded in one test are not seen
     * by the next.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // The face animation loops for ever: frames run only as the clock is moved.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * Polls up to 100 times. Each round moves the main looper on by 100 ms of simulated time and
     * then sleeps 20 ms of real time so that background server calls can finish. That gives about
     * 10 s of simulated time and at least 2 s of real time before it returns false. The caller
     * asserts the result, so a timeout fails the test rather than throwing here.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void nameOpensProfileOrLogin() throws Exception {
        String token = run.server.addUser("13800000001", "abc12345");
        // No token has been set yet in this test, so the screen is built in its signed-out state
        // and the label shows the guest text at once, without waiting.
        OrganizationActivity guest = Robolectric.buildActivity(OrganizationActivity.class).setup().get();
        assertEquals("未登录", ((TextView) guest.findViewById(R.id.tv_user_name)).getText().toString());
        guest.findViewById(R.id.tv_user_name).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        // The token must be stored before the second screen is built, because the screen decides
        // at setup whether to ask the server for the user.
        FileUtils.setToken(token);
        OrganizationActivity home = Robolectric.buildActivity(OrganizationActivity.class).setup().get();
        TextView name = home.findViewById(R.id.tv_user_name);
        // The label only changes after the server answers, so this waits instead of reading it
        // once.
        assertTrue(await(() -> "编辑昵称".equals(name.getText().toString())));
        home.findViewById(R.id.tv_user_name).performClick();
        assertEquals(MyInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signingInFromTheHomeKeepsTheNewSignIn() throws Exception {
        run.server.addUser("13800000001", "abc12345");
        // Seeds the organisation on the test server with the same number as the account that signs
        // in below.
        run.server.setOrganisation("13800000001");
        // The home screen is built before the sign-in happens, so it has to react to a sign-in
        // made elsewhere while it is already showing.
        OrganizationActivity home = Robolectric.buildActivity(OrganizationActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("13800000001");
        ((EditText) login.findViewById(R.id.password)).setText("abc12345");
        login.findViewById(R.id.loginButton).performClick();
        TextView name = home.findViewById(R.id.tv_user_name);
        assertTrue(await(() -> "编辑昵称".equals(name.getText().toString())));
        // Checks that the sign-in left a non-empty token in FileUtils, not just an updated label.
        assertFalse(TextUtils.isEmpty(FileUtils.getToken()));
    }
}
