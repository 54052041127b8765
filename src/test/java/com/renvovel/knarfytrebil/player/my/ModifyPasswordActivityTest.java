/*
 * Builds ModifyPasswordActivity for a user whose token and entrance flag are stored, fills the
 * three password fields and presses the submit view. A valid change must clear both stored values,
 * finish with result code 2 and start LoginActivity with logout set. After that, logging in with
 * the new password stores a token again. The device checks run in a fixed order: current format,
 * new format, confirm format, then mismatch, each with its own toast. Only input that passes all
 * four reaches the server, and a refusal there leaves the login intact.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Changing the login password signs the user out to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordActivityTest {

    private static final String PHONE = "13800000001";
    private AppRun run;
    private ModifyPasswordActivity screen;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser(PHONE, "old_pass1"));
        // Set to a known value so the test can see the change clear it.
        FileUtils.setIsEntrance("1");
        // Built in setUp, so each test submits on this one screen.
        screen = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private void submit(String current, String fresh, String confirm) {
        ((EditText) screen.findViewById(R.id.currentPasswordText)).setText(current);
        ((EditText) screen.findViewById(R.id.newPasswordText)).setText(fresh);
        ((EditText) screen.findViewById(R.id.confirmPasswordText)).setText(confirm);
        screen.findViewById(R.id.registerText).performClick();
    }

    @Test
    public void changedPasswordClearsTheLoginAndReturnsToLogin() throws Exception {
        submit("old_pass1", "new_pass1", "new_pass1");
        // The login screen opens only after the server accepts the change, so nextStarted waits
        // for it.
        Intent next = AppRun.nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("logout", false));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertNull(FileUtils.getToken());
        assertNull(FileUtils.getIsEntrance());
        assertEquals(2, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // The new password is the one the login screen now accepts.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(PHONE);
        ((EditText) login.findViewById(R.id.password)).setText("new_pass1");
        login.findViewById(R.id.loginButton).performClick();
        // A non-null token after the login click shows that the server took the new password.
        assertTrue(AppRun.await(() -> FileUtils.getToken() != null));
    }

    @Test
    public void malformedOrWrongPasswordsAreRefusedInOrder() throws Exception {
        // Each case breaks exactly one rule while meeting all the rules checked before it, so its
        // toast names that rule.
        submit("old1", "new_pass1", "new_pass1");
        assertEquals("当前密码格式不正确", ShadowToast.getTextOfLatestToast());
        submit("old_pass1", "new-pass1", "new-pass1");
        assertEquals("新密码格式不正确", ShadowToast.getTextOfLatestToast());
        // The confirm value is refused for its format before it is ever compared with the new
        // password.
        submit("old_pass1", "new_pass1", "new_pass1_new_pass1");
        assertEquals("确认密码格式不正确", ShadowToast.getTextOfLatestToast());
        submit("old_pass1", "new_pass1", "new_pass2");
        assertEquals("确认密码与新密码不一致", ShadowToast.getTextOfLatestToast());
        // Four toasts for four submits, because each refusal shows one toast and stops there.
        assertEquals(4, ShadowToast.shownToastCount());
        // Well formed but wrong, this password passes the device checks and is refused by the
        // server.
        submit("old_pass9", "new_pass1", "new_pass1");
        assertTrue(AppRun.await(() -> "the current password is wrong".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(FileUtils.getToken() != null);
        // No screen was started, so the user stays signed in on this screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
