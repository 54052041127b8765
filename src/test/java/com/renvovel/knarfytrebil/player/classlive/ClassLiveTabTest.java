/*
 * Covers the class-live tab of the main screen. A TabLayout shows a fixed first tab and then one
 * tab per seeded tag. Each ViewPager page is a ClassroomListFragment that loads ten classes at a
 * time, continuing from the last one shown. Tapping a live class opens ClassIMActivity, and any
 * other class opens ClassDetailActivity. Reminders, broadcast updates and the login redirect
 * without a token are also checked. Every test seeds the AppRun server; openTab then signs a fresh
 * user in and selects class-live. Lists are laid out by hand, read by title and paged through
 * SmartRefreshLayout's listeners, and await here is shared with the other class-live tests.
 */
package com.renvovel.knarfytrebil.player.classlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The class-live tab: a tab per tag after "全部", and class lists paged by the lastId cursor. */
@RunWith(RobolectricTestRunner.class)
public class ClassLiveTabTest {

    private AppRun run;
    /**
     * Main screen built by openTab; tests read the intents it started from it.
     */
    private TelluMainActivity main;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Role choice "1" is stored before any screen is built.
        FileUtils.setRoleChoose("1");
        // The consultation tab animates for ever: frames run only as the clock moves.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** Opens the main screen signed in and switches to the class-live tab. */
    private ClassLiveMainFragment openTab() {
        // The token is stored before the activity exists, so the tab opens signed in instead of
        // sending the user to login.
        FileUtils.setToken(run.server.addUser("13800000011", "pw"));
        main = Robolectric.buildActivity(TelluMainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.classlive);
        main.getSupportFragmentManager().executePendingTransactions();
        // The tab's fragment is found by the tag it is added with, its class's simple name.
        return (ClassLiveMainFragment) main.getSupportFragmentManager().findFragmentByTag(ClassLiveMainFragment.class.getSimpleName());
    }

    /**
     * AppRun.await with the clock moving: with frames paused, a pending layout pass holds back
     * the main looper's plain messages (the server's answers) until the next frame.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Delegates to AppRun.await unchanged; ClassDetailActivityTest and ClassIMActivityTest
        // also call it from here.
        return AppRun.await(condition);
    }

    private static ClassroomListFragment page(ClassLiveMainFragment tab, int position) throws InterruptedException {
        ViewPager pager = tab.getView().findViewById(R.id.class_live_viewpager);
        // Pages appear once the tags are loaded, so position exists only when the adapter's count
        // exceeds it.
        assertTrue(await(() -> pager.getAdapter().getCount() > position));
        return (ClassroomListFragment) ((ClassLivePagerAdapter) pager.getAdapter()).getItem(position);
    }

    private static RecyclerView list(Fragment page) {
        RecyclerView rv = page.getView().findViewById(R.id.listView);
        // A 1080 by 20000 px layout fits every row of these short lists, so the child count equals
        // the number of classes loaded.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    /** The titles shown in the list, top to bottom. */
    private static List<String> titles(Fragment page) {
        // Lays the list out again on each call, so the titles follow the latest data.
        RecyclerView rv = list(page);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return out;
    }

    /** Taps the row with this title. */
    private static void click(Fragment page, String title) {
        row(page, title).performClick();
    }

    private static View row(Fragment page, String title) {
        RecyclerView rv = list(page);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (title.equals(((TextView) rv.getChildAt(i).findViewById(R.id.tv_title)).getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        // A missing title fails the test at once instead of returning null.
        throw new AssertionError("no row " + title);
    }

    /** The user's pull-up at the end of the list. */
    private static void loadMore(Fragment page) throws Exception {
        SmartRefreshLayout layout = page.getView().findViewById(R.id.smartRefreshLayout);
        // The private listener is called directly, on the test thread, in place of a drag gesture.
        Field f = SmartRefreshLayout.class.getDeclaredField("loadMoreListener");
        f.setAccessible(true);
        ((OnLoadMoreListener) f.get(layout)).onLoadMore(layout);
    }

    @Test
    public void tabsFollowTheTagsAndTheListPagesByTheCursor() throws Exception {
        int growth = run.server.seedClassTag("Growth");
        int sleep = run.server.seedClassTag("Sleep");
        int lin = run.server.seedCounselor("Lin", "Listens", 2, true);
        // Twelve classes, newest first: page one is Night and then Growth 11 down to Growth 3, and
        // page two holds Growth 2 and Growth 1.
        for (int i = 1; i <= 11; i++) run.server.seedClass(growth, lin, "Growth " + i, "", 0, null);
        run.server.seedClass(sleep, lin, "Night", "", 1, null);

        ClassLiveMainFragment tab = openTab();
        TabLayout tabs = tab.getView().findViewById(R.id.tab_layout);
        // Three tabs: the fixed first one, then the two tags in seeding order.
        assertTrue(await(() -> tabs.getTabCount() == 3));
        assertEquals("全部", tabs.getTabAt(0).getText().toString());
        assertEquals("Growth", tabs.getTabAt(1).getText().toString());
        assertEquals("Sleep", tabs.getTabAt(2).getText().toString());

        // "全部" loads its first page (10, newest first) on its first showing, then the rest.
        ClassroomListFragment all = page(tab, 0);
        assertTrue(await(() -> titles(all).size() == 10));
        assertEquals("Night", titles(all).get(0));
        assertEquals("Growth 3", titles(all).get(9));
        // The next page continues after the last class shown (Growth 3) and adds the two left,
        // giving 12.
        loadMore(all);
        assertTrue(await(() -> titles(all).size() == 12));
        assertEquals("Growth 1", titles(all).get(11));
        assertEquals("Growth 2", titles(all).get(10));

        // A pull-down starts again from the first page instead of adding to it.
        ((SmartRefreshLayout) all.getView().findViewById(R.id.smartRefreshLayout)).autoRefresh();
        // Back to 10: the refresh replaced the list with the first page instead of adding to it.
        assertTrue(await(() -> titles(all).size() == 10));

        // A tag's page lists only its classes.
        ((ViewPager) tab.getView().findViewById(R.id.class_live_viewpager)).setCurrentItem(2);
        // Position 2 is the Sleep tag; its page is built as the pager moves there, so its view is
        // awaited as well.
        ClassroomListFragment night = page(tab, 2);
        assertTrue(await(() -> night.getView() != null && titles(night).size() == 1));
        assertEquals("Night", titles(night).get(0));
    }

    @Test
    public void aLiveClassOpensItsRoomAndOthersTheirDetail() throws Exception {
        int tag = run.server.seedClassTag("Growth");
        int lin = run.server.seedCounselor("Lin", "Listens", 2, true);
        // Statuses 0, 1 and 2 give a coming class, a live one and a recorded one.
        int coming = run.server.seedClass(tag, lin, "Coming", "", 0, null);
        int live = run.server.seedClass(tag, lin, "Live now", "", 1, null);
        int over = run.server.seedClass(tag, lin, "Over", "", 2, null);

        ClassroomListFragment all = page(openTab(), 0);
        assertTrue(await(() -> titles(all).size() == 3));
        click(all, "Live now");
        // Status 1 opens the room directly, with the id, the title and collect status 0 as extras.
        Intent room = shadowOf(main).getNextStartedActivity();
        assertEquals(ClassIMActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(live, room.getIntExtra("courseId", 0));
        assertEquals("Live now", room.getStringExtra("title"));
        // The default of -1 shows that the extra is present and equals 0.
        assertEquals(0, room.getIntExtra("collectStatus", -1));

        click(all, "Coming");
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ClassDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(coming, detail.getIntExtra("courseId", 0));
        // The detail gets only the course id, without a title.
        assertFalse(detail.hasExtra("title"));

        // Status 2 is a recorded class: its detail (with the playback) opens.
        click(all, "Over");
        Intent recorded = shadowOf(main).getNextStartedActivity();
        assertEquals(ClassDetailActivity.class.getName(), recorded.getComponent().getClassName());
        assertEquals(over, recorded.getIntExtra("courseId", 0));
    }

    @Test
    public void rowsFollowRemindersAndWhatTheClassRoomReports() throws Exception {
        int tag = run.server.seedClassTag("Growth");
        int lin = run.server.seedCounselor("Lin", "Listens", 2, true);
        run.server.seedClass(tag, lin, "Coming", "", 0, null);
        int live = run.server.seedClass(tag, lin, "Live now", "", 1, null);
        ClassroomListFragment all = page(openTab(), 0);
        assertTrue(await(() -> titles(all).size() == 2));

        // A coming class's reminder follows the server's answer, both ways.
        row(all, "Coming").findViewById(R.id.tv_remind).performClick();
        // The label changes only after the server answers, so each toggle is polled.
        assertTrue(await(() -> "取消提醒".equals(((TextView) row(all, "Coming").findViewById(R.id.tv_remind)).getText().toString())));
        row(all, "Coming").findViewById(R.id.tv_remind).performClick();
        assertTrue(await(() -> "开课提醒".equals(((TextView) row(all, "Coming").findViewById(R.id.tv_remind)).getText().toString())));

        // The room reports its collect state on leaving; the next entry carries it.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(main);
        // The room's collect report for the live class is kept by the list, so the next room
        // intent carries collectStatus 1.
        broadcasts.sendBroadcast(new Intent("com.renvovel.action.CLASSIM_COLLECT_STATUS").putExtra("courseId", live).putExtra("collectStatus", 1));
        // Idling the main looper for 20 ms delivers the local broadcast.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        click(all, "Live now");
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("collectStatus", 0));

        // A class that ended meanwhile opens its detail instead of its room.
        broadcasts.sendBroadcast(new Intent("BROADCAST_ACTION_OVER").putExtra("courseId", live));
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // After the end broadcast, the same row opens ClassDetailActivity as a finished class
        // does.
        click(all, "Live now");
        assertEquals(ClassDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutATokenTheListSendsTheUserToLogIn() throws Exception {
        int tag = run.server.seedClassTag("Growth");
        run.server.seedClass(tag, run.server.seedCounselor("Lin", "Listens", 2, true), "Coming", "", 0, null);
        ClassroomListFragment all = page(openTab(), 0);
        assertTrue(await(() -> all.getView() != null && titles(all).size() == 1));
        // Drains every intent queued so far, so the next read sees only what the tokenless request
        // starts.
        while (shadowOf(main).getNextStartedActivity() != null) { }

        // An empty token counts as signed out: the next page request sends the user to
        // LoginActivity.
        FileUtils.setToken("");
        loadMore(all);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        SmartRefreshLayout layout = all.getView().findViewById(R.id.smartRefreshLayout);
        // Calls autoRefresh on every poll and reads the next started intent each time; the
        // condition holds once a refresh has started LoginActivity.
        assertTrue(await(() -> {
            layout.autoRefresh();
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        }));
    }
}
