/*
 * Hosts each footprint fragment in a bare FragmentActivity and reads its rows through the adapter
 * wrapped inside the pull-to-refresh ListView. The test records visits by calling the lesson-view
 * and choice-view endpoints with the user's token. It then checks that the all tab lists post,
 * article and video newest first, and that the lessons and posts tabs filter them. Tapping a row
 * must start the matching detail screen with its id extra. The special topics tab has nothing
 * recorded, so it swaps the list for the empty view. A stale token shows the server's message over
 * an empty list.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.college.CourseDetailActivity;
import com.renvovel.knarfytrebil.player.college.CourseDetailH5Activity;
import com.renvovel.knarfytrebil.player.community.CommunityChoiceActivity;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;
import com.renvovel.knarfytrebil.player.util.FileUtils;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The older tabbed footprints (no screen hosts them; each shown in a plain FragmentActivity): all,
 * lessons, posts and special topics, read from the same visits as MyFootprintActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FootFragmentsTest {

    private static final String PHONE = "13800000001";
    private AppRun run;
    private String base;
    private String token;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // The server's base URL comes from a system property and is used to build the video
        // lesson's file URL.
        base = System.getProperty("player.server");
        token = run.server.addUser(PHONE, "abc12345");
        FileUtils.setToken(token);
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private void view(String path) throws Exception {
        // The path must already carry a query string, since the token is appended with an
        // ampersand.
        AppRun.call(path + "&access-token=" + token);
    }

    private static <F extends Fragment> F show(F fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its view exists when show returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static ListView list(Fragment f) {
        return ((PullToRefreshListView) f.getView().findViewById(R.id.listView)).getRefreshableView();
    }

    /** The fragment's own adapter (the list adds a header and footer around it). */
    private static BaseAdapter rows(Fragment f) {
        // getView(i, null, null) on this adapter builds a fresh row on each call, so title and tap
        // never depend on layout.
        return (BaseAdapter) ((HeaderViewListAdapter) list(f).getAdapter()).getWrappedAdapter();
    }

    private static String title(Fragment f, int i) {
        return ((TextView) rows(f).getView(i, null, null).findViewById(R.id.tv_nickname)).getText().toString();
    }

    /** Taps row i and returns the screen it opened. */
    private static Intent tap(Fragment f, int i) throws InterruptedException {
        // The click goes to the row's showView, not to the row itself.
        rows(f).getView(i, null, null).findViewById(R.id.showView).performClick();
        return AppRun.nextStarted();
    }

    @Test
    public void eachTabListsItsVisitsNewestFirstAndOpensThem() throws Exception {
        int video = run.server.seedLesson("Calm", "2", "Psychology", base + "/files/calm.mp4", 0, false);
        // The two lessons differ in type and content; the taps below show the article opening
        // CourseDetailH5Activity and the video opening CourseDetailActivity.
        int article = run.server.seedLesson("Breathe", "1", "Psychology", "<p>In, out.</p>", 0, false);
        int vote = run.server.seedPost(PHONE, "Cats or dogs?", "Cats", "Dogs");
        // Visits are recorded in this order, so the post, viewed last, is the newest.
        view("/client2/v2/college/lesson-view?lesson_id=" + video);
        view("/client2/v2/college/lesson-view?lesson_id=" + article);
        view("/client2/v2/community/choice-view?comm_id=" + vote);

        FootAllFragment all = show(new FootAllFragment());
        assertTrue(AppRun.await(() -> rows(all).getCount() == 3));
        assertEquals("Cats or dogs?", title(all, 0));
        assertEquals("Breathe", title(all, 1));
        assertEquals("Calm", title(all, 2));
        // With only three rows the list ends at once, and a single footer view marks that end.
        assertEquals("a short page ends the list", 1, list(all).getFooterViewsCount());
        Intent open = tap(all, 0);
        assertEquals(CommunityChoiceActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(String.valueOf(vote), open.getStringExtra("comm_id"));
        open = tap(all, 1);
        assertEquals(CourseDetailH5Activity.class.getName(), open.getComponent().getClassName());
        assertEquals(String.valueOf(article), open.getStringExtra("lesson_id"));
        assertEquals(CourseDetailActivity.class.getName(), tap(all, 2).getComponent().getClassName());

        FootCourseFragment lessons = show(new FootCourseFragment());
        // Only the two lessons appear; the post belongs to the posts tab.
        assertTrue(AppRun.await(() -> rows(lessons).getCount() == 2));
        assertEquals("Breathe", title(lessons, 0));
        // Row 1 here is the video lesson, which opens the plain course screen.
        assertEquals(CourseDetailActivity.class.getName(), tap(lessons, 1).getComponent().getClassName());

        FootCommunityFragment posts = show(new FootCommunityFragment());
        assertTrue(AppRun.await(() -> rows(posts).getCount() == 1));
        assertEquals("Cats or dogs?", title(posts, 0));
        assertEquals(CommunityChoiceActivity.class.getName(), tap(posts, 0).getComponent().getClassName());

        // No special topics are kept: the empty view with its text replaces the list.
        FootWorkFragment topics = show(new FootWorkFragment());
        View empty = topics.getView().findViewById(R.id.tv_no_result);
        assertTrue(AppRun.await(() -> empty.getVisibility() == View.VISIBLE));
        // The list itself is hidden, not just emptied, so only the empty view shows.
        assertEquals(View.GONE, topics.getView().findViewById(R.id.listView).getVisibility());
        assertEquals(topics.getString(R.string.no_foot),
                ((TextView) empty.findViewById(R.id.tv_no_result_text)).getText().toString());
    }

    @Test
    public void signedOutShowsTheServersMessage() throws Exception {
        FileUtils.setToken("stale");
        FootAllFragment all = show(new FootAllFragment());
        assertTrue(AppRun.await(() -> "please log in".equals(ShadowToast.getTextOfLatestToast())));
        // The refused request adds no rows.
        assertEquals(0, rows(all).getCount());
    }
}
