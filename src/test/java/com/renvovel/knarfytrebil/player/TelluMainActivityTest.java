/*
 * Runs the main screen under Robolectric against the server that AppRun provides, and checks four
 * things. Bottom-navigation tabs swap fragments by hiding and showing them, and the class-live tab
 * sends a signed-out user to LoginActivity. Side-menu items start account screens, or
 * LoginActivity when there is no token. A class command on the clipboard is read and opens a
 * ClassCommandDialog. A screen restored from saved state keeps one fragment per tab. Each test
 * gets a fresh AppRun in setUp, which tearDown closes, and the signed-in state comes from
 * FileUtils.setToken with a token from a user the server has just added.
 */
package com.renvovel.knarfytrebil.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvovel.knarfytrebil.player.classlive.ClassLiveMainFragment;
import com.renvovel.knarfytrebil.player.college.CollegeMainFragment;
import com.renvovel.knarfytrebil.player.consultation.ConsultationMainFragment;
import com.renvovel.knarfytrebil.player.dialog.ClassCommandDialog;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.my.AboutActivity;
import com.renvovel.knarfytrebil.player.my.CollectActivity;
import com.renvovel.knarfytrebil.player.my.ConsultationLogActivity;
import com.renvovel.knarfytrebil.player.my.MyAccountActivity;
import com.renvovel.knarfytrebil.player.my.MyAttentActivity;
import com.renvovel.knarfytrebil.player.my.MyInfoActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The main screen: its tabs, its side menu, and the clipboard class command. */
@RunWith(RobolectricTestRunner.class)
public class TelluMainActivityTest {

    /**
     * Per-test environment: its server field seeds users and classes, and close() in tearDown ends
     * it.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Stores role choice "1" before any screen is built, so every test starts its activity
        // under the same role.
        FileUtils.setRoleChoose("1");
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * A tab counts as shown only when its fragment is added and not hidden. The fragment is found
     * by tag, which is its class's simple name. Tabs are switched by hiding rather than removing,
     * so finding a fragment proves nothing by itself.
     */
    private static boolean shown(FragmentManager fm, Class<? extends Fragment> cls) {
        Fragment f = fm.findFragmentByTag(cls.getSimpleName());
        return f != null && f.isAdded() && !f.isHidden();
    }

    @Test
    public void tabsSwitchByHideAndShowAndClassLiveAsksForALogin() throws Exception {
        // The consultation tab animates for ever: frames run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        // setup() runs create, start and resume, so the first tab is in place before any
        // assertion.
        TelluMainActivity main = Robolectric.buildActivity(TelluMainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.bottomNavigationView);
        FragmentManager fm = main.getSupportFragmentManager();

        // With no token stored yet, choosing class-live starts LoginActivity and the selection
        // stays on consultation.
        nav.setSelectedItemId(R.id.classlive);
        assertEquals(LoginActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals(R.id.consultation, nav.getSelectedItemId());

        // addUser returns the token that FileUtils then stores, so the same selection now switches
        // the tab.
        FileUtils.setToken(run.server.addUser("13800000002", "pw"));
        nav.setSelectedItemId(R.id.classlive);
        // Fragment transactions are queued; executing them makes the hidden and shown states
        // readable at once.
        fm.executePendingTransactions();
        assertTrue(shown(fm, ClassLiveMainFragment.class));
        assertFalse(shown(fm, ConsultationMainFragment.class));

        nav.setSelectedItemId(R.id.college);
        fm.executePendingTransactions();
        assertTrue(shown(fm, CollegeMainFragment.class));
        assertFalse(shown(fm, ClassLiveMainFragment.class));

        nav.setSelectedItemId(R.id.consultation);
        fm.executePendingTransactions();
        assertTrue(shown(fm, ConsultationMainFragment.class));
        assertFalse(shown(fm, CollegeMainFragment.class));
    }

    @Test
    public void sideMenuOpensTheAccountScreens() throws Exception {
        ShadowChoreographer.setPaused(true);
        TelluMainActivity main = Robolectric.buildActivity(TelluMainActivity.class).setup().get();
        // Without a token, the account item leads to LoginActivity instead of its own screen.
        main.findViewById(R.id.ll_menu_myaccount).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        FileUtils.setToken(run.server.addUser("13800000003", "pw"));
        // items and screens are parallel arrays: clicking items[i] must start screens[i], so both
        // need the same length and order.
        int[] items = {R.id.head_image_view, R.id.ll_menu_mytalk, R.id.ll_menu_myaccount, R.id.ll_menu_mycollection,
                R.id.ll_menu_attent, R.id.ll_menu_aboutus};
        Class<?>[] screens = {MyInfoActivity.class, ConsultationLogActivity.class, MyAccountActivity.class,
                CollectActivity.class, MyAttentActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop reads
            // only the start caused by its own click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void copiedClassCommandOpensTheClassBriefAndIsCleared() throws Exception {
        int tag = run.server.seedClassTag("情绪");
        int counselor = run.server.seedCounselor("王老师", "倾听", 2, true);
        // The class is seeded with the command K7Q2, the same text the copied clip carries between
        // # marks.
        run.server.seedClass(tag, counselor, "如何面对考试焦虑", "一节课", 1, "K7Q2");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "复制口令 #K7Q2# 打开"));

        // The clip is read while AboutActivity starts: right after setup the clipboard is already
        // empty. The dialog is polled for because it is not there at once.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertFalse(clipboard.hasPrimaryClip());
        assertTrue(AppRun.await(() -> about.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ClassCommandDialog && f.isAdded())));
    }

    @Test
    public void aRestoredMainScreenKeepsOneFragmentPerTabAndSwitchesFromTheTabShown() throws Exception {
        ShadowChoreographer.setPaused(true);
        FileUtils.setToken(run.server.addUser("13800000004", "pw"));
        // The first instance is signed in and left on class-live, so its saved state records that
        // tab.
        ActivityController<TelluMainActivity> first = Robolectric.buildActivity(TelluMainActivity.class).setup();
        ((BottomNavigationView) first.get().findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.classlive);
        first.get().getSupportFragmentManager().executePendingTransactions();
        // The system ends the screen and brings it back from its saved state.
        Bundle saved = new Bundle();
        // The controller follows the system's order (pause, stop, save, destroy), so the Bundle
        // holds the fragment manager's state.
        first.pause().stop().saveInstanceState(saved).destroy();
        // setup(saved) hands the Bundle to onCreate, where restored fragments meet the activity's
        // own tab setup.
        TelluMainActivity main = Robolectric.buildActivity(TelluMainActivity.class).setup(saved).get();
        FragmentManager fm = main.getSupportFragmentManager();
        fm.executePendingTransactions();
        // Exactly one consultation fragment means the restored one was reused and no second copy
        // was added.
        assertEquals(1, fm.getFragments().stream().filter(f -> f instanceof ConsultationMainFragment).count());
        assertTrue(shown(fm, ClassLiveMainFragment.class));
        assertFalse(shown(fm, ConsultationMainFragment.class));

        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.college);
        // Switching away from the restored class-live tab must hide it and must also leave
        // consultation hidden.
        fm.executePendingTransactions();
        assertTrue(shown(fm, CollegeMainFragment.class));
        assertFalse(shown(fm, ClassLiveMainFragment.class));
        assertFalse(shown(fm, ConsultationMainFragment.class));
    }
}
