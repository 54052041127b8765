/*
 * Drives the start screens in order as a user would: splash with its privacy notice, role choice,
 * the paged guide, then the main screen. Each screen is built by hand from the intent the previous
 * one started, because Robolectric never launches the next activity itself. Stored preferences in
 * FileUtils carry state from one screen to the next and from one start to the next. A second
 * splash run therefore shows whether the first run's choices stick. The last two tests seed a
 * token, either one the test server issued or one it never saw, and check where the splash sends
 * the user.
 */
package com.renvovel.knarfytrebil.player.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.OrganizationActivity;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.websocket.MessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app's start: privacy notice, permissions, role choice, guide, and the token check. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * Test harness with its own server, closed after each test so no state leaks into the next
     * one.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Grants the start permissions up front, so the flow under test begins with them already
        // held.
        AppRun.grantStartPermissions();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private static String startedClass(Intent intent) {
        // Maps a missing start to null so assertions can compare it directly instead of failing on
        // getComponent.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstStartGoesThroughPrivacyRoleAndGuideOnce() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.fl_privacy_notice).getVisibility());
        splash.findViewById(R.id.btn_confirm).performClick();
        assertTrue(FileUtils.getShareBoolean("PRIVACY_NOTICE"));
        assertEquals(RoleChooseActivity.class.getName(), startedClass(AppRun.nextStarted()));

        RoleChooseActivity role = Robolectric.buildActivity(RoleChooseActivity.class).setup().get();
        role.findViewById(R.id.sureButton).performClick();
        // With no role chosen, the confirm button starts nothing; only a chosen role lets the flow
        // go on.
        assertNull("no role picked yet", shadowOf(role).getNextStartedActivity());
        role.findViewById(R.id.imageButtonStudent).performClick();
        role.findViewById(R.id.sureButton).performClick();
        // Tapping the student button stores the role as "2".
        assertEquals("2", FileUtils.getRoleChoose());
        assertEquals(PageGuideActivity.class.getName(), startedClass(shadowOf(role).getNextStartedActivity()));

        PageGuideActivity guide = Robolectric.buildActivity(PageGuideActivity.class).setup().get();
        ((ViewPager) guide.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        // Runs pending main-thread work so the switch to the third page (index 2) has settled
        // before its button is clicked.
        ShadowLooper.idleMainLooper();
        guide.findViewById(R.id.mStartPageGuideThirdPageBtn).performClick();
        assertEquals(TelluMainActivity.class.getName(), startedClass(shadowOf(guide).getNextStartedActivity()));

        // The next start skips the notice, the role choice and the guide.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The notice was accepted on the first run, so this splash finds the stored flag and keeps
        // the notice hidden.
        assertEquals(View.GONE, again.findViewById(R.id.fl_privacy_notice).getVisibility());
        assertEquals(TelluMainActivity.class.getName(), startedClass(AppRun.nextStarted()));
    }

    @Test
    public void decliningThePrivacyNoticeLeavesTheApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_exit).performClick();
        assertTrue(shadowOf(splash).isTaskMovedToBack());
        assertFalse(FileUtils.getShareBoolean("PRIVACY_NOTICE"));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void storedTokenIsCheckedBeforeTheMainScreen() throws Exception {
        // Skips the notice so the splash goes straight to checking the token.
        FileUtils.setShareBoolean("PRIVACY_NOTICE", true);
        FileUtils.setToken(run.server.addUser("13800000001", "pw"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(TelluMainActivity.class.getName(), startedClass(AppRun.nextStarted()));
        // The message service is started from the application, not the activity, so it is read
        // from the application's shadow.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MessageService.class.getName(), startedClass(service));
        assertTrue(FileUtils.getToken() != null);

        // An organisation user is sent to the organisation home instead.
        FileUtils.setIsOrg(1);
        // Same token, but with the organisation flag set to 1 the splash picks the organisation
        // home.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(OrganizationActivity.class.getName(), startedClass(AppRun.nextStarted()));
    }

    @Test
    public void tokenTheServerNoLongerKnowsClearsTheLogin() throws Exception {
        FileUtils.setShareBoolean("PRIVACY_NOTICE", true);
        // The server never issued this token, so the splash still opens the main screen but clears
        // the token and the unread count "3".
        FileUtils.setToken("forgotten-token");
        FileUtils.setUnRead("3");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(TelluMainActivity.class.getName(), startedClass(AppRun.nextStarted()));
        assertNull(FileUtils.getToken());
        assertNull(FileUtils.getUnRead());
    }
}
