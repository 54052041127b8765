/*
 * Collects a lesson and a post through the collect endpoints, then opens the collections screen by
 * class name so that the manifest entry is checked. It walks the three tab fragments, looked up by
 * tag. The all and community tabs list through PullToRefreshListView, read via rows(); the course
 * tab uses a RecyclerView. The tests cover a delete in one tab updating the others, a failed
 * delete keeping its row, a recreated screen showing one tab, and the signed-out message.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The older collections screen (nothing opens it; started through the manifest): all, course and
 * community tabs, a delete in one tab removing the row from the others.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMyCollectActivityTest {

    private static final String PHONE = "13800000001";
    private AppRun run;
    private String token;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        token = run.server.addUser(PHONE, "abc12345");
        FileUtils.setToken(token);
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** Collects (or uncollects) as the lesson and post screens do. */
    private void call(String path) throws Exception {
        AppRun.call(path + "&access-token=" + token);
    }

    private static NewMyCollectActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, "com.renvovel.knarfytrebil.player.my.NewMyCollectActivity");
        // resolveActivity returns null for an activity that is not declared, so the assertion
        // fails before the screen is built.
        assertNotNull("registered in the manifest", app.getPackageManager().resolveActivity(intent, 0));
        NewMyCollectActivity a = Robolectric.buildActivity(NewMyCollectActivity.class, intent).setup().get();
        // Runs the fragment transactions started in onCreate, so findFragmentByTag finds the tabs
        // straight away.
        a.getSupportFragmentManager().executePendingTransactions();
        return a;
    }

    private static void tab(NewMyCollectActivity a, int button) {
        ((RadioGroup) a.findViewById(R.id.radioGroup)).check(button);
        // check fires the group's listener, which switches fragments in a transaction. Running
        // pending transactions applies the hide and show before the assertions read them.
        a.getSupportFragmentManager().executePendingTransactions();
    }

    /** The old fragments' own list adapter (the list adds a header and footer around it). */
    private static BaseAdapter rows(Fragment f) {
        ListView list = ((PullToRefreshListView) f.getView().findViewById(R.id.listView)).getRefreshableView();
        // ListView wraps its adapter in a HeaderViewListAdapter only when header or footer views
        // exist. Without them this cast would fail.
        return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static String title(Fragment f, int i) {
        // Passing no convertView inflates a new row each call. A click on that row runs the
        // listener the adapter binds for position i.
        return ((TextView) rows(f).getView(i, null, null).findViewById(R.id.tv_nickname)).getText().toString();
    }

    @Test
    public void tabsListCollectionsAndADeleteReachesEveryTab() throws Exception {
        int lesson = run.server.seedLesson("Breathe", "1", "Psychology", "<p>In, out.</p>", 0, false);
        int post = run.server.seedPost(PHONE, "Cats or dogs?", "Cats", "Dogs");
        call("/client2/v2/college/collect?lesson_id=" + lesson);
        call("/client2/v2/community/collect?comm_id=" + post);

        NewMyCollectActivity a = open();
        FragmentManager fm = a.getSupportFragmentManager();
        Fragment all = fm.findFragmentByTag("collectAllFragment");
        // The post, collected second, is at position 0 and the lesson at position 1.
        assertTrue(AppRun.await(() -> rows(all).getCount() == 2));
        assertEquals("Cats or dogs?", title(all, 0));
        assertEquals("Breathe", title(all, 1));

        tab(a, R.id.buttonCourse);
        assertTrue("the previous tab is hidden", all.isHidden());
        LinearLayout slider = a.findViewById(R.id.ll_slider);
        // Slider child 1 is shown for the course tab, the second button; child 0, for "all", is
        // hidden.
        assertEquals(View.INVISIBLE, slider.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, slider.getChildAt(1).getVisibility());
        RecyclerView courses = fm.findFragmentByTag("collectCourseFragment").getView().findViewById(R.id.recyclerView);
        assertTrue(AppRun.await(() -> courses.getAdapter().getItemCount() == 1));

        tab(a, R.id.buttonCommunity);
        Fragment community = fm.findFragmentByTag("collectCommunityFragment");
        assertTrue(AppRun.await(() -> rows(community).getCount() == 1));
        assertEquals("Cats or dogs?", title(community, 0));

        // The lesson deleted in "all" leaves the course tab too.
        tab(a, R.id.buttonAll);
        rows(all).getView(1, null, null).findViewById(R.id.deleteView).performClick();
        assertTrue(AppRun.await(() -> rows(all).getCount() == 1));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Read without waiting: the course tab must already be updated by the time the all tab's
        // count has dropped.
        assertEquals(0, courses.getAdapter().getItemCount());

        // The post deleted in "community" empties "all", which shows its empty view.
        rows(community).getView(0, null, null).findViewById(R.id.deleteView).performClick();
        assertTrue(AppRun.await(() -> rows(community).getCount() == 0));
        // "all" is also read without waiting, so the community delete must empty it in the same
        // step.
        assertEquals(0, rows(all).getCount());
        assertEquals(View.VISIBLE, all.getView().findViewById(R.id.tv_no_result).getVisibility());
        assertEquals(View.GONE, all.getView().findViewById(R.id.listView).getVisibility());

        // A newly opened screen loads from the server, so an empty view here shows both deletes
        // reached the server.
        NewMyCollectActivity again = open();
        Fragment none = again.getSupportFragmentManager().findFragmentByTag("collectAllFragment");
        assertTrue("the server no longer holds them", AppRun.await(
                () -> none.getView().findViewById(R.id.tv_no_result).getVisibility() == View.VISIBLE));
    }

    @Test
    public void aCollectionGoneFromTheServerStaysListedAndSaysSo() throws Exception {
        int lesson = run.server.seedLesson("Breathe", "1", "Psychology", "<p>In, out.</p>", 0, false);
        call("/client2/v2/college/collect?lesson_id=" + lesson);
        NewMyCollectActivity a = open();
        Fragment all = a.getSupportFragmentManager().findFragmentByTag("collectAllFragment");
        assertTrue(AppRun.await(() -> rows(all).getCount() == 1));

        // Collecting the same lesson a second time removes it on the server. The delete that
        // follows then fails, and the row stays listed.
        call("/client2/v2/college/collect?lesson_id=" + lesson);
        rows(all).getView(0, null, null).findViewById(R.id.deleteView).performClick();
        assertTrue(AppRun.await(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, rows(all).getCount());
    }

    @Test
    public void aRecreatedScreenShowsOneTab() throws Exception {
        // Built without an intent and switched to the course tab before recreate. After recreate
        // the fragment manager restores the tab fragments, and only one may be visible.
        ActivityController<NewMyCollectActivity> screen = Robolectric.buildActivity(NewMyCollectActivity.class).setup();
        tab(screen.get(), R.id.buttonCourse);
        screen.recreate();
        FragmentManager fm = screen.get().getSupportFragmentManager();
        fm.executePendingTransactions();
        int shown = 0;
        for (Fragment f : fm.getFragments()) {
            if (!f.isHidden()) shown++;
        }
        assertEquals("only the selected tab is on screen", 1, shown);
    }

    @Test
    public void signedOutShowsTheServersMessage() throws Exception {
        // The server rejects this token. The all tab shows the server's message and keeps no rows.
        FileUtils.setToken("stale");
        NewMyCollectActivity a = open();
        Fragment all = a.getSupportFragmentManager().findFragmentByTag("collectAllFragment");
        assertTrue(AppRun.await(() -> "please log in".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, rows(all).getCount());
    }
}
