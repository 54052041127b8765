/*
 * Checks LoginActivity's input gating, its server-backed password login and where it sends the
 * user afterwards: the main screen, the organisation home, or the pay screen for a one-key-call
 * user with an unpaid order. It also sets a password through InputPasswordActivity after an sms
 * login and shows the next password login accepts it. Server state is seeded through run.server
 * before a screen is built. Outcomes are read from toasts, from FileUtils preferences and from the
 * intents the screens start.
 */
package com.renvovel.knarfytrebil.player.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.OrganizationActivity;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.consultation.CallingPayActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Password login on LoginActivity, and setting a password after an sms login (InputPasswordActivity). */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {

    private static final String PHONE = "13800000001";
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * Gives the class name of the next started activity, or null when nextStarted returns none.
     */
    private static String started() throws InterruptedException {
        Intent i = AppRun.nextStarted();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Types both fields and taps the login button as a user would (only when it is enabled). */
    private static void login(LoginActivity screen, String phone, String password) {
        ((EditText) screen.findViewById(R.id.username)).setText(phone);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        Button button = screen.findViewById(R.id.loginButton);
        // performClick fires the listener even on a disabled view, so the enabled check is what
        // keeps these tests honest about the gating.
        assertTrue("login button enabled", button.isEnabled());
        button.performClick();
    }

    @Test
    public void emptyShortOrOverlongInputKeepsLoginRefused() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = screen.findViewById(R.id.username);
        EditText password = screen.findViewById(R.id.password);
        View button = screen.findViewById(R.id.loginButton);
        // The button starts disabled and stays so until both fields pass their checks.
        assertFalse("empty", button.isEnabled());
        phone.setText(PHONE);
        assertFalse("no password", button.isEnabled());
        // The password must be 5 to 32 characters: 1234 (4) keeps the button off, 12345 turns it
        // on, and the 33 characters below turn it off again.
        password.setText("1234");
        assertFalse("password of 4", button.isEnabled());
        password.setText("12345");
        assertTrue(button.isEnabled());
        // The phone is trimmed before its length is judged: " 1380 " counts as 4 characters and
        // disables the button.
        phone.setText(" 1380 ");
        assertFalse("phone of 4 after trimming", button.isEnabled());
        phone.setText(PHONE);
        password.setText("123456789012345678901234567890123");
        assertFalse("password over 32", button.isEnabled());
        password.setText("");
        phone.setText("");
        // With both fields empty the phone clear icon is INVISIBLE, not GONE, so it still takes
        // its space in the layout.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.usernameClear).getVisibility());
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        run.server.addUser(PHONE, "abc12345");
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(screen, PHONE, "abc99999");
        // The toast carries the server's error text; no token is stored and no screen is started.
        assertTrue(AppRun.await(() -> "wrong phone number or password".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(FileUtils.getToken());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void rightPasswordStoresTheLoginAndOpensTheMainScreen() throws Exception {
        String token = run.server.addUser(PHONE, "abc12345");
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The padded password still logs in, so the spaces around it are trimmed before it is
        // sent.
        login(screen, PHONE, " abc12345 ");
        Intent main = AppRun.nextStarted();
        assertEquals(TelluMainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is a single task, so opening it clears the login screens under it.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                screen.getPackageManager().getActivityInfo(main.getComponent(), 0).launchMode);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(token, FileUtils.getToken());
        assertEquals(PHONE, FileUtils.getUsername());
        // A successful login also stores an unread count of "0", source "1" and isOrg 0 for a user
        // who is not an organisation.
        assertEquals("0", FileUtils.getUnRead());
        assertEquals("1", FileUtils.getShareString("source"));
        assertEquals(0, FileUtils.getIsOrg());
        // The next visit offers the stored phone number.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The stored phone is filled into the username field when the login screen opens again.
        assertEquals(PHONE, ((EditText) again.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void organisationUserGoesToTheOrganisationHome() throws Exception {
        run.server.addUser(PHONE, "abc12345");
        // Marking the phone as an organisation makes login store isOrg 1 and start
        // OrganizationActivity with NEW_TASK and CLEAR_TASK, which replaces the task.
        run.server.setOrganisation(PHONE);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(screen, PHONE, "abc12345");
        Intent next = AppRun.nextStarted();
        assertEquals(OrganizationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals(1, FileUtils.getIsOrg());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void oneKeyCallUserWithAnUnpaidCallIsSentToPay() throws Exception {
        run.server.addUser(PHONE, "abc12345");
        int counselor = run.server.seedCounselor("Lin", "Listens well", 3, true);
        // seedCounselor returns the counselor's id and seedOrder the order's id; the pay intent
        // must carry that order id and the counselor's name.
        String order = run.server.seedOrder(PHONE, counselor, 125, 0);
        // onekeyCall true adds the check for unpaid orders after a successful login.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("onekeyCall", true);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login(screen, PHONE, "abc12345");
        // The main screen opens at once and the pay screen over it when the order check answers.
        Map<String, Intent> seen = new HashMap<>();
        // The main screen starts at once and the pay screen only when the order check answers, so
        // every started intent is drained into seen until the pay screen has appeared.
        assertTrue(AppRun.await(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                seen.put(i.getComponent().getClassName(), i);
            }
            return seen.containsKey(CallingPayActivity.class.getName());
        }));
        assertTrue(seen.containsKey(TelluMainActivity.class.getName()));
        Intent pay = seen.get(CallingPayActivity.class.getName());
        assertEquals(order, pay.getStringExtra("orderId"));
        assertEquals("Lin", pay.getStringExtra("consultantname"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void passwordSetAfterSmsLoginIsTheNextLoginsPassword() throws Exception {
        // An empty password gives a user like one created by sms login, and its token lets
        // InputPasswordActivity set a password for that user.
        FileUtils.setToken(run.server.addUser(PHONE, ""));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputPasswordActivity.class).putExtra("register", 1);
        InputPasswordActivity screen = Robolectric.buildActivity(InputPasswordActivity.class, intent).setup().get();
        EditText password = screen.findViewById(R.id.password);
        EditText again = screen.findViewById(R.id.passwordAgain);
        View button = screen.findViewById(R.id.loginButton);
        password.setText("abc1234");
        again.setText("abc1234");
        // Seven characters keep the button off even when both fields match.
        assertFalse("7 characters", button.isEnabled());
        password.setText("abc12345");
        again.setText("abc12346");
        // Eight characters that differ between the fields also keep it off; eight matching ones
        // turn it on.
        assertFalse("different", button.isEnabled());
        again.setText("abc12345");
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals(TelluMainActivity.class.getName(), started());
        assertTrue(screen.isFinishing());

        // Clearing the token forces a real login, which then succeeds with the password set above.
        FileUtils.setToken(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(login, PHONE, "abc12345");
        assertEquals(TelluMainActivity.class.getName(), started());
    }
}
