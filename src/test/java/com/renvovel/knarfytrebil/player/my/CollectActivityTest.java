/*
 * Checks the collection screen's course tab against the test server. A lesson is seeded and
 * collected through the server's collect call before the screen opens. The course tab then lists
 * it, and its delete button removes it both from the list and on the server, which a freshly
 * opened screen confirms. A second test recreates the screen after switching tabs and checks which
 * pages exist afterwards and which are hidden.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

/** Collections: a collected lesson shows in the course tab and can be removed from there. */
@RunWith(RobolectricTestRunner.class)
public class CollectActivityTest {

    private AppRun run;
    /**
     * The signed-in user's token, shared by the server calls made in a test.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        token = run.server.addUser("13800000001", "abc12345");
        FileUtils.setToken(token);
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private static View row(RecyclerView list, int i) {
        // Measures and lays out the list at 1080×1920 so its view holders are bound; before
        // layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void collectedLessonListsAndIsRemoved() throws Exception {
        // Seeds a lesson titled "Breathe"; the returned id is what the collect call uses.
        int lesson = run.server.seedLesson("Breathe", "1", "Psychology", "<p>In, out.</p>", 0, false);
        // Collected from the lesson screen (its collect call).
        AppRun.call("/client2/v2/college/collect?lesson_id=" + lesson + "&access-token=" + token);

        CollectActivity a = Robolectric.buildActivity(CollectActivity.class).setup().get();
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        // Tab 1 is the course tab.
        tabs.getTabAt(1).select();
        // Runs the tab's transaction now, so the course fragment is attached before it is searched
        // for.
        a.getSupportFragmentManager().executePendingTransactions();
        CollectCourseFragment courses = null;
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof CollectCourseFragment) courses = (CollectCourseFragment) f;
        }
        RecyclerView list = courses.getView().findViewById(R.id.recyclerView);
        // The collections load from the server later, so the test polls until the one lesson is
        // listed.
        assertTrue(AppRun.await(() -> list.getAdapter().getItemCount() == 1));
        assertEquals("Breathe", ((TextView) row(list, 0).findViewById(R.id.tv_nickname)).getText().toString());

        // Deletes the row; the list drops to zero once the server call completes.
        row(list, 0).findViewById(R.id.tv_delete).performClick();
        assertTrue(AppRun.await(() -> list.getAdapter().getItemCount() == 0));
        // A new screen loads from the server, so an empty list there shows the deletion was
        // stored.
        CollectActivity again = Robolectric.buildActivity(CollectActivity.class).setup().get();
        ((TabLayout) again.findViewById(R.id.tab_layout)).getTabAt(1).select();
        again.getSupportFragmentManager().executePendingTransactions();
        for (androidx.fragment.app.Fragment f : again.getSupportFragmentManager().getFragments()) {
            if (f instanceof CollectCourseFragment) {
                RecyclerView l2 = f.getView().findViewById(R.id.recyclerView);
                // A condition that is never true makes await simply wait; its result is ignored.
                AppRun.await(() -> false);
                assertEquals("the server no longer holds it", 0, l2.getAdapter().getItemCount());
            }
        }
    }

    @Test
    public void recreatedScreenShowsOnlyTheFirstPage() throws Exception {
        ActivityController<CollectActivity> screen = Robolectric.buildActivity(CollectActivity.class).setup();
        ((TabLayout) screen.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
        screen.get().getSupportFragmentManager().executePendingTransactions();
        // Rebuilds the activity after the course tab was selected, as a configuration change
        // would.
        screen.recreate();
        FragmentManager fm = screen.get().getSupportFragmentManager();
        fm.executePendingTransactions();
        List<Fragment> pages = fm.getFragments().stream()
                .filter(f -> f instanceof CollectClassLiveFragment || f instanceof CollectCourseFragment).collect(Collectors.toList());
        // Exactly two pages after recreation, so neither page was added twice.
        assertEquals(2, pages.size());
        // Only the course page is hidden; the first page is the visible one, though tab 1 was
        // selected before the rebuild.
        for (Fragment page : pages) assertEquals(page instanceof CollectCourseFragment, page.isHidden());
    }
}
