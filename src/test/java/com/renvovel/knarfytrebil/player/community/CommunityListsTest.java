/*
 * Tests the community list screen by hosting CommunityMainFragment in a bare FragmentActivity and
 * driving its four tab pages against AppRun's local server. Each test seeds posts on the server,
 * opens the host, then lets await spin the main looper until rows appear, since loads return
 * asynchronously and layout waits for frames. Rows are read by asking the adapter for views past
 * its headers. A pull is ended by calling PullToRefreshBase's private startRefreshing through
 * reflection. Failures are made by pointing the player.server property at a failing address and
 * setting it back before a retry, and broadcasts stand in for likes and new posts made on other
 * screens.
 */
package com.renvovel.knarfytrebil.player.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.college.CollegeMainFragment;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/** The community lists: CommunityMainFragment and its four tab pages, shown as a host shows them. */
@RunWith(RobolectricTestRunner.class)
public class CommunityListsTest {

    private static final String PHONE = "13800000001";
    private AppRun run;
    /**
     * Kept in a field so tearDown can destroy the host even when a test fails partway.
     */
    private ActivityController<Host> controller;

    /** A plain host for the fragment, with the callbacks its pages call. */
    public static class Host extends FragmentActivity implements CollegeMainFragment.NewCollegeCallBack {
        int loginDialogs;
        CommunityMainFragment main;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the fragment's views inflate with the
            // app's attributes.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout box = new FrameLayout(this);
            // The container needs an id before a fragment can be added into it.
            box.setId(View.generateViewId());
            setContentView(box);
            main = new CommunityMainFragment();
            // commitNow attaches the fragment synchronously, so main and its first child page
            // exist when setup returns.
            getSupportFragmentManager().beginTransaction().add(box.getId(), main).commitNow();
        }

        @Override public void menuToggle() { }
        @Override public void zhezhao() { }
        @Override public void cancelZhezhao() { }
        @Override public void naVigationIsShow(boolean isShow) { }
        @Override public void showLoginDialog() { loginDialogs++; }
        @Override public void setFilter(ScreeningConditions filter) { }
        @Override public ScreeningConditions getFilter() { return null; }
    }

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        run = new AppRun();
        // The user exists but no token is set, so tests start logged out unless they set one.
        run.server.addUser(PHONE, "abc12345");
    }

    @After
    public void tearDown() throws Exception {
        // controller stays null when open was never called.
        if (controller != null) controller.pause().stop().destroy();
        FileUtils.setToken("");
        run.close();
    }

    private Host open() throws InterruptedException {
        controller = Robolectric.buildActivity(Host.class).setup();
        // Gives the first load up to a second of looper time before the test looks at anything.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller.get();
    }

    /**
     * Runs the main looper, moving the clock a little each turn (layout waits for a frame), until
     * the condition holds or a few seconds pass.
     */
    static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The 20 ms sleeps give background requests real time to answer; 250 of them come to at
        // least 5 seconds before giving up.
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    static void idle() {
        // Runs the tasks due within the next 20 ms of looper time, moving the clock that far.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** The page of the visible tab. */
    private static Fragment page(Host host) {
        // Pages of unselected tabs stay in the manager but are hidden, so the first visible one
        // belongs to the selected tab; null when none is visible.
        for (Fragment f : host.main.getChildFragmentManager().getFragments()) if (f.isVisible()) return f;
        return null;
    }

    private static PullToRefreshListView list(Fragment page) {
        return page.getView().findViewById(R.id.listView);
    }

    private static int rows(Fragment page) {
        ListView lv = list(page).getRefreshableView();
        // Headers and footers are subtracted so only post rows are counted; a list with no adapter
        // yet counts as zero.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** A row's view as the list draws it (index 0 is the first post). */
    private static View row(Fragment page, int index) {
        ListView lv = list(page).getRefreshableView();
        return lv.getAdapter().getView(index + lv.getHeaderViewsCount(), null, lv);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Ends a pull gesture as the user's release does (1 down, -1 up). */
    private static void pull(PullToRefreshListView view, int side) throws Exception {
        // Reflection reaches the private method, and side is passed straight through to it.
        Method m = PullToRefreshBase.class.getDeclaredMethod("startRefreshing", int.class);
        m.setAccessible(true);
        m.invoke(view, side);
    }

    private static void click(Fragment page, int index) {
        ListView lv = list(page).getRefreshableView();
        int pos = index + lv.getHeaderViewsCount();
        // Passes the position including headers, which is what the list's item listener receives
        // on a real tap.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
    }

    @Test
    public void withoutTokenTheSiteListIsReadTenAPage() throws Exception {
        // Twelve PK posts, two more than one page of ten.
        for (int i = 1; i <= 12; i++) run.server.seedPost(PHONE, 1, "Question " + i, "", "Yes", "No");
        Host host = open();
        Fragment all = page(host);
        assertTrue(all instanceof CommunityAllFragment);
        // Only the first ten arrive, newest first, so row 0 is Question 12.
        assertTrue(await(() -> rows(all) == 10));
        View first = row(all, 0);
        assertEquals("Question 12", text(first, R.id.tv_content));
        // The type label includes the trailing space that the row shows.
        assertEquals("给力 ", text(first, R.id.community_type));
        assertEquals("Yes", text(first, R.id.tv_left_option));
        assertEquals("No", text(first, R.id.tv_right_option));

        // Pull-up appends page 2, the last: the end footer shows and pull-up stops.
        pull(list(all), -1);
        // Page 2 holds the last 2 posts, which brings the list to 12.
        assertTrue(await(() -> rows(all) == 12 && !list(all).isRefreshing()));
        assertEquals("Question 1", text(row(all, 11), R.id.tv_content));
        // That single footer is the end footer that stops pull-up.
        assertEquals(1, list(all).getRefreshableView().getFooterViewsCount());

        // Pull-down reads page 1 again in place of the list and takes the footer away.
        run.server.seedPost(PHONE, 1, "Question 13", "", "Yes", "No");
        pull(list(all), 1);
        // Page 1 again, ten rows with the newest at the top, replaces all twelve.
        assertTrue(await(() -> rows(all) == 10 && "Question 13".equals(text(row(all, 0), R.id.tv_content))));
        assertEquals(0, list(all).getRefreshableView().getFooterViewsCount());

        // Opening a post or writing one needs a token: the host's login dialog is asked for.
        click(all, 0);
        host.findViewById(R.id.ll_write).performClick();
        assertEquals(2, host.loginDialogs);
        assertNull(org.robolectric.Shadows.shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void tabsAreCreatedOnFirstSelectionThenHiddenOrShown() throws Exception {
        // A token is set, so taps open screens instead of asking to log in.
        FileUtils.setToken(run.server.addUser(PHONE, "abc12345"));
        int pk = run.server.seedPost(PHONE, 1, "Cats or dogs?", "", "Cats", "Dogs");
        int choice = run.server.seedPost(PHONE, 2, "Best season?", "", "Spring", "Summer", "Autumn");
        int topic = run.server.seedPost(PHONE, 3, "How do you rest?", "");
        Host host = open();
        Fragment all = page(host);
        assertTrue(await(() -> rows(all) == 3));
        // Newest first, so the topic post is row 0, and its options block is hidden because it has
        // none.
        assertEquals("话题 ", text(row(all, 0), R.id.community_type));
        assertEquals(View.GONE, row(all, 0).findViewById(R.id.ll_option).getVisibility());

        TabLayout tabs = host.findViewById(R.id.tab_layout);
        Class<?>[] kinds = {CommunityAllFragment.class, CommunityAwesomeFragment.class,
                CommunityDeclareFragment.class, CommunityTopicFragment.class};
        String[] titles = {null, "Cats or dogs?", "Best season?", "How do you rest?"};
        // Each tab's page is created on its first selection and lists only its own type, one post
        // each.
        for (int tab = 1; tab <= 3; tab++) {
            tabs.getTabAt(tab).select();
            idle();
            Fragment p = page(host);
            assertTrue(kinds[tab].isInstance(p));
            // The all page is hidden, not removed.
            assertFalse(all.isVisible());
            assertTrue(await(() -> rows(p) == 1));
            assertEquals(titles[tab], text(row(p, 0), R.id.tv_content));
        }
        // Back to tab 0: the same page shows again; every page exists once.
        tabs.getTabAt(0).select();
        idle();
        // The same all page instance comes back, and there are four pages in all, one per tab.
        assertSame(all, page(host));
        assertEquals(4, host.main.getChildFragmentManager().getFragments().size());

        // Each row opens its post's screen with the post id.
        int[] ids = {topic, choice, pk};
        Class<?>[] screens = {CommunityTopicActivity.class, CommunityChoiceActivity.class, CommunityPKActivity.class};
        for (int i = 0; i < 3; i++) {
            click(all, i);
            Intent next = org.robolectric.Shadows.shadowOf(host).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(String.valueOf(ids[i]), next.getStringExtra("comm_id"));
        }
        host.findViewById(R.id.ll_write).performClick();
        assertEquals(AddChoiceActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // With a token set, nothing asked for login.
        assertEquals(0, host.loginDialogs);
    }

    @Test
    public void broadcastsUpdateCountsAndDropCachedPages() throws Exception {
        FileUtils.setToken(run.server.addUser(PHONE, "abc12345"));
        int pk = run.server.seedPost(PHONE, 1, "Cats or dogs?", "", "Cats", "Dogs");
        Host host = open();
        Fragment all = page(host);
        assertTrue(await(() -> rows(all) == 1));
        assertEquals("0", text(row(all, 0), R.id.tv_praise_num));

        // A like elsewhere changes the count in place, without a reload.
        host.sendBroadcast(new Intent("com.renvovel.college._COMMUNITY_ACTION")
                .putExtra("comm_id", String.valueOf(pk)).putExtra("love", 1));
        // One idle delivers the broadcast; no server call is awaited, so the new count comes from
        // the broadcast alone.
        idle();
        assertEquals("1", text(row(all, 0), R.id.tv_praise_num));

        // A new PK post drops the cached PK page, returns to tab 0 and reloads it.
        TabLayout tabs = host.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        idle();
        Fragment awesome = page(host);
        assertTrue(awesome instanceof CommunityAwesomeFragment);
        run.server.seedPost(PHONE, 1, "Tea or coffee?", "", "Tea", "Coffee");
        // The addchoice broadcast with type 1 stands for a new PK post.
        host.sendBroadcast(new Intent("com.gracepay.addchoice").putExtra("type", 1));
        // The wait is on the all page's rows because the reload happens on tab 0.
        assertTrue(await(() -> rows(all) == 2));
        assertSame(all, page(host));
        // The cached PK page is removed from the child fragment manager, not just hidden.
        assertFalse(host.main.getChildFragmentManager().getFragments().contains(awesome));
        assertEquals("Tea or coffee?", text(row(all, 0), R.id.tv_content));
    }

    @Test
    public void aFailedFirstLoadOffersRetry() throws Exception {
        String server = System.getProperty("player.server");
        // An address every request is expected to fail on, so the first load shows the retry view
        // instead of rows.
        System.setProperty("player.server", "http://127.0.0.1:1");
        run.server.seedPost(PHONE, 3, "How do you rest?", "");
        Host host = open();
        Fragment all = page(host);
        View retry = all.getView().findViewById(R.id.ll_refresh);
        assertTrue(await(() -> retry.getVisibility() == View.VISIBLE));
        assertEquals(0, rows(all));

        // The real server is restored before retry, so the retry load succeeds and the retry view
        // hides.
        System.setProperty("player.server", server);
        retry.performClick();
        assertTrue(await(() -> rows(all) == 1));
        assertEquals(View.GONE, retry.getVisibility());

        // A refused token shows the server's message and keeps the list.
        FileUtils.setToken("stale");
        pull(list(all), 1);
        assertTrue(await(() -> !list(all).isRefreshing()));
        assertEquals("please log in", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(all));
    }

    /** Twelve posts of each type, in rounds of PK, choice, topic. */
    private void seedRounds() {
        for (int i = 1; i <= 12; i++) {
            run.server.seedPost(PHONE, 1, "PK " + i, "", "Yes", "No");
            run.server.seedPost(PHONE, 2, "Choice " + i, "", "A", "B", "C");
            run.server.seedPost(PHONE, 3, "Topic " + i, "");
        }
    }

    @Test
    public void aFailedFirstLoadLeavesNoEndFooterAfterRetry() throws Exception {
        seedRounds();
        String server = System.getProperty("player.server");
        System.setProperty("player.server", "http://127.0.0.1:1");
        Host host = open();
        TabLayout tabs = host.findViewById(R.id.tab_layout);
        // The failing address is set again for each tab, because each page makes its first load
        // when it is first selected.
        for (int tab = 0; tab <= 3; tab++) {
            System.setProperty("player.server", "http://127.0.0.1:1");
            tabs.getTabAt(tab).select();
            idle();
            Fragment p = page(host);
            View retry = p.getView().findViewById(R.id.ll_refresh);
            assertTrue(await(() -> retry.getVisibility() == View.VISIBLE));
            System.setProperty("player.server", server);
            retry.performClick();
            // Ten rows out of 12 per type, or out of 36 for all, means more pages remain.
            assertTrue(await(() -> rows(p) == 10));
            // More pages follow: no "no more" footer, pull-up stays.
            assertEquals(0, list(p).getRefreshableView().getFooterViewsCount());
        }
    }

    @Test
    public void aFailedPullUpIsReadAgainByTheNextOne() throws Exception {
        seedRounds();
        String server = System.getProperty("player.server");
        Host host = open();
        TabLayout tabs = host.findViewById(R.id.tab_layout);
        // Row 11 of each list; the list of all posts has three posts a round.
        String[] eleventh = {"Choice 9", "PK 2", "Choice 2", "Topic 2"};
        // In the all list, rows 0 to 9 run Topic 12, Choice 12, PK 12 down to Topic 9, so row 10
        // is Choice 9; in one type's list, rows 0 to 9 are 12 down to 3, so row 10 is 2.
        for (int tab = 0; tab <= 3; tab++) {
            tabs.getTabAt(tab).select();
            idle();
            Fragment p = page(host);
            assertTrue(await(() -> rows(p) == 10 && !list(p).isRefreshing()));
            System.setProperty("player.server", "http://127.0.0.1:1");
            // The failed pull-up leaves the list at ten rows; the next pull-up still reads page 2,
            // so row 10 is the first post of page 2.
            pull(list(p), -1);
            assertTrue(await(() -> !list(p).isRefreshing()));
            System.setProperty("player.server", server);
            pull(list(p), -1);
            assertTrue(await(() -> rows(p) > 10 && !list(p).isRefreshing()));
            assertEquals(eleventh[tab], text(row(p, 10), R.id.tv_content));
        }
    }

    @Test
    public void aRebuiltPageCountsEachLikeOnce() throws Exception {
        int[] ids = {run.server.seedPost(PHONE, 1, "Cats or dogs?", "", "Cats", "Dogs"),
                run.server.seedPost(PHONE, 2, "Best season?", "", "Spring", "Summer", "Autumn"),
                run.server.seedPost(PHONE, 3, "How do you rest?", "")};
        Host host = open();
        TabLayout tabs = host.findViewById(R.id.tab_layout);
        Fragment[] pages = new Fragment[4];
        // Tabs are visited from 3 down to 0, which creates every page and leaves tab 0 selected.
        for (int tab = 3; tab >= 0; tab--) {
            tabs.getTabAt(tab).select();
            idle();
            Fragment p = pages[tab] = page(host);
            assertTrue(await(() -> rows(p) >= 1));
        }
        // The host takes the community away and puts it back: each page builds its view again
        // and reads page 1 again, which now holds one more post of each type.
        run.server.seedPost(PHONE, 1, "Tea or coffee?", "", "Tea", "Coffee");
        run.server.seedPost(PHONE, 2, "Best fruit?", "", "Apple", "Pear");
        run.server.seedPost(PHONE, 3, "What do you read?", "");
        host.getSupportFragmentManager().beginTransaction().detach(host.main).commitNow();
        // Detach and attach rebuild the community's view, while the page instances saved in pages
        // are checked again below.
        host.getSupportFragmentManager().beginTransaction().attach(host.main).commitNow();
        for (int tab = 0; tab <= 3; tab++) {
            Fragment p = pages[tab];
            // The all list has 3 old and 3 new posts, so 6 rows; each type page has 1 old and 1
            // new, so 2.
            assertTrue(await(() -> rows(p) == (p == pages[0] ? 6 : 2) && !list(p).isRefreshing()));
        }
        for (int id : ids) {
            // One like for each of the original posts, each sent once.
            host.sendBroadcast(new Intent("com.renvovel.college._COMMUNITY_ACTION")
                    .putExtra("comm_id", String.valueOf(id)).putExtra("love", 1));
        }
        idle();
        // The originals sit below the three new posts, at rows 3 to 5; a count of 1 rather than 2
        // shows each rebuilt page handled each broadcast once.
        for (int i = 3; i < 6; i++) assertEquals("1", text(row(pages[0], i), R.id.tv_praise_num));
        // In each type page the original post is row 1, under the new one.
        for (int tab = 1; tab <= 3; tab++) assertEquals("1", text(row(pages[tab], 1), R.id.tv_praise_num));
    }
}
