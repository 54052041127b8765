/*
 * Records visits by calling the lesson and post view endpoints directly, then opens the footprint
 * screen. It checks the order of the rows, that a repeat visit yields one row, which detail screen
 * each row opens and with which id, paging of ten rows on load-more, and the signed-out path. base
 * is read from the "player.server" property so that the video lesson's file address points at the
 * AppRun server. Each test starts from a fresh AppRun with one registered user.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.college.CourseDetailActivity;
import com.renvovel.knarfytrebil.player.college.CourseDetailH5Activity;
import com.renvovel.knarfytrebil.player.community.CommunityChoiceActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Footprints: the lessons and posts the user opened, newest first, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class MyFootprintActivityTest {

    private static final String PHONE = "13800000001";
    private AppRun run;
    private String base;
    private String token;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        base = System.getProperty("player.server");
        token = run.server.addUser(PHONE, "abc12345");
        FileUtils.setToken(token);
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** Opens a lesson or post as its screen does (the server keeps the visit). */
    private void view(String path) throws Exception {
        // The token is joined with '&', so path must already carry a query string.
        AppRun.call(path + "&access-token=" + token);
    }

    /** The laid-out row at position i. */
    private static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String title(RecyclerView list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.tv_nickname)).getText().toString();
    }

    @Test
    public void visitedLessonsAndPostsListNewestFirstAndOpen() throws Exception {
        // This lesson is given a file address and the next one HTML content. The rows built from
        // them open CourseDetailActivity and CourseDetailH5Activity, as the arrays below expect.
        int video = run.server.seedLesson("Calm", "2", "Psychology", base + "/files/calm.mp4", 0, false);
        int article = run.server.seedLesson("Breathe", "1", "Psychology", "<p>In, out.</p>", 0, false);
        int vote = run.server.seedPost(PHONE, "Cats or dogs?", "Cats", "Dogs");
        view("/client2/v2/college/lesson-view?lesson_id=" + video);
        view("/client2/v2/college/lesson-view?lesson_id=" + article);
        view("/client2/v2/community/choice-view?comm_id=" + vote);
        view("/client2/v2/college/lesson-view?lesson_id=" + video);
        // A visit to a lesson id that was never seeded. Five visits leave three rows: the repeated
        // video visit collapses into one row, and id 999 adds none.
        view("/client2/v2/college/lesson-view?lesson_id=999");

        MyFootprintActivity a = Robolectric.buildActivity(MyFootprintActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.footmark_list);
        assertTrue(AppRun.await(() -> list.getAdapter().getItemCount() == 3));
        assertEquals("a second visit moves to the top", "Calm", title(list, 0));
        assertEquals("Cats or dogs?", title(list, 1));
        assertEquals("Breathe", title(list, 2));

        // opens and ids follow the row order checked above: video, post, article.
        String[] opens = {CourseDetailActivity.class.getName(), CommunityChoiceActivity.class.getName(),
                CourseDetailH5Activity.class.getName()};
        String[] ids = {String.valueOf(video), String.valueOf(vote), String.valueOf(article)};
        for (int i = 0; i < 3; i++) {
            row(list, i).performClick();
            // getNextStartedActivity returns each started intent once, so each pass of the loop
            // reads the intent from its own click.
            Intent open = shadowOf(a).getNextStartedActivity();
            assertEquals(opens[i], open.getComponent().getClassName());
            // The post row passes its id as comm_id, the lesson rows as lesson_id.
            assertEquals(ids[i], i == 1 ? open.getStringExtra("comm_id") : open.getStringExtra("lesson_id"));
        }
    }

    @Test
    public void loadMoreContinuesAfterTheLastRow() throws Exception {
        // Lessons are seeded and visited in order 1 to 12, so newest first puts Lesson 12 at the
        // top and Lesson 1 at the bottom.
        for (int i = 1; i <= 12; i++) {
            view("/client2/v2/college/lesson-view?lesson_id=" + run.server.seedLesson("Lesson " + i, "1", "", "", 0, false));
        }
        MyFootprintActivity a = Robolectric.buildActivity(MyFootprintActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.footmark_list);
        // The first page stops at ten rows, even though twelve visits exist.
        assertTrue(AppRun.await(() -> list.getAdapter().getItemCount() == 10));
        // The user's pull-up at the end of the list.
        SmartRefreshLayout layout = a.findViewById(R.id.smartRefreshLayout);
        // There is no gesture to pull up, so the library's private loadMoreListener field is read
        // by reflection and called directly. This breaks if the field is renamed.
        Field f = SmartRefreshLayout.class.getDeclaredField("loadMoreListener");
        f.setAccessible(true);
        ((OnLoadMoreListener) f.get(layout)).onLoadMore(layout);
        // The poll waits for at least 12 rows. The exact check after it then fails if a page is
        // added twice, instead of the poll timing out.
        assertTrue(AppRun.await(() -> list.getAdapter().getItemCount() >= 12));
        assertEquals(12, list.getAdapter().getItemCount());
        // Lesson 1, visited first, ends up last at index 11.
        assertEquals("Lesson 1", title(list, 11));
    }

    @Test
    public void signedOutShowsTheServersMessage() throws Exception {
        // "stale" is a token the server never issued. The screen shows the server's message and
        // leaves the list empty.
        FileUtils.setToken("stale");
        MyFootprintActivity a = Robolectric.buildActivity(MyFootprintActivity.class).setup().get();
        assertTrue(AppRun.await(() -> "please log in".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.footmark_list)).getAdapter().getItemCount());
    }
}
