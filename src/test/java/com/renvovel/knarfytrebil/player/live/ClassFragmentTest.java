/*
 * Checks ClassFragment, the live class list, in a bare FragmentActivity host that implements the
 * callback interface the fragment asks of its activity, against lives seeded on the AppRun server.
 * The static helpers here open the host with either list and wait on asynchronous loads. They also
 * count and bind adapter rows without drawing them, and use reflection on PullToRefreshBase to
 * start a refresh or read its mode. AttentionFragmentTest reuses these helpers. The tests cover
 * ten-row paging, a refused request, reminder button states, playback of live and past classes,
 * and guests being asked to log in.
 */
package com.renvovel.knarfytrebil.player.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.classlive.RequestPlayActivity;
import com.renvovel.knarfytrebil.player.college.NewCollegeMainFragment;
import com.renvovel.knarfytrebil.player.module.LiveDetailInfo;
import com.renvovel.knarfytrebil.player.module.LiveInfo;
import com.renvovel.knarfytrebil.player.module.UserInfo;
import com.renvovel.knarfytrebil.player.module.colleage.ScreeningConditions;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import standin.ClassSeeds;

/** The live class list (live.ClassFragment), shown in a plain host as the college screens would. */
@RunWith(RobolectricTestRunner.class)
public class ClassFragmentTest {

    private static final String PHONE = "13800000061";
    private AppRun run;
    private ActivityController<Host> controller;
    private int teacher;

    /** A plain host with the callback the list asks of its activity. */
    public static class Host extends FragmentActivity implements NewCollegeMainFragment.NewCollegeCallBack {
        /**
         * Counts showLoginDialog calls, the only callback the tests observe.
         */
        int loginAsked;
        /**
         * The fragment under test; the helpers reach every view through its root view.
         */
        Fragment list;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that the fragment's views inflate with
            // AppTheme attributes.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            // "attention" selects AttentionFragment; any other value, or a missing extra, selects
            // ClassFragment.
            list = "attention".equals(getIntent().getStringExtra("list")) ? new AttentionFragment() : new ClassFragment();
            // commitNow adds the fragment synchronously, so its view exists by the time setup
            // returns.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        }

        /**
         * The host offers no filter and sort type 0, and the other callbacks do nothing.
         */
        @Override public ScreeningConditions getFilter() { return null; }
        @Override public void setFilter(ScreeningConditions f) { }
        @Override public String getHeadImageUrl() { return ""; }
        @Override public void naVigationIsShow(boolean show) { }
        @Override public void showUpdateDialog(int versionCode, String versionName, String downUrl, int flag) { }
        @Override public void showLoginDialog() { loginAsked++; }
        @Override public void menuToggle() { }
        @Override public void zhezhao() { }
        @Override public void cancelZhezhao() { }
        @Override public void setLiveSortType(int id) { }
        @Override public int getLiveSortType() { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        run = new AppRun();
        teacher = run.server.seedCounselor("Lin", "calm", 10, true);
    }

    @After
    public void tearDown() throws Exception {
        // controller is still null if a test failed before opening the host, hence the check.
        if (controller != null) controller.pause().stop().destroy();
        FileUtils.setToken("");
        run.close();
    }

    static long now() {
        // Epoch seconds, the unit the seeds take for start times and the unit of the 86400-second
        // day offsets the tests use.
        return System.currentTimeMillis() / 1000;
    }

    // ---- shared with AttentionFragmentTest ----

    static ActivityController<Host> open(String which) {
        // setup takes the host through create, start and resume. One second of main looper time
        // then lets the work posted during startup run before the caller looks.
        ActivityController<Host> c = Robolectric.buildActivity(Host.class, new Intent().putExtra("list", which)).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return c;
    }

    static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Returns whether the condition came true within AppRun's wait.
        return AppRun.await(condition);
    }

    static PullToRefreshListView list(Host h) {
        return h.list.getView().findViewById(R.id.listView);
    }

    static int rows(Host h) {
        ListView lv = list(h).getRefreshableView();
        // The adapter count includes any header and footer views the list adds, so both are
        // subtracted to leave data rows. A list with no adapter yet counts as 0 rows.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** A row's view as the list draws it (index 0 is the first live). */
    static View row(Host h, int index) {
        ListView lv = list(h).getRefreshableView();
        // Binds the row straight from the adapter, offset past the headers, so no layout or
        // scrolling is needed. The tests call this again after each change instead of keeping an
        // earlier view.
        return lv.getAdapter().getView(index + lv.getHeaderViewsCount(), null, lv);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Ends a pull gesture as the user's release does (1 down, -1 up). */
    static void pull(Host h, int side) throws Exception {
        // The private refresh entry point is reached by reflection, so renaming it or changing its
        // int parameter breaks every pull in these tests.
        Method m = PullToRefreshBase.class.getDeclaredMethod("startRefreshing", int.class);
        m.setAccessible(true);
        m.invoke(list(h), side);
    }

    static PullToRefreshBase.Mode mode(Host h) throws Exception {
        // BOTH means pull-up paging is offered; PULL_FROM_START means only the reload is.
        Field f = PullToRefreshBase.class.getDeclaredField("mode");
        f.setAccessible(true);
        return (PullToRefreshBase.Mode) f.get(list(h));
    }

    /** The next activity the list started, waiting for it. */
    static Intent started() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The lambda stores its result in a one-element array because it cannot assign a local.
        // getNextStartedActivity removes what it returns, so the intent must be kept from the
        // first non-null read. If the wait runs out, null is returned.
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    // ---- the class list ----

    @Test
    public void pagesTenAtATimeAndPullDownStartsOver() throws Exception {
        FileUtils.setToken(run.server.addUser(PHONE, "pw"));
        controller = open("class");
        Host h = controller.get();
        // Nothing on yet: the empty view, and no pull-up.
        View empty = h.list.getView().findViewById(R.id.ll_no_data);
        // With nothing seeded, the first load is empty, so the empty view shows and pull-up stays
        // off.
        assertTrue(await(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, mode(h));

        // Twelve lives, each an hour long, start 19 days ago down to 8 days ago, so "Live 12" is
        // the newest.
        for (int i = 1; i <= 12; i++) ClassSeeds.seedLive(run.server, teacher, "Live " + i, "2", now() - 86400 * (20 - i), 3600);
        pull(h, 1);
        // The first page holds 10 rows, and with a full page back, pull-up is turned on.
        assertTrue(await(() -> rows(h) == 10));
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Live 12", text(row(h, 0), R.id.item_title));
        assertEquals(PullToRefreshBase.Mode.BOTH, mode(h));

        pull(h, -1);
        // The second page adds the two oldest, giving 12 rows that end with "Live 1". A short page
        // turns pull-up off again.
        assertTrue(await(() -> rows(h) == 12));
        assertEquals("Live 1", text(row(h, 11), R.id.item_title));
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, mode(h));

        // Pull-down loads page 1 again in place of the list.
        ClassSeeds.seedLive(run.server, teacher, "Live 13", "1", now() + 86400, 0);
        pull(h, 1);
        // "Live 13", a day ahead, is now the newest. Pull-down replaces the 12 rows with a fresh
        // first page of 10 led by it instead of appending.
        assertTrue(await(() -> rows(h) == 10 && "Live 13".equals(text(row(h, 0), R.id.item_title))));
        assertEquals(PullToRefreshBase.Mode.BOTH, mode(h));
    }

    @Test
    public void aRefusedListShowsTheServersWordAndTheEmptyView() throws Exception {
        // A token the server does not know makes it refuse the list, and the fragment shows the
        // server's message as a toast.
        FileUtils.setToken("stale-token");
        ClassSeeds.seedLive(run.server, teacher, "On air", "0", now() - 600, 0);
        controller = open("class");
        Host h = controller.get();
        View empty = h.list.getView().findViewById(R.id.ll_no_data);
        assertTrue(await(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals("please log in", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(h));
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, mode(h));
    }

    @Test
    public void aReminderIsSetForALiveToComeButNotInItsLastTenMinutes() throws Exception {
        FileUtils.setToken(run.server.addUser(PHONE, "pw"));
        ClassSeeds.seedLive(run.server, teacher, "Tomorrow", "1", now() + 86400, 0);
        // Five minutes ahead falls inside the final ten minutes before the start, so this live
        // gets a disabled button; the one a day ahead gets the enabled one.
        ClassSeeds.seedLive(run.server, teacher, "Soon", "1", now() + 300, 0);
        controller = open("class");
        Host h = controller.get();
        assertTrue(await(() -> rows(h) == 2));

        // Newest first: "Tomorrow", then "Soon".
        Button soon = row(h, 1).findViewById(R.id.remind_button);
        assertEquals("即将开始", soon.getText().toString());
        assertFalse(soon.isEnabled());
        Button remind = row(h, 0).findViewById(R.id.remind_button);
        assertEquals("提醒", remind.getText().toString());
        assertTrue(remind.isEnabled());
        // A live that has not started has no play button.
        assertEquals(View.GONE, row(h, 0).findViewById(R.id.vedio_play_button).getVisibility());

        remind.performClick();
        assertTrue(await(() -> "已设置提醒".equals(text(row(h, 0), R.id.remind_button))));
        // Once the reminder is set, the button stays disabled.
        assertFalse(row(h, 0).findViewById(R.id.remind_button).isEnabled());
        // The server keeps it: a reload shows it set.
        pull(h, 1);
        assertTrue(await(() -> !list(h).isRefreshing()));
        assertEquals("已设置提醒", text(row(h, 0), R.id.remind_button));
    }

    @Test
    public void playOpensTheRoomOnAirAndTheRecordingOfAPastLive() throws Exception {
        FileUtils.setToken(run.server.addUser(PHONE, "pw"));
        int onAir = ClassSeeds.seedLive(run.server, teacher, "On air", "0", now() - 600, 0);
        // 5400 seconds is 90 minutes, which row 1 shows as hours and minutes in class_time.
        int past = ClassSeeds.seedLive(run.server, teacher, "Past", "2", now() - 86400, 5400);
        controller = open("class");
        Host h = controller.get();
        assertTrue(await(() -> rows(h) == 2));
        assertEquals("正在上课", text(row(h, 0), R.id.watch_time));
        assertEquals(View.GONE, row(h, 0).findViewById(R.id.remind_button).getVisibility());
        assertEquals("1小时30分", text(row(h, 1), R.id.class_time));
        assertEquals(View.VISIBLE, row(h, 1).findViewById(R.id.ll_class_time).getVisibility());

        row(h, 0).findViewById(R.id.vedio_play_button).performClick();
        Intent room = started();
        assertEquals(MyPlayActivity.class.getName(), room.getComponent().getClassName());
        LiveDetailInfo detail = (LiveDetailInfo) room.getSerializableExtra("liveDetailInfo");
        // The on-air room receives a LiveDetailInfo whose RTMP address ends with the live's own
        // id, along with the LiveInfo and the logged-in UserInfo.
        assertTrue(detail.getRtmp().endsWith("/live/" + onAir));
        assertEquals("On air", ((LiveInfo) room.getSerializableExtra("liveinfo")).getTitle());
        assertTrue(((UserInfo) room.getSerializableExtra("userinfo")).getUsername().startsWith("u"));

        row(h, 1).findViewById(R.id.vedio_play_button).performClick();
        // A past live opens RequestPlayActivity instead, with a recording URL ending in
        // "/lives/<id>.mp4" and the counsellor's name.
        Intent replay = started();
        assertEquals(RequestPlayActivity.class.getName(), replay.getComponent().getClassName());
        assertTrue(replay.getStringExtra("select_video_url").endsWith("/lives/" + past + ".mp4"));
        assertEquals("Lin", replay.getStringExtra("anchor_name"));
    }

    @Test
    public void aGuestSeesTheListButPlayAndRemindAskForLogin() throws Exception {
        // No token is set, so the user is a guest, yet the list still loads.
        ClassSeeds.seedLive(run.server, teacher, "On air", "0", now() - 600, 0);
        ClassSeeds.seedLive(run.server, teacher, "Tomorrow", "1", now() + 86400, 0);
        controller = open("class");
        Host h = controller.get();
        assertTrue(await(() -> rows(h) == 2));

        row(h, 0).findViewById(R.id.vedio_play_button).performClick();
        row(h, 1).findViewById(R.id.remind_button).performClick();
        // Each click asks the host to show login once: 2 clicks give 2 calls.
        assertEquals(2, h.loginAsked);
        // 200 ms of looper time lets any posted start run before the check that nothing started.
        // The remind label stays as it was.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("提醒", text(row(h, 1), R.id.remind_button));
    }
}
