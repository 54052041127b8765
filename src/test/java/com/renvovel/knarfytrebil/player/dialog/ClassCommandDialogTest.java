/*
 * Puts a class command on the system clipboard, written in the app's share format, then opens
 * ordinary screens. It checks that a ClassCommandDialog appears showing the seeded class's title,
 * the counsellor's name and the action label. The helpers build the clipboard text, wait for the
 * dialog to be added with a view, and read its labels. For the class the tests call live, the
 * action button leads into the class room; for another class it leads to ClassDetailActivity,
 * going through the login screen first when signed out. Recreation, a screen that was stopped, the
 * app's own copied text and an unknown class each leave no dialog. The server, role and user are
 * set up fresh for each test.
 */
package com.renvovel.knarfytrebil.player.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.classlive.ClassDetailActivity;
import com.renvovel.knarfytrebil.player.classlive.ClassIMActivity;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.my.AboutActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A class command pasted from elsewhere opens the class's brief, and from there the class. */
@RunWith(RobolectricTestRunner.class)
public class ClassCommandDialogTest {

    private AppRun run;
    private int lin;
    private int tag;
    private ClipboardManager clipboard;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Commands are read for the user role ("1") only.
        FileUtils.setRoleChoose("1");
        FileUtils.setToken(run.server.addUser("13800000041", "pw"));
        lin = run.server.seedCounselor("Lin", "Listens", 2, true);
        tag = run.server.seedClassTag("Growth");
        // Robolectric's clipboard for this test's application. The tests write commands to it and
        // then check whether the screen took them off.
        clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** The text a friend's share copied, as pasted into another app and copied back. */
    private void paste(String title, int courseId) {
        // Labelled "text" rather than with the share label, so the clip reads as coming from
        // another app (compare the last test). The share string is filled with the title first and
        // the id second, as text.
        clipboard.setPrimaryClip(ClipData.newPlainText("text",
                String.format(RuntimeEnvironment.getApplication().getString(R.string.shrare_command), title, String.valueOf(courseId))));
    }

    private static ClassCommandDialog brief(FragmentActivity host) throws InterruptedException {
        // A one-slot array, because the lambda can only write through an effectively final
        // reference.
        ClassCommandDialog[] found = {null};
        // The filter also requires a view, because text() reads labels through getView(). The
        // result of AppRun.await is not checked here, so if no brief appears in time this method
        // returns null.
        AppRun.await(() -> host.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ClassCommandDialog && f.isAdded() && f.getView() != null)
                .peek(f -> found[0] = (ClassCommandDialog) f).count() > 0);
        return found[0];
    }

    private static String text(ClassCommandDialog d, int id) {
        return ((TextView) d.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void aLiveClassBriefTakesTheUserIntoItsRoom() throws Exception {
        int course = run.server.seedClass(tag, lin, "Sleep well", "", 1, null);
        paste("Sleep well", course);
        AboutActivity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ClassCommandDialog d = brief(host);
        // Showing the brief takes the command off the clipboard. The title and name come from the
        // seeded class and the seeded counsellor.
        assertFalse(clipboard.hasPrimaryClip());
        assertEquals("Sleep well", text(d, R.id.title));
        assertEquals("Lin", text(d, R.id.name));
        assertEquals("立即上课", text(d, R.id.showDetail));

        d.getView().findViewById(R.id.showDetail).performClick();
        // The room is started from the host activity, so it is read from the host's shadow and not
        // the application's.
        Intent room = shadowOf(host).getNextStartedActivity();
        assertEquals(ClassIMActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(course, room.getIntExtra("courseId", 0));
        assertEquals("Sleep well", room.getStringExtra("title"));
        // Flushes the pending removal, so isAdded reports that the brief dismissed itself after
        // starting the room.
        host.getSupportFragmentManager().executePendingTransactions();
        assertFalse(d.isAdded());
    }

    @Test
    public void anotherClassOpensItsDetailReplacingTheSameDetailAndAsksForALoginFirst() throws Exception {
        int course = run.server.seedClass(tag, lin, "Eat well", "", 0, null);
        paste("Eat well", course);
        // The host is a detail screen for the very class the command points to.
        ClassDetailActivity again = Robolectric.buildActivity(ClassDetailActivity.class,
                new Intent().putExtra("courseId", course)).setup().get();
        ClassCommandDialog d = brief(again);
        assertEquals("查看详情", text(d, R.id.showDetail));

        // Signed out, the login screen opens and the brief stays.
        String token = FileUtils.getToken();
        FileUtils.setToken("");
        d.getView().findViewById(R.id.showDetail).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(d.isAdded());

        // With the token back, the same button now opens the detail screen.
        FileUtils.setToken(token);
        d.getView().findViewById(R.id.showDetail).performClick();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(ClassDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(course, next.getIntExtra("courseId", 0));
        // The host detail screen finishes, so the new detail takes its place instead of stacking
        // on top of it.
        assertTrue(again.isFinishing());
    }

    @Test
    public void aBriefShowingWhenTheScreenTurnsClosesWithoutACrash() throws Exception {
        int course = run.server.seedClass(tag, lin, "Sleep well", "", 1, null);
        paste("Sleep well", course);
        ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup();
        assertNotNull(brief(c.get()));
        // recreate() tears the activity down and rebuilds it as a configuration change would; a
        // brief that was showing must not come back in the new instance.
        c.recreate();
        FragmentActivity turned = c.get();
        // Runs pending transactions, so any fragment restored by the recreation would already be
        // attached when the check runs.
        turned.getSupportFragmentManager().executePendingTransactions();
        assertFalse(turned.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ClassCommandDialog));
    }

    @Test
    public void aBriefThatComesBackAfterTheScreenWasLeftIsNotShown() throws Exception {
        int course = run.server.seedClass(tag, lin, "Sleep well", "", 1, null);
        paste("Sleep well", course);
        // Started and then stopped straight away. The loop gives any late result about 500 ms to
        // arrive (10 × 50 ms), running queued main-looper tasks after each sleep.
        ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).create().start().stop();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(c.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ClassCommandDialog));
    }

    @Test
    public void theAppsOwnCopyAndUnknownCommandsOpenNothing() throws Exception {
        int course = run.server.seedClass(tag, lin, "Eat well", "", 0, null);
        // What ShareCommandDialog copied carries the app's label: the app itself leaves it.
        clipboard.setPrimaryClip(ClipData.newPlainText(RuntimeEnvironment.getApplication().getString(R.string.shrare_command_label),
                "#" + course + "#"));
        AboutActivity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // AppRun.await returns false when its condition never holds in time, so assertFalse checks
        // for absence over the whole wait.
        assertFalse(AppRun.await(() -> host.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ClassCommandDialog)));
        assertTrue(clipboard.hasPrimaryClip());

        // An unknown class in the external format: the clip is still taken off the clipboard, yet
        // no brief is shown.
        paste("Gone", 999999);
        AboutActivity other = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertFalse(clipboard.hasPrimaryClip());
        assertFalse(AppRun.await(() -> other.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ClassCommandDialog)));
    }
}
